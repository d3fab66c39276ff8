/*
 * Exercises the OEM catalogue and the inquiry cart through the app's own screens, scripted by
 * Start.run and read back as screen text. Live OEM records are seeded through Console, a buyer
 * enters with an email, and the tests search, filter, fill the cart and send or share an inquiry.
 * Cart state lives in the "selsalix-inquiry-cart" preferences, which some tests seed or read
 * directly. The admin API then confirms what a submitted request carried.
 */
package com.selsalix.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.selsalix.standin.StandInService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {
    private Start app;
    private Console console;

    @Before
    public void open() throws Exception {
        app = Start.open();
        console = new Console(app.activity());
    }

    /**
     * The description is always the name plus " for cab seats", which the details test expects to
     * see.
     */
    private void record(String number, String name, String... compatibility) throws Exception {
        console.post("/v1/admin/oem", ApiClient.args("oemNumber", number, "productName", name,
                "description", name + " for cab seats").put("compatibility", new JSONArray(compatibility)));
    }

    private String enter() throws Exception {
        return app.run("type Email address = buyer@fleet.example", "tap Continue", "tap OEM", "screen");
    }

    private String search(String query) throws Exception {
        return app.run("type Search the OEM catalogue = " + query, "screen");
    }

    private static void contains(String shown, String... texts) {
        for (String text : texts) assertTrue("missing " + text + " in\n" + shown, shown.contains(text));
    }

    private static void lacks(String shown, String... texts) {
        for (String text : texts) assertFalse("unexpected " + text + " in\n" + shown, shown.contains(text));
    }

    @Test
    public void catalogueSearchesFiltersShowsMoreAndDetails() throws Exception {
        String all = enter();
        // The first screen holds only part of the catalogue: the massage motor appears only after
        // Show more parts.
        contains(all, "[ Show more parts ]", "Seat shock absorber, 270 mm");
        lacks(all, "Seat massage motor");
        contains(app.run("tap Show more parts", "screen"), "Seat massage motor");
        // "damper" finds both the damper and the 255 mm shock absorber, but not the air spring.
        String damper = search("damper");
        contains(damper, "Cab seat damper", "Seat shock absorber, 255 mm");
        lacks(damper, "Seat air spring");
        // Clearing the search before picking a category makes the category alone choose the three
        // armrest parts.
        String armrests = app.run("type Search the OEM catalogue = ", "tap All part categories", "tap Seat armrests",
                "screen");
        contains(armrests, "Armrest, right, black", "3 parts");
        lacks(armrests, "Cab seat damper");
        // A part's dialog shows its code, its vehicle fit and the fitment note.
        contains(app.run("tap Armrest, right, black", "screen"), "-- dialog --", "82208611", "Volvo FH4",
                "Confirm fitment with Selsalix before ordering.");
    }

    @Test
    public void searchTermsMatchInAnyOrderWithoutPunctuationOrAccents() throws Exception {
        enter();
        // Words match in any order and any case.
        contains(search("TGX man 81"), "Seat air valve, 2-way", "Backrest shell cover");
        // The code matches whether its digits are split by spaces or joined with a hyphen.
        contains(search("81 62310 0069"), "1 part", "Seat air valve, 2-way");
        contains(search("8162310-0069"), "1 part");
        // Accents and case are ignored on both sides, so "séat Válve" matches "Seat air valve".
        contains(search("séat Válve 2-WAY"), "1 part", "Seat air valve, 2-way");
        // The British spelling finds the part named with "leveling".
        contains(search("levelling"), "Seat leveling valve");
        contains(search("no-such-part"), "No matching parts.");
    }

    @Test
    public void liveRecordsReplaceTheBundledPartTheyMatchOrAreAdded() throws Exception {
        // 1750441 shares its number with a bundled part, which the search shows replaced by the
        // live record as the only match.
        record("1750441", "Cab seat damper, live stock");
        record("929527-42", "Shock absorber, live stock", "MAN TGX");
        record("SX-7001", "Driver seat cushion");
        enter();
        String damper = search("1750441");
        contains(damper, "1 part", "Cab seat damper, live stock");
        contains(app.run("tap View details", "screen"), "Cab seat damper, live stock for cab seats");
        app.run("tap Close");
        // This number gives three parts: the live record plus bundled ones such as the 270 mm
        // absorber.
        contains(search("929527-42"), "3 parts", "Shock absorber, live stock", "Seat shock absorber, 270 mm");
        contains(search("sx 7001"), "Driver seat cushion");
    }

    @Test
    public void theCartAddsCountsChangesAndRemovesParts() throws Exception {
        enter();
        // Adding the same part twice still counts one line, so two distinct parts make "Cart · 2".
        contains(app.run("type Search the OEM catalogue = 1750441", "tap Add to cart", "tap Add to cart",
                "type Search the OEM catalogue = 82208611", "tap Add to cart", "screen"),
                "toast: Added to your cart.", "Cart · 2");
        // The damper's quantity goes from 2 to 3; the armrest stays at 1.
        String cart = app.run("tap Cart", "tap Increase quantity of 1750441", "screen");
        contains(cart, "[ 3 ]", "[ 1 ]");
        contains(app.run("tap Decrease quantity of 1750441", "screen"), "[ 2 ]");
        // Zero and non-numbers are refused; the valid range is 1 to 999999.
        contains(app.run("tap Quantity 2. Edit quantity of 1750441", "type Quantity = 0", "tap Save", "screen"),
                "! Enter between 1 and 999999.");
        contains(app.run("type Quantity = ten", "tap Save", "screen"), "! Enter between 1 and 999999.");
        contains(app.run("type Quantity = 40", "tap Save", "screen"), "[ 40 ]");
        app.run("type Vehicle model or seat label = Volvo FH4 2019", "type Extra OEM number or notes = Grey fabric");
        // The remaining line, its count and both typed notes survive recreating the activity.
        contains(app.run("tap Remove 82208611 from cart", "recreate", "screen"), "Cart · 1",
                "[Vehicle model or seat label: Volvo FH4 2019]", "[Extra OEM number or notes: Grey fabric]");
        lacks(app.run("screen"), "82208611");
    }

    @Test
    public void eachContactKeepsItsCartAndTheGuestCartIsTakenOverOnce() throws Exception {
        // The guest cart is written straight into preferences; commit writes it before entry reads
        // it.
        JSONObject guestLine = new JSONObject().put("key", "catalogue/82208611").put("name", "Armrest, right, black")
                .put("codes", new JSONArray().put("82208611")).put("quantity", 3);
        app.activity().getSharedPreferences("selsalix-inquiry-cart", 0).edit()
                .putString("cart-v1-guest", new JSONArray().put(guestLine).toString()).commit();
        enter();
        contains(app.run("tap Cart", "screen"), "Armrest, right, black", "[ 3 ]");
        // A different contact starts with an empty cart, and the guest lines are not handed over
        // to it as well.
        String other = app.run("tap More", "tap Notifications & contact details", "tap Use a different contact",
                "tap Continue", "type Email address = fleet@other.example", "tap Continue", "tap Cart", "screen");
        contains(other, "Your cart is empty.");
        // Returning to the first contact brings back the cart it took over.
        contains(app.run("tap More", "tap Notifications & contact details", "tap Use a different contact",
                "tap Continue", "type Email address = buyer@fleet.example", "tap Continue", "tap Cart", "screen"),
                "Armrest, right, black");
    }

    @Test
    public void aQuotationRequestIsReviewedSentAndEmptiesTheCart() throws Exception {
        record("SX-7001", "Driver seat cushion");
        enter();
        String review = app.run("type Search the OEM catalogue = SX-7001", "tap Add to cart", "tap Cart",
                "type Vehicle model or seat label = Scania R 2019", "tap Submit quotation request", "screen");
        // The review lists each line as name, code and quantity, with the contact email.
        contains(review, "Review your inquiry", "• Driver seat cushion (SX-7001) × 1", "Contact: buyer@fleet.example");
        contains(app.run("tap Submit request", "screen"), "Quotation request received", "Reference Q-00001",
                "Your cart is empty.");
        // The stored request keeps the email, the OEM number and the note built from label and
        // value.
        JSONObject request = console.api.array("/v1/admin/inquiries", console.token).getJSONObject(0);
        assertEquals("buyer@fleet.example", request.getJSONObject("contact").getString("email"));
        assertEquals("SX-7001", request.getJSONArray("items").getJSONObject(0).getString("oemNumber"));
        assertEquals("Vehicle model or seat label: Scania R 2019", request.getString("note"));
    }

    @Test
    public void onlyCartsOfLiveRecordsWithinTheLimitsGoOnline() throws Exception {
        record("SX-7001", "Driver seat cushion");
        enter();
        contains(app.run("type Search the OEM catalogue = SX-7001", "tap Add to cart", "tap Cart", "screen"),
                "[ Submit quotation request ]");
        // The editor allows up to 999999, yet 100001 hides the submit button.
        lacks(app.run("tap Quantity 1. Edit quantity of SX-7001", "type Quantity = 100001", "tap Save", "screen"),
                "Submit quotation request");
        // Setting it back to 100000 leaves the bundled part as the only thing that changes before
        // the next check.
        app.run("tap Quantity 100001. Edit quantity of SX-7001", "type Quantity = 100000", "tap Save");
        // Adding a bundled part with no live record also hides the submit button.
        lacks(app.run("tap OEM", "type Search the OEM catalogue = 82208611", "tap Add to cart", "tap Cart",
                "screen"), "Submit quotation request");
    }

    @Test
    public void aFailedRequestKeepsTheCartAndItsRequestIdForTheRetry() throws Exception {
        record("SX-7001", "Driver seat cushion");
        enter();
        app.run("type Search the OEM catalogue = SX-7001", "tap Add to cart", "tap Cart");
        StandInService.reset();
        contains(app.run("tap Submit quotation request", "tap Submit request", "screen"),
                "Quotation request could not be confirmed", "The sign-in details were rejected", "Driver seat cushion");
        SharedPreferences saved = app.activity().getSharedPreferences("selsalix-inquiry-cart", 0);
        String pending = null;
        // The pending value is found under whichever key ends in "-last-submission".
        for (String key : saved.getAll().keySet()) if (key.endsWith("-last-submission")) pending = saved.getString(key, null);
        assertTrue(String.valueOf(pending), pending != null && pending.contains(":"));
        app.run("tap OK", "tap Submit quotation request", "tap Submit request", "tap OK");
        // After a second failed try the same value is still stored, so the retry reuses it.
        assertTrue(saved.getAll().containsValue(pending));
    }

    @Test
    public void anInquiryGoesByWhatsAppByEmailOrIsCopied() throws Exception {
        enter();
        app.run("type Search the OEM catalogue = 82208611", "tap Add to cart", "tap Cart");
        // WhatsApp gets the number and greeting in the URL and is opened through its package.
        contains(app.run("tap Open inquiry in WhatsApp", "tap Open WhatsApp"),
                "whatsapp://send?phone=15550000000&text=Hello%20Selsalix", "com.whatsapp");
        contains(app.run("tap Open inquiry in email", "tap Open email"),
                "android.intent.action.SENDTO mailto:sales@seat-parts.example?subject=Selsalix%20Global%20parts%20inquiry");
        // Copying shows a toast and puts the line text on the clipboard.
        contains(app.run("tap Copy inquiry text", "clipboard"), "toast: Inquiry copied.",
                "• Armrest, right, black (82208611) × 1");
    }
}
