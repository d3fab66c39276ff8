package com.selsalix.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selsalix.standin.StandInService;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConsoleTest {
    private Start app;

    @Before
    public void open() throws Exception {
        app = Start.open();
    }

    private String signIn() throws Exception {
        return app.run("type Email address = buyer@fleet.example", "tap Continue", "tap More", "tap Administrator",
                "type Password = selsalix-admin", "tap Sign in", "screen");
    }

    /**
     * A new temporary directory each call keeps picked files from clashing by name.
     */
    private File file(String name, byte[] data) throws Exception {
        File file = new File(Files.createTempDirectory("picked").toFile(), name);
        Files.write(file.toPath(), data);
        return file;
    }

    private File photo() throws Exception {
        return file("truck.png", Console.photo(app.activity()));
    }

    private static void contains(String shown, String... texts) {
        for (String text : texts) assertTrue("missing " + text + " in\n" + shown, shown.contains(text));
    }

    @Test
    public void signInRefusesBlankAndWrongDetailsAndSignsOut() throws Exception {
        app.run("type Email address = buyer@fleet.example", "tap Continue", "tap More", "tap Administrator");
        // A blank ID is refused before any sign-in attempt, with its own message.
        contains(app.run("type Administrator ID = ", "tap Sign in", "screen"),
                "Enter your administrator ID and password.");
        // A wrong password keeps the login screen and shows the rejection text.
        contains(app.run("type Administrator ID = admin", "type Password = guess", "tap Sign in", "screen"),
                "The sign-in details were rejected or the session has expired.", "Administrator login");
        contains(app.run("type Password = selsalix-admin", "tap Sign in", "screen"), "Content management",
                "Customer Contacts");
        contains(app.run("tap Sign out", "screen"), "Signed out.", "Administrator login");
    }

    @Test
    public void anExpiredSessionSignsInAgainAndReturnsToTheDraft() throws Exception {
        signIn();
        app.run("tap Publish an update", "type Title = Plant tour", "type Announcement = Visit our plant.");
        StandInService.reset();
        contains(app.run("tap Publish update", "screen"), "Your administrator session expired. Sign in to continue.",
                "Administrator login");
        // After signing in again, the title and announcement typed earlier are back in the form.
        contains(app.run("type Password = selsalix-admin", "tap Sign in", "screen"), "New update",
                "[Plant tour]", "[Visit our plant.]");
        contains(app.run("tap Publish update", "screen"), "Published. Queued for Android subscribers.");
    }

    @Test
    public void customerContactsComeTwentyFiveAtATime() throws Exception {
        ApiClient api = new ApiClient(app.activity());
        // These 29 sessions plus the one signIn creates make the 30 contacts counted.
        for (int contact = 1; contact <= 29; contact++) api.customerSession("buyer" + contact + "@fleet.example");
        String first = signIn();
        // buyer29 is on the first page of 25 and buyer2 is not.
        contains(first, "30 contacts", "[ Show more contacts ]", "buyer29@fleet.example");
        assertFalse(first, first.contains("buyer2@fleet.example"));
        String all = app.run("tap Show more contacts", "screen");
        // One more page brings in the rest, and the Show more button is gone.
        contains(all, "buyer2@fleet.example", "buyer1@fleet.example", "buyer@fleet.example");
        assertFalse(all, all.contains("[ Show more contacts ]"));
    }

    @Test
    public void anUpdateIsPublishedWithAnOptionalPhoto() throws Exception {
        signIn();
        // An update with no title is refused.
        contains(app.run("tap Publish an update", "type Announcement = No title", "tap Publish update", "screen"),
                "Enter an update title and announcement.");
        // The announcement typed in the refused attempt stays, so adding a title is enough.
        contains(app.run("type Title = Plant tour", "tap Mark as important and notify subscribers",
                "tap Publish update", "screen"), "Update published.");
        contains(app.run("tap Publish an update", "type Title = Armrests in stock", "type Announcement = New range.",
                "tap Attach a photo", "pick " + photo(), "screen"), "Photo selected");
        contains(app.run("tap Publish update", "screen"), "Published. Queued for Android subscribers.");
        // The published update shows its photo in the customer's update view.
        contains(app.run("back", "tap Updates", "tap Armrests in stock", "screen"), "<image: Armrests in stock>",
                "New range.");
    }

    @Test
    public void anEventIsPublishedOnlyWhenItEndsAfterItStarts() throws Exception {
        signIn();
        // The end date is set nine days before the start on purpose.
        app.run("tap Add an event", "type Event name = Truck Expo 2027", "type Details = Hall 4, stand 12",
                "type Location (optional) = Hanover", "tap Start date", "date 2027-03-10", "tap End date (optional)",
                "date 2027-03-01");
        contains(app.run("tap Publish event", "screen"), "The end date must be on or after the start date.");
        // Once a date is set, the field is tapped as "End date" without "(optional)".
        contains(app.run("tap End date", "date 2027-03-12", "tap Publish event", "screen"), "Event published.");
        contains(app.run("back", "tap Events & exhibitions", "screen"), "Truck Expo 2027", "Hanover",
                "Hall 4, stand 12");
    }

    @Test
    public void anOemRecordIsAddedOrChangedByItsNumber() throws Exception {
        signIn();
        // A number alone is refused; a name and description are required too.
        contains(app.run("tap Add or update an OEM record", "type OEM number = SX-7001", "tap Save OEM record",
                "screen"), "Enter the OEM number, product name and description.");
        app.run("type Product name = Driver seat cushion", "type Description = Foam cushion");
        // 61 lines go over the limit of 60 models.
        contains(app.run("type Vehicle compatibility, one per line = " + "Volvo FH\n".repeat(61),
                "tap Save OEM record", "screen"), "Enter up to 60 vehicle models, with up to 200 characters per line.");
        // The empty line between the two models is dropped, so the search shows "Volvo FH, Scania
        // R".
        contains(app.run("type Vehicle compatibility, one per line = Volvo FH\n\nScania R", "tap Save OEM record",
                "screen"), "OEM record saved.");
        contains(app.run("tap OEM", "type Search the OEM catalogue = SX-7001", "screen"), "Volvo FH, Scania R");
        // The lower-case "sx-7001" changes the existing record rather than adding one.
        contains(app.run("tap More", "tap Administrator", "tap Add or update an OEM record", "type OEM number = sx-7001",
                "type Product name = Driver seat cushion, grey", "type Description = Foam cushion",
                "tap Attach a photo", "pick " + photo(), "tap Save OEM record", "screen"), "OEM record saved.");
        // The public list then holds one record, with the new name and an image under the
        // service's media address.
        JSONArray records = new ApiClient(app.activity()).array("/v1/oem");
        assertEquals(1, records.length());
        assertEquals("Driver seat cushion, grey", records.getJSONObject(0).getString("productName"));
        assertTrue(records.getJSONObject(0).getString("imageURL").startsWith("https://seatco.example/v1/media/"));
        contains(app.run("back", "tap OEM", "type Search the OEM catalogue = SX-7001", "screen"),
                "1 part", "Driver seat cushion, grey");
    }

    @Test
    public void theGalleryTakesAPhotoOrAnMp4() throws Exception {
        signIn();
        contains(app.run("tap Upload a gallery photo or video", "tap Publish to gallery", "screen"),
                "Choose a photo or MP4 video to publish.");
        // Four bytes named .mp4 are enough for the gallery to take the video.
        contains(app.run("tap Choose photo or MP4 video", "pick " + file("booth.mp4", new byte[] {0, 0, 0, 24}),
                "type Caption or event name = Booth walk-through", "tap Publish to gallery", "screen"),
                "Published to the gallery.");
        contains(app.run("tap Upload a gallery photo or video", "tap Choose photo or MP4 video", "pick " + photo(),
                "type Caption or event name = New seat line", "tap Publish to gallery", "screen"),
                "Published to the gallery.");
        contains(app.run("back", "tap Gallery", "screen"), "<image: New seat line>", "[ Play video ]",
                "Booth walk-through");
    }

    @Test
    public void uploadsKeepToTheirSizeAndType() throws Exception {
        signIn();
        // One byte over 12 MB is refused for a gallery video.
        contains(app.run("tap Upload a gallery photo or video", "tap Choose photo or MP4 video",
                "pick " + file("long.mp4", new byte[12 * 1024 * 1024 + 1]), "tap Publish to gallery", "screen"),
                "Choose an MP4 video up to 12 MB.");
        contains(app.run("tap Choose photo or MP4 video", "pick " + file("empty.mp4", new byte[0]),
                "tap Publish to gallery", "screen"), "This MP4 video is empty.");
        app.run("tap Back to content management", "tap Publish an update", "type Title = Plant tour",
                "type Announcement = Visit our plant.", "tap Attach a photo", "pick " + file("clip.mp4", new byte[8]));
        contains(app.run("screen"), "[ Attach a photo ]");
    }

    @Test
    public void commentsAreModeratedAndQuotationRequestsListed() throws Exception {
        Console console = new Console(app.activity());
        String update = console.update("Plant tour", false).getString("id");
        // The comment is posted without a token, as a customer visitor would.
        console.api.post("/v1/updates/" + update + "/comments", ApiClient.args("displayName", "Sam",
                "message", "Can I join?"), null);
        // The record's id "sx-1" is what the inquiry item below refers to.
        console.post("/v1/admin/oem", ApiClient.args("id", "sx-1", "oemNumber", "SX-7001",
                "productName", "Driver seat cushion", "description", "Foam cushion"));
        String token = console.api.customerSession("fleet@other.example").getString("token");
        // The inquiry names the item by id and quantity, and uses "request-1" as its key.
        console.api.submitInquiry(new org.json.JSONObject().put("items", new JSONArray()
                .put(ApiClient.args("id", "sx-1").put("quantity", 4))).put("note", "Grey fabric"), token, "request-1");
        signIn();
        contains(app.run("tap Moderate comments", "screen"), "Sam", "Can I join?", "Comment status · pending");
        contains(app.run("tap Approve comment", "screen"), "Comment updated.", "Comment status · approved",
                "[ Hide comment ]");
        // Once approved, the comment is in the public list.
        assertEquals(1, console.api.array("/v1/updates/" + update + "/comments").length());
        contains(app.run("tap Hide comment", "screen"), "Comment status · hidden", "[ Approve comment ]");
        // Once hidden, it is gone from the public list again.
        assertEquals(0, console.api.array("/v1/updates/" + update + "/comments").length());
        contains(app.run("tap Back to content management", "tap Quotation requests", "screen"),
                "fleet@other.example", "Driver seat cushion (SX-7001) · 4 pcs", "Grey fabric");
    }
}
