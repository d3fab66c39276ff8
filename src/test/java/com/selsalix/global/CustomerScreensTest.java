/*
 * Checks the customer-facing screens end to end in Robolectric: entering a contact, language,
 * home, updates, comments, gallery, events, contact actions, website links, saved feed, back and
 * recreation. Each test enters through the welcome screen and scripts the app with Start.run,
 * reading back screen text, toasts, intents and clipboard. Console seeds service data, and the
 * "standin.site" system property points the website feed at an empty directory for the offline
 * cases. Bundled content is shown until refreshed service data replaces it.
 */
package com.selsalix.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomerScreensTest {
    private Start app;

    @Before
    public void open() throws Exception {
        app = Start.open();
    }

    /**
     * Two tests point the feed at an empty directory through this property, so it is cleared after
     * every test.
     */
    @After
    public void restoreWebsite() {
        System.clearProperty("standin.site");
    }

    private String enter() throws Exception {
        return app.run("type Email address = buyer@fleet.example", "tap Continue", "screen");
    }

    private static void contains(String shown, String... texts) {
        for (String text : texts) assertTrue("missing " + text + " in\n" + shown, shown.contains(text));
    }

    @Test
    public void welcomeAcceptsAnEmailRefusesAWrongKindOrBlankAndKeepsTheContact() throws Exception {
        // The welcome screen opens with Email chosen.
        contains(app.run("screen"), "Contact details", "(x) Email");
        contains(app.run("tap Continue", "screen"), "! Enter a valid email address.");
        // A phone number typed as an email is refused, and below an email typed as a phone number
        // is refused too.
        contains(app.run("type Email address = +44 20 7946 0000", "tap Continue", "screen"),
                "! Enter a valid email address.");
        contains(app.run("tap Phone", "type Phone number = buyer@fleet.example", "tap Continue", "screen"),
                "! Enter a valid phone number.");

        contains(app.run("tap Email", "type Email address = Buyer@Fleet.example", "tap Continue", "screen"),
                "Latest updates");
        // Entering a contact creates a customer session on the activity.
        assertNotNull("a customer session", app.activity().customerSessionToken());
        // After the app closes and starts again, the kept contact is shown in lower case.
        contains(app.run("back", "screen"), "(the app closed)", "(the app starts again)",
                "[Email address: buyer@fleet.example]");
    }

    @Test
    public void contactsAreNormalised() {
        // Emails are trimmed and lower-cased.
        assertEquals("buyer@fleet.example", MainActivity.normalizeContact("  Buyer@Fleet.Example "));
        // A leading 00 becomes a plus, and brackets, spaces and hyphens are dropped.
        assertEquals("+442079460000", MainActivity.normalizeContact("0044 (20) 7946-0000"));
        assertEquals("+15550109999", MainActivity.normalizeContact("+1 (555) 010-9999"));
        // Seven digits without a country prefix are kept as they are; six are refused.
        assertEquals("5550100", MainActivity.normalizeContact("555-0100"));
        assertNull(MainActivity.normalizeContact("555-010"));
        // A zero right after the plus is refused, as is a plus anywhere but the start.
        assertNull(MainActivity.normalizeContact("+0441234567"));
        assertNull(MainActivity.normalizeContact("44+1234567"));
        assertNull(MainActivity.normalizeContact("call me"));
    }

    @Test
    public void languageChangesTheLabelsTurnsArabicRightToLeftAndIsKept() throws Exception {
        // Choosing Arabic changes the labels and turns the layout right to left.
        contains(app.run("tap Language", "tap العربية", "screen"), "بيانات الاتصال");
        assertEquals(View.LAYOUT_DIRECTION_RTL, direction());
        contains(app.run("type عنوان البريد الإلكتروني = buyer@fleet.example", "tap متابعة", "screen"),
                "آخر التحديثات");
        contains(app.run("tap المزيد", "tap اللغة", "tap Español", "screen"), "Novedades");
        assertEquals(View.LAYOUT_DIRECTION_LTR, direction());
        // Spanish survives the restart, so the choice is kept.
        contains(app.run("tap Inicio", "back", "screen"), "(the app starts again)", "Datos de contacto");
    }

    /**
     * Reads the layout direction from the first child of the content view.
     */
    private int direction() {
        return ((ViewGroup) app.activity().findViewById(android.R.id.content)).getChildAt(0).getLayoutDirection();
    }

    @Test
    public void homeFeaturesTheServiceUpdateOverBundledNews() throws Exception {
        // The home screen mixes sections with bundled news before any service update exists.
        contains(enter(), "Latest updates", "OEM search", "Photo gallery", "Events & exhibitions",
                "<image: Truck on the road>", "Website catalogue updated", "Contact Selsalix");
        new Console(app.activity()).update("Plant tour in March", false);
        // After refreshing updates, the service update replaces the bundled news on the home
        // screen.
        String home = app.run("tap Updates", "tap Refresh updates", "tap Home", "screen");
        contains(home, "Plant tour in March");
        assertFalse(home, home.contains("Website catalogue updated"));
        contains(app.run("tap Contact Selsalix", "screen"), "Chat on WhatsApp");
    }

    @Test
    public void updatesListTheServiceAfterARefreshAndOpenOnTap() throws Exception {
        enter();
        contains(app.run("tap Updates", "screen"), "Seat catalogue 2026");
        Console console = new Console(app.activity());
        console.update("Plant tour in March", false);
        console.update("Armrests in stock", false);
        String updates = app.run("tap Refresh updates", "screen");
        contains(updates, "Plant tour in March", "Armrests in stock");
        // A refresh replaces the bundled list with the service's updates.
        assertFalse(updates, updates.contains("Seat catalogue 2026"));
        contains(app.run("tap Plant tour in March", "screen"), "Plant tour in March in detail.", "Comments");
    }

    @Test
    public void aCommentIsRefusedBlankAndShowsOnceApproved() throws Exception {
        Console console = new Console(app.activity());
        // The update carries an uploaded photo as its image.
        console.update("Plant tour in March", false,
                console.upload("image/png", Console.photo(app.activity())));
        enter();
        contains(app.run("tap Updates", "tap Plant tour in March", "screen"),
                "<image: Plant tour in March>", "No published comments yet.");
        // A blank comment is refused.
        contains(app.run("tap Post comment", "screen"), "! Enter a comment.");
        String sent = app.run("type Display name (optional) = Sam", "type Comment = Can I join?",
                "tap Post comment", "screen");
        // A submitted comment waits for review and is not yet shown.
        contains(sent, "Comment submitted for review.", "No published comments yet.");

        JSONObject comment = console.api.array("/v1/admin/comments", console.token).getJSONObject(0);
        // Approving it through the admin API makes it show on the next open.
        console.api.patch("/v1/admin/comments/" + comment.getString("id"),
                ApiClient.args("status", "approved"), console.token);
        contains(app.run("back", "tap Plant tour in March", "screen"), "Sam", "Can I join?");
    }

    @Test
    public void bundledNewsLeadsToItsPhotoAndLink() throws Exception {
        enter();
        // Each bundled news item leads to its own target: a photo page, the OEM catalogue, a
        // document or a web page.
        contains(app.run("tap Updates", "tap Selsalix at the Commercial Vehicle Show", "screen"),
                "<image: Selsalix at the Commercial Vehicle Show>");
        contains(app.run("tap Exhibition gallery", "screen"), "<image: Exhibition photo 9>");
        contains(app.run("back", "back", "tap Engineering the new seat range", "tap OEM catalogue", "screen"),
                "Search by OEM number");
        contains(app.run("tap Updates", "tap Seat catalogue 2026", "tap Read more", "screen"),
                "Catalogue document");
        contains(app.run("back", "back", "tap Fitment support for fleets", "tap Read more", "screen"),
                "<web page: https://seatco.example/service/>");
    }

    @Test
    public void anImportantUpdateIsAnnouncedOnce() throws Exception {
        new Console(app.activity()).update("Plant closed on Friday", true);
        // An important update greets the buyer with a dialog on entry.
        contains(enter(), "-- dialog --", "Plant closed on Friday in detail.", "[ Read update ]");
        contains(app.run("tap Read update", "screen"), "Comments");
        // After reading it, refreshing, recreating and going home, the dialog does not come back.
        String again = app.run("back", "tap Refresh updates", "recreate", "tap Home", "screen");
        assertFalse(again, again.contains("-- dialog --"));
    }

    @Test
    public void galleryShowsServicePhotosAndPlaysVideos() throws Exception {
        Console console = new Console(app.activity());
        // One photo and one MP4 are uploaded to the gallery through the console.
        console.post("/v1/admin/gallery", ApiClient.args("caption", "New seat line",
                "url", console.upload("image/png", Console.photo(app.activity()))));
        console.post("/v1/admin/gallery", ApiClient.args("caption", "Booth walk-through",
                "url", console.upload("video/mp4", new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'})));
        enter();
        // Service items appear alongside bundled gallery entries.
        contains(app.run("tap Gallery", "screen"), "<image: New seat line>", "[ Play video ]",
                "Booth walk-through", "<image: Engineering & seat range>", "<image: Exhibition booth>");
        contains(app.run("tap Play video", "screen"), "-- dialog --", "[ Close ]");
        contains(app.run("back", "tap Open website gallery", "screen"), "<web page: https://seatco.example/gallery/>");
    }

    @Test
    public void exhibitionShowsNinePhotosAndReturnsWhereItWasOpened() throws Exception {
        enter();
        String photos = app.run("tap Gallery", "tap Exhibition booth", "screen");
        // All nine exhibition photos are shown.
        for (int photo = 1; photo <= 9; photo++) contains(photos, "<image: Exhibition photo " + photo + ">");
        // Back returns to where the gallery was opened from: the gallery here, events below.
        contains(app.run("back", "screen"), "[ Open website gallery ]");
        contains(app.run("tap More", "tap Events & exhibitions", "tap Exhibition gallery", "back", "screen"),
                "[ Refresh events ]");
    }

    @Test
    public void eventsComeFromTheServiceOnRefresh() throws Exception {
        enter();
        app.run("tap More", "tap Events & exhibitions");
        // The event is posted after the screen is open, so it shows only after Refresh.
        new Console(app.activity()).post("/v1/admin/events", ApiClient.args("title", "Truck Expo 2027",
                "details", "Hall 4", "location", "Hanover", "startDate", "2027-03-10T00:00:00Z"));
        // The start is shown as its date with the location.
        contains(app.run("tap Refresh events", "screen"), "toast: Checking for company events",
                "Truck Expo 2027", "2027-03-10 · Hanover");
    }

    @Test
    public void moreAboutAndContactReachTheTeam() throws Exception {
        enter();
        contains(app.run("tap More", "screen"), "Version 1.0.0");
        contains(app.run("tap About Selsalix", "screen"), "[ Visit the Selsalix website ]");
        // Each contact action leaves an intent, toast or clipboard line that the script output
        // collects.
        String contact = app.run("back", "tap Contact Selsalix", "tap Chat on WhatsApp", "tap Call +15550100123",
                "tap Email sales@seatco.example", "tap Copy WeChat contact number", "clipboard");
        contains(contact, "android.intent.action.VIEW whatsapp://send?phone=15550100123 com.whatsapp",
                "android.intent.action.DIAL tel:+15550100123", "android.intent.action.SENDTO mailto:sales@seatco.example",
                "toast: Contact number copied", "clipboard: +15550100123");
    }

    @Test
    public void websiteLinksFollowTheirRules() throws Exception {
        enter();
        // A page on the site opens in the app's web view.
        contains(app.run("tap More", "tap Official website", "link https://seatco.example/about/", "screen"),
                "<web page: https://seatco.example/about/>");
        // A plain http link does not move the view away from the current page.
        contains(app.run("link http://seatco.example/plain/", "screen"), "<web page: https://seatco.example/about/>");
        // An .exe link is not opened; a toast explains.
        contains(app.run("link https://seatco.example/setup.exe"), "toast: This file cannot be opened on Android.");
        contains(app.run("back", "screen"), "<web page: https://seatco.example/>");
        // tel, wa.me and mailto links all open the app's contact screen.
        contains(app.run("link tel:+15550100123", "screen"), "[ Chat on WhatsApp ]");
        contains(app.run("back", "tap Official website", "link https://wa.me/15550100123", "screen"),
                "[ Chat on WhatsApp ]");
        contains(app.run("back", "tap Official website", "link mailto:sales@seatco.example", "screen"),
                "[ Chat on WhatsApp ]");
        // The storefront link is opened without the lang parameter, with "+" turned into %20, and
        // survives recreation.
        contains(app.run("back", "tap Official website", "link https://storefront.example/search?q=seat+cover&lang=de",
                "recreate", "screen"), "<web page: https://storefront.example/search?q=seat%20cover>");
    }

    @Test
    public void aPdfOpensInTheAppAndBackReturnsToItsPage() throws Exception {
        enter();
        // A PDF link opens the in-app document screen, which here shows its error text.
        contains(app.run("tap More", "tap Official website",
                "link https://seatco.example/downloads/selsalix-seat-catalogue.pdf", "screen"),
                "Catalogue document", "This document could not be opened.");
        // Back goes first to the site page, then to the More screen.
        contains(app.run("back", "screen"), "<web page: https://seatco.example/>");
        contains(app.run("back", "screen"), "Notifications & contact details");
    }

    @Test
    public void theContactCanBeChanged() throws Exception {
        enter();
        contains(app.run("tap More", "tap Notifications & contact details", "screen"), "buyer@fleet.example");
        // Changing contact leaves an empty email field and clears the stored contact.
        contains(app.run("tap Use a different contact", "tap Continue", "screen"), "[Email address: ]");
        assertNull(app.activity().getSharedPreferences("selsalix-global", 0).getString("contact", null));
    }

    @Test
    public void theWebsiteFeedIsSavedAndUsedOnTheNextStart() throws Exception {
        enter();
        // Entering with the site online saves the feed to this file.
        File saved = new File(app.activity().getFilesDir(), MainActivity.FEED);
        contains(Files.readString(saved.toPath()), "Website catalogue updated");
        // With the site pointed at an empty directory, the saved feed still supplies the news
        // after a restart.
        System.setProperty("standin.site", Files.createTempDirectory("offline").toString());
        contains(app.run("back", "tap Continue", "tap Updates", "screen"), "(the app starts again)",
                "Website catalogue updated");
    }

    @Test
    public void aSavedFeedIsUsedOnlyWhenValid() throws Exception {
        System.setProperty("standin.site", Files.createTempDirectory("offline").toString());
        // A valid feed needs schema 1, at least one family, products with codes and a news array.
        JSONObject valid = new JSONObject().put("schema", 1).put("families", new JSONArray().put("Seat motors"))
                .put("products", new JSONArray().put(new JSONObject().put("codes", new JSONArray().put("M-1"))))
                .put("news", new JSONArray().put(new JSONObject().put("title", "Saved news")));
        // Each variant breaks a single rule of the valid feed.
        JSONObject[] invalid = {
            new JSONObject(valid.toString()).put("schema", 2),
            new JSONObject(valid.toString()).put("products", new JSONArray()),
            new JSONObject(valid.toString()).put("families", new JSONArray()),
            new JSONObject(valid.toString()).put("news", "none"),
        };
        File saved = new File(app.activity().getFilesDir(), MainActivity.FEED);
        // Each invalid saved feed falls back to the bundled news item.
        for (JSONObject feed : invalid) {
            Files.write(saved.toPath(), feed.toString().getBytes(StandardCharsets.UTF_8));
            String shown = app.run("back", "type Email address = buyer@fleet.example", "tap Continue",
                    "tap Updates", "screen");
            contains(shown, "Selsalix at the Commercial Vehicle Show");
            // Going home means the next back closes the app, so the loop can start again.
            app.run("tap Home");
        }
        Files.write(saved.toPath(), valid.toString().getBytes(StandardCharsets.UTF_8));
        // The valid feed is used, and its news replaces the bundled news.
        contains(app.run("back", "tap Continue", "tap Updates", "screen"), "Saved news");
    }

    @Test
    public void backFollowsEachScreensRule() throws Exception {
        enter();
        // OEM goes back to home, while Cart, Contact and Administrator go back to the More screen.
        contains(app.run("tap OEM", "back", "screen"), "Latest updates");
        contains(app.run("tap Cart", "back", "screen"), "Notifications & contact details");
        contains(app.run("tap Contact Selsalix", "back", "screen"), "Notifications & contact details");
        // An update's detail goes back to the updates list.
        contains(app.run("tap Updates", "tap Seat catalogue 2026", "back", "screen"), "[ Refresh updates ]");
        contains(app.run("tap More", "tap Administrator", "back", "screen"), "Notifications & contact details");
        // Back from home closes the app.
        contains(app.run("tap Home", "back"), "(the app closed)");
    }

    @Test
    public void recreationKeepsTheScreenAndWhereBackLeads() throws Exception {
        enter();
        // The exhibition screen survives recreation, and back still leads to the gallery.
        contains(app.run("tap Gallery", "tap Exhibition booth", "recreate", "screen"), "<image: Exhibition photo 1>");
        contains(app.run("back", "screen"), "[ Open website gallery ]");
        // After recreation the updates list is shown, with its refresh button.
        contains(app.run("tap Updates", "tap Seat catalogue 2026", "recreate", "screen"), "[ Refresh updates ]");
        // The document screen survives recreation, and its two backs lead as before.
        contains(app.run("tap More", "tap Official website",
                "link https://seatco.example/downloads/selsalix-seat-catalogue.pdf", "recreate", "screen"),
                "Catalogue document");
        contains(app.run("back", "screen"), "<web page: https://seatco.example/>");
        contains(app.run("back", "screen"), "Notifications & contact details");
    }
}
