package com.selsalix.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    private Console console;
    private ApiClient api;

    /**
     * A fresh app and console per test means every test starts from the same signed-in
     * administrator and a client that shares its context.
     */
    @Before
    public void open() throws Exception {
        console = new Console(Start.open().activity());
        api = console.api;
    }

    /**
     * Lets a lambda throw checked exceptions, which Runnable would not allow.
     */
    private interface Call { void run() throws Exception; }

    /**
     * The fail call sits inside the try but throws an AssertionError, not an ApiException, so a
     * call that succeeds escapes the catch and fails the test.
     */
    private static void refused(int status, String message, Call call) throws Exception {
        try {
            call.run();
            fail("expected status " + status);
        } catch (ApiClient.ApiException error) {
            assertEquals(status, error.statusCode);
            assertTrue(error.getMessage(), error.getMessage().startsWith(message));
        }
    }

    @Test
    public void searchOemFindsLiveRecordsByTrimmedQuery() throws Exception {
        console.post("/v1/admin/oem", ApiClient.args("oemNumber", "SX-7001", "productName", "Driver seat cushion",
                "description", "Foam cushion"));
        console.post("/v1/admin/oem", ApiClient.args("oemNumber", "SX-7002", "productName", "Armrest pad",
                "description", "Vinyl pad"));
        // Surrounding spaces, lower case and a space in place of the hyphen still find exactly the
        // SX-7001 record.
        JSONArray found = api.searchOem("  sx 7001 ");
        assertEquals(1, found.length());
        assertEquals("Driver seat cushion", found.getJSONObject(0).getString("productName"));
        // An empty query returns every live record, here both.
        assertEquals(2, api.searchOem("").length());
    }

    @Test
    public void customerSessionsSendEmailsAndNormalisedPhones() throws Exception {
        api.customerSession(" +1 (555) 010-9999 ");
        api.customerSession("Buyer@Fleet.example");
        // The later session comes first in the admin list, so index 0 is the email contact, stored
        // in lower case with its type.
        JSONArray visitors = api.array("/v1/admin/visitors", console.token);
        assertEquals("buyer@fleet.example", visitors.getJSONObject(0).getString("contact"));
        assertEquals("email", visitors.getJSONObject(0).getString("contactType"));
        assertEquals("+15550109999", visitors.getJSONObject(1).getString("contact"));
    }

    @Test
    public void pathsKeysAndSizesAreCheckedBeforeConnecting() throws Exception {
        String invalidPath = "The requested Selsalix service path is invalid.";
        // A version other than v1, a path without the leading slash and one with a fragment are
        // all refused with status 0.
        refused(0, invalidPath, () -> api.array("/v2/updates"));
        refused(0, invalidPath, () -> api.array("v1/updates"));
        refused(0, invalidPath, () -> api.object("/v1/updates#top"));
        String invalidKey = "The request could not be assigned a valid reference.";
        // A key with a space, one of 81 characters and an empty key are refused, all with status
        // 0.
        refused(0, invalidKey, () -> api.submitInquiry(new JSONObject(), null, "two words"));
        refused(0, invalidKey, () -> api.submitInquiry(new JSONObject(), null, "k".repeat(81)));
        refused(0, invalidKey, () -> api.submitInquiry(new JSONObject(), null, ""));
        // Both an empty body and one a byte over 16 MiB get 400 with the same message.
        refused(400, "Choose a smaller file.", () -> api.upload("https://seatco.example/uploads/x", "video/mp4",
                new byte[0]));
        refused(400, "Choose a smaller file.", () -> api.upload("https://seatco.example/uploads/x", "video/mp4",
                new byte[16 * 1024 * 1024 + 1]));
        refused(0, "The secure Selsalix service address is invalid.", () -> api.upload(
                "http://seatco.example/uploads/x", "video/mp4", new byte[1]));
    }

    @Test
    public void statusCodesBecomeMessages() throws Exception {
        // No token on an admin path gives 401.
        refused(401, "The sign-in details were rejected", () -> api.array("/v1/admin/visitors"));
        refused(404, "This Selsalix item or service could not be found.", () -> api.array("/v1/nothing"));
        refused(422, "Check the information you entered", () -> console.post("/v1/admin/updates",
                ApiClient.args("title", "No body")));
        // An empty inquiry sent with a customer session token gets 400, while the missing update
        // body above gets 422; both share one message.
        refused(400, "Check the information you entered", () -> api.post("/v1/inquiries", new JSONObject(),
                api.customerSession("buyer@fleet.example").getString("token")));
        String update = console.update("Plant tour", false).getString("id");
        // A DELETE on the comments path returns 405, which the client reports as the service being
        // unavailable.
        refused(405, "The Selsalix service is temporarily unavailable.", () -> api.delete(
                "/v1/updates/" + update + "/comments", null));
        refused(0, "The Selsalix service returned an unexpected response.", () -> api.array("/v1/android/announcements?after=0"));
    }
}
