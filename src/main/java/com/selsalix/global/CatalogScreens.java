/*
 * Builds the catalogue search screen and the inquiry cart screen as view trees, and holds the
 * product map and the per-contact cart that both screens share. Product data comes from two JSON
 * sources, a bundled feed and a remote array. Each update merges both sources into `products`
 * again and redraws whichever screen is still attached. `setContact` must run first: it derives
 * the preference key under which cart lines, fitment and notes are stored, and without a contact,
 * cart changes are ignored. Cart edits go straight to SharedPreferences and notify the activity.
 * The cart can then leave as an online quotation, a chat or email link, or copied text.
 */
package com.selsalix.global;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.LruCache;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CatalogScreens {
    private static final String CATALOGUE = "https://seat-parts.example/catalogue/";
    /**
     * Prefix of remote image URLs. `rebuildProducts` strips it to get a bare file name, which it
     * compares with the photo names of bundled products.
     */
    private static final String SITE_ASSETS = "https://seat-parts.example/assets/";
    private static final String WHATSAPP = "https://wa.me/15550000000";
    private static final String EMAIL = "mailto:sales@seat-parts.example";
    /**
     * Preference key of a cart that belongs to no contact. `importLegacyCart` merges it once into
     * the current contact's cart. Its `-fitment`, `-notes`, `-last-submission` and `-imported`
     * keys are formed by adding a suffix to this prefix.
     */
    private static final String LEGACY_GUEST_CART = "cart-v1-guest";
    /**
     * `MAX_QUANTITY` caps each cart line. `addToCart`, `setQuantity`, `editQuantity` and
     * `readCart` all enforce it.
     */
    private static final int MAX_QUANTITY = 999_999, FIELD = 0xFF302A24;
    /**
     * A cart with more lines than `MAX_ONLINE_ITEMS`, or any line above `MAX_ONLINE_QUANTITY`,
     * gets no quotation payload and can only be sent as a chat, email or copied text. `PAGE_SIZE`
     * is how many result rows each "Show more" step adds.
     */
    private static final int MAX_ONLINE_ITEMS = 80, MAX_ONLINE_QUANTITY = 100_000, PAGE_SIZE = 24;
    /**
     * The two length caps become `LengthFilter`s on the cart fields. `MAX_MESSAGE_URI` is the
     * longest full link `openInquiry` will open before it falls back to copying the text.
     */
    private static final int MAX_FITMENT_LENGTH = 180, MAX_NOTES_LENGTH = 600, MAX_MESSAGE_URI = 3_000;
    /**
     * Matches every character that is neither a letter nor a digit, so `normalized` turns
     * "929527-42" into "92952742". Queries and product text are compared in this form.
     */
    private static final Pattern PUNCTUATION = Pattern.compile("[^\\p{L}\\p{N}]");
    /**
     * Two worker threads shared by all instances, used only for remote photo downloads on the
     * detail dialog.
     */
    private static final ExecutorService PHOTOS = Executors.newFixedThreadPool(2);
    /**
     * Cache size is counted in bytes: `sizeOf` reports each bitmap's allocation, so eviction
     * starts after about 8 MiB of pixels rather than after a number of entries.
     */
    private static final LruCache<String, Bitmap> BITMAPS = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getAllocationByteCount(); }
    };
    /**
     * Limit on the bytes of one downloaded photo. It is checked against the declared content
     * length and again while the body is read.
     */
    private static final int MAX_PHOTO_BYTES = 5 * 1024 * 1024;

    /**
     * Immutable product record. `key` identifies the product across catalogue rebuilds and stored
     * carts, and `searchText` is computed once in the constructor.
     */
    private static final class Product {
        final String key, name, category, description, compatibility, photo, searchText;
        final List<String> codes;
        Product(String key, String name, String category, String description, String compatibility,
                List<String> codes, String photo) {
            this.key = key; this.name = name; this.category = category; this.description = description;
            this.compatibility = compatibility; this.codes = codes; this.photo = photo;
            // Extra words for known category names go into the search text. For example, category
            // "Seat air springs" adds "air spring bellows", so the query "bellows" finds those
            // parts.
            String familyTerms = websiteSearchTerms(category);
            // Everything is normalized and joined, so spaces and punctuation vanish and a term can
            // match across word boundaries. Codes "AB 12" and "3" give text starting "AB123",
            // which also contains the term "B12".
            searchText = normalized(TextUtils.join(" ", codes) + " " + name + " " + category
                + " " + compatibility + " " + description + " " + familyTerms);
        }
        String codesText() { return TextUtils.join(" \u00b7 ", codes); }
        /**
         * Stored form of a product inside a cart line. `searchText` is not stored, because the
         * constructor rebuilds it on restore.
         */
        JSONObject snapshot() throws JSONException {
            return new JSONObject()
                .put("key", key).put("name", name).put("category", category)
                .put("description", description).put("compatibility", compatibility)
                .put("codes", new JSONArray(codes)).put("photo", photo);
        }
        /**
         * Returns null when the key, the name or every code is missing, and `readCart` drops such
         * lines. Because codes are never empty, cart rows can always use the first code in their
         * accessibility text. Other fields default to "".
         */
        static Product restore(JSONObject object) {
            String key = clean(object, "key"), name = clean(object, "name");
            List<String> codes = strings(object.optJSONArray("codes"));
            return key.isEmpty() || name.isEmpty() || codes.isEmpty() ? null : new Product(key, name,
                clean(object, "category"), clean(object, "description"), clean(object, "compatibility"),
                codes, clean(object, "photo"));
        }
    }

    /**
     * One cart entry. `quantity` is changed in place. `product` is the version that was added or
     * restored, so display code first looks up the current product under the same key.
     */
    private static final class CartLine {
        final Product product; int quantity;
        CartLine(Product product, int quantity) { this.product = product; this.quantity = quantity; }
    }

    private final MainActivity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SharedPreferences preferences;
    /**
     * Products by key in display order: bundled products first, then remote-only additions. A
     * remote entry that replaces a bundled one keeps its slot, because `LinkedHashMap.put` on an
     * existing key keeps the order.
     */
    private final Map<String, Product> products = new LinkedHashMap<>();
    /**
     * Product key to remote id, filled only for products that a remote entry matched or added.
     * `quotationPayload` needs an id for every cart line.
     */
    private final Map<String, String> backendIds = new LinkedHashMap<>();
    /**
     * Cart lines keyed by product key, so a product appears at most once. Adding it again raises
     * the quantity instead.
     */
    private final Map<String, CartLine> cart = new LinkedHashMap<>();
    /**
     * The last non-null value of each source is kept, so an update to either one can rebuild the
     * merged catalogue from both.
     */
    private JSONObject feed; private JSONArray remote = new JSONArray();
    private String contact, cartKey, query = "", categoryFilter = "", fitment = "", notes = "";
    /**
     * Containers of the screen on show. `showCatalog` clears `cartBody` and `showCart` clears
     * `results`, so at most one of them is set by those calls. `searchJob` is the pending
     * debounced search.
     */
    private LinearLayout results, cartBody; private Runnable searchJob;
    /**
     * `pageLimit` is how many matches are drawn. `submitting` stays true from the start of a
     * quotation request until its result is handled, which disables a second submit.
     */
    private Button categoryButton; private int pageLimit = PAGE_SIZE; private boolean submitting;

    CatalogScreens(MainActivity activity) {
        this.activity = activity;
        preferences = activity.getSharedPreferences("selsalix-inquiry-cart", Context.MODE_PRIVATE);
    }

    /**
     * Switching contact resets the search, filter and paging, then loads that contact's cart and
     * fields. A null contact leaves an empty cart and a null `cartKey`, so later cart writes are
     * skipped.
     */
    void setContact(String contact) {
        this.contact = contact;
        query = "";
        categoryFilter = "";
        pageLimit = PAGE_SIZE;
        // The key holds the SHA-256 hex of the contact rather than the contact text. The same
        // contact always maps back to the same stored cart.
        cartKey = contact == null ? null : "cart-v1-" + digest(this.contact);
        fitment = cartKey == null ? "" : preferences.getString(cartKey + "-fitment", "");
        notes = cartKey == null ? "" : preferences.getString(cartKey + "-notes", "");
        // The cart is cleared before loading, so lines from the previous contact never carry over
        // to the new one.
        cart.clear();
        if (cartKey != null) cart.putAll(readCart(cartKey));
    }

    /**
     * Reads a cart array from preferences. Malformed JSON yields an empty map. Lines whose product
     * fails `restore`, or whose quantity is outside 1 to `MAX_QUANTITY`, are dropped, and a
     * repeated key keeps the later line.
     */
    private Map<String, CartLine> readCart(String key) {
        Map<String, CartLine> restored = new LinkedHashMap<>();
        try {
            JSONArray array = new JSONArray(preferences.getString(key, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject value = array.optJSONObject(i);
                if (value == null) continue;
                Product product = Product.restore(value);
                int quantity = value.optInt("quantity", 0);
                if (product != null && quantity > 0 && quantity <= MAX_QUANTITY)
                    restored.put(product.key, new CartLine(product, quantity));
            }
        } catch (JSONException ignored) {
        }
        return restored;
    }

    /**
     * The `-imported` flag has no contact suffix, so the contactless cart is merged into the first
     * contact's cart only, and never again. For a product in both carts the larger quantity wins:
     * current 3 and stored 5 give 5.
     */
    void importLegacyCart() {
        if (cartKey == null || preferences.getBoolean(LEGACY_GUEST_CART + "-imported", false)) return;
        Map<String, CartLine> legacy = readCart(LEGACY_GUEST_CART);
        if (legacy.isEmpty()) return;
        for (CartLine line : legacy.values()) {
            CartLine existing = cart.putIfAbsent(line.product.key, line);
            if (existing != null) existing.quantity = Math.max(existing.quantity, line.quantity);
        }
        // Stored fitment and notes fill only fields that are still empty, so the contact's own
        // text is not overwritten.
        if (fitment.isEmpty()) fitment = preferences.getString(LEGACY_GUEST_CART + "-fitment", "");
        if (notes.isEmpty()) notes = preferences.getString(LEGACY_GUEST_CART + "-notes", "");
        try {
            SharedPreferences.Editor editor = preferences.edit()
                .putString(cartKey, cartSnapshot())
                .putString(cartKey + "-fitment", fitment)
                .putString(cartKey + "-notes", notes)
                .putBoolean(LEGACY_GUEST_CART + "-imported", true);
            // A pending submission record that begins with this contact's hash and ":" is moved
            // across with that prefix removed. This happens only when the contact has no record of
            // its own, so a resend can reuse the request id.
            String legacyPending = preferences.getString(LEGACY_GUEST_CART + "-last-submission", "");
            String currentPending = digest(contact) + ":";
            if (!preferences.contains(cartKey + "-last-submission")
                && legacyPending.startsWith(currentPending)) {
                editor.putString(cartKey + "-last-submission",
                    legacyPending.substring(currentPending.length()));
            }
            // All writes, including the `-imported` flag, go out in one `apply`. Either all of the
            // merge is recorded or none of it is.
            editor.apply();
        } catch (JSONException ignored) {
            toast("The cart could not be saved to this device.");
        }
    }

    /**
     * Counts distinct lines, not the sum of quantities.
     */
    int cartCount() { return cart.size(); }

    /**
     * A null feed is ignored, and the previous feed stays in use.
     */
    void updateBundledFeed(JSONObject value) {
        if (value == null) return;
        feed = value;
        rebuildProducts();
    }

    /**
     * A null array is ignored, and the previous remote list stays in use.
     */
    void updateRemoteCatalogue(JSONArray value) {
        if (value == null) return;
        remote = value;
        rebuildProducts();
    }

    /**
     * Rebuilds `products` and `backendIds` from scratch in stages. Two passes over the bundled
     * feed first count the first codes and then create products. Next, each code is mapped to its
     * owner. Last, the remote entries are merged in, replacing bundled products they match or
     * adding new ones.
     */
    private void rebuildProducts() {
        products.clear();
        backendIds.clear();
        Map<String, Integer> codeCounts = new LinkedHashMap<>();
        Map<String, String> photoKeys = new LinkedHashMap<>();
        JSONArray catalogue = feed == null ? null : feed.optJSONArray("products");
        JSONArray familyArray = feed == null ? null : feed.optJSONArray("families");
        // Bundled products are built only when the feed has both a products array and a families
        // array. Otherwise only remote entries appear.
        if (catalogue != null && familyArray != null) {
            for (int i = 0; i < catalogue.length(); i++) {
                JSONObject source = catalogue.optJSONObject(i);
                if (source == null) continue;
                List<String> sourceCodes = strings(source.optJSONArray("codes"));
                if (!sourceCodes.isEmpty()) {
                    String code = normalized(sourceCodes.get(0));
                    // Counts how many bundled products share each normalized first code. The
                    // second pass uses the count to decide whether a bare code can serve as a key.
                    codeCounts.put(code, codeCounts.getOrDefault(code, 0) + 1);
                }
            }
            for (int i = 0; i < catalogue.length(); i++) {
                JSONObject source = catalogue.optJSONObject(i);
                if (source == null) continue;
                List<String> codes = strings(source.optJSONArray("codes"));
                if (codes.isEmpty()) continue;
                String firstCode = normalized(codes.get(0));
                String photo = clean(source, "photo");
                // Example: two sources with first code "ab-1" get keys "catalogue/AB1/x.jpg", or
                // "catalogue/AB1/3/7" for one with no photo on page 3, item 7. A unique code keeps
                // "catalogue/AB1".
                String key = "catalogue/" + firstCode;
                // Shared first codes get a key made unique by photo or page position.
                if (codeCounts.getOrDefault(firstCode, 0) > 1)
                    key += "/" + (photo.isEmpty() ? source.optInt("page") + "/" + source.optInt("item") : photo);
                // A key that still collides keeps the first product and skips later ones.
                if (products.containsKey(key)) continue;
                // The family index selects a name from the families array. A missing or
                // out-of-range index falls back to "Seating part".
                String category = familyArray.optString(source.optInt("family", -1), "Seating part");
                String description = clean(source, "description");
                // With no description, the category becomes the name. The brand is stored in the
                // compatibility field.
                Product product = new Product(key, description.isEmpty() ? category : description,
                    category, description, clean(source, "brand"), codes, photo);
                products.put(key, product);
                // When several products share a photo, the last one with that photo wins.
                if (!photo.isEmpty()) photoKeys.put(photo, key);
            }
        }

        // Maps each normalized code to the first product that carries it. Codes carried by more
        // than one product go into `ambiguousCodes` and are never used for matching.
        Map<String, String> codeOwners = new LinkedHashMap<>();
        Set<String> ambiguousCodes = new LinkedHashSet<>();
        for (Product product : products.values()) {
            for (String sourceCode : product.codes) {
                String code = normalized(sourceCode);
                String previous = codeOwners.putIfAbsent(code, product.key);
                if (previous != null && !previous.equals(product.key)) ambiguousCodes.add(code);
            }
        }
        // Live entries replace the bundled product they match, otherwise they are added as new ones.
        for (int i = 0; i < remote.length(); i++) {
            JSONObject source = remote.optJSONObject(i);
            if (source == null) continue;
            String id = clean(source, "id"), oem = clean(source, "oemNumber");
            String name = clean(source, "productName");
            // Remote entries without an id, an OEM number or a product name are skipped.
            if (id.isEmpty() || oem.isEmpty() || name.isEmpty()) continue;
            String oemKey = normalized(oem);
            String image = clean(source, "imageURL");
            String imageName = image.startsWith(SITE_ASSETS)
                ? image.substring(SITE_ASSETS.length()) : "";
            // Match order: first, for ids starting "site-", the bundled product with the same
            // photo name; then the product whose first code equals the OEM number and is unique;
            // then the product that alone carries that code. A later remote entry that matches the
            // same key merges into the product the earlier one left.
            String existingKey = id.startsWith("site-") ? photoKeys.get(imageName) : null;
            if (existingKey == null && codeCounts.getOrDefault(oemKey, 0) == 1)
                existingKey = "catalogue/" + oemKey;
            if (existingKey == null && !ambiguousCodes.contains(oemKey)) existingKey = codeOwners.get(oemKey);
            Product existing = existingKey == null ? null : products.get(existingKey);
            // Unmatched entries get a "live/" key. Two entries with the same id share that key,
            // and the later one wins.
            String key = existing == null ? "live/" + id : existing.key;
            Set<String> codes = new LinkedHashSet<>();
            // Codes are merged in order with duplicates removed, bundled codes first. The OEM
            // number is added only if no code already normalizes to it.
            if (existing != null) codes.addAll(existing.codes);
            codes.addAll(strings(source.optJSONArray("codes")));
            if (codes.stream().noneMatch(code -> normalized(code).equals(oemKey))) codes.add(oem);
            String category = clean(source, "category");
            String compatibility = TextUtils.join(", ", strings(source.optJSONArray("compatibility")));
            String description = clean(source, "description");
            // Empty remote fields inherit the matched product's values.
            if (category.isEmpty() && existing != null) category = existing.category;
            if (compatibility.isEmpty() && existing != null) compatibility = existing.compatibility;
            if (description.isEmpty() && existing != null) description = existing.description;
            // The bundled asset name is kept when the remote image is empty or names the same
            // file. For example, a remote image of prefix plus "a.jpg" with an existing photo of
            // "a.jpg" stays "a.jpg" and loads from assets.
            if (existing != null && (image.isEmpty() || existing.photo.equals(imageName)))
                image = existing.photo;
            products.put(key, new Product(key, name, category, description,
                compatibility, new ArrayList<>(codes), image));
            backendIds.put(key, id);
        }
        // Only screens still in a window are redrawn, so a rebuild while another screen is showing
        // touches no views.
        if (results != null && results.isAttachedToWindow()) renderResults();
        if (cartBody != null && cartBody.isAttachedToWindow()) renderCart();
    }

    /**
     * Clearing `cartBody` stops later cart saves from redrawing the cart screen. `results` is set
     * before the first render, because `renderResults` does nothing without it.
     */
    void showCatalog(LinearLayout body) {
        cartBody = null;
        heading(body, "OEM catalogue", "Search by OEM number, Selsalix code, vehicle or part type.");
        EditText search = new EditText(activity);
        search.setSingleLine(true);
        search.setTextColor(MainActivity.WHITE);
        search.setTextSize(16);
        search.setHintTextColor(MainActivity.MUTED);
        search.setHint(activity.tr("e.g. 929527-42 or MAN"));
        search.setText(query);
        search.setSelectAllOnFocus(false);
        search.setInputType(InputType.TYPE_CLASS_TEXT);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.setContentDescription("Search the OEM catalogue");
        search.setPadding(activity.dp(14), activity.dp(4), activity.dp(14), activity.dp(4));
        search.setBackground(activity.surface(FIELD, 10));
        body.addView(search, new LinearLayout.LayoutParams(MATCH_PARENT, activity.dp(50)));

        // A filter whose category disappeared in a rebuild would match nothing, so it is reset to
        // all categories.
        if (!categoryFilter.isEmpty() && !categories().contains(categoryFilter)) categoryFilter = "";
        categoryButton = action(categoryLabel(), false, this::chooseCategory);
        LinearLayout.LayoutParams filterParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        filterParams.topMargin = activity.dp(8);
        body.addView(categoryButton, filterParams);

        activity.space(body, 15);
        body.addView(results = activity.column());
        renderResults();
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
                query = value.toString();
                pageLimit = PAGE_SIZE;
                // Each keystroke cancels the pending render and schedules a new one 170 ms later,
                // so only the last keystroke in a burst filters the list.
                if (searchJob != null) handler.removeCallbacks(searchJob);
                // Debounce typing before filtering the list.
                searchJob = () -> { if (search.isAttachedToWindow()) renderResults(); };
                handler.postDelayed(searchJob, 170);
            }
            @Override public void afterTextChanged(Editable value) {}
        });
        // Pressing the keyboard search key cancels any pending render, filters at once, and hides
        // the keyboard.
        search.setOnEditorActionListener((TextView v, int action, KeyEvent event) -> {
            if (action != EditorInfo.IME_ACTION_SEARCH) return false;
            if (searchJob != null) handler.removeCallbacks(searchJob);
            renderResults();
            InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
            if (imm != null) imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
            search.clearFocus();
            return true;
        });
    }

    /**
     * Distinct non-empty categories, in the order they first appear in `products`.
     */
    private List<String> categories() {
        Set<String> values = new LinkedHashSet<>();
        for (Product product : products.values()) if (!product.category.isEmpty()) values.add(product.category);
        return new ArrayList<>(values);
    }

    private String categoryLabel() {
        return categoryFilter.isEmpty() ? "All part categories" : categoryFilter;
    }

    /**
     * Choice 0 stands for all categories, and choice n for `values.get(n - 1)`. With no filter,
     * `indexOf` returns -1, so choice 0 starts checked. Choosing a category resets paging and
     * refilters.
     */
    private void chooseCategory() {
        List<String> values = categories();
        List<String> labels = new ArrayList<>();
        labels.add(activity.tr("All part categories"));
        for (String value : values) labels.add(activity.tr(value));
        new AlertDialog.Builder(activity)
            .setTitle(activity.tr("Filter by part category"))
            .setSingleChoiceItems(labels.toArray(new String[0]),
                values.indexOf(categoryFilter) + 1, (dialog, which) -> {
                    categoryFilter = which == 0 ? "" : values.get(which - 1);
                    categoryButton.setText(activity.tr(categoryLabel()));
                    pageLimit = PAGE_SIZE;
                    renderResults();
                    dialog.dismiss();
                })
            .setNegativeButton(activity.tr("Cancel"), null)
            .show();
    }

    /**
     * Splits the query on whitespace and normalizes each term. A product matches when every term
     * is a substring of its search text. An empty query has no terms, so every product in the
     * category matches. For example, "man 929527" needs both "MAN" and "929527".
     */
    private void renderResults() {
        if (results == null) return;
        results.removeAllViews();
        List<Product> matches = new ArrayList<>();
        List<String> terms = new ArrayList<>();
        for (String term : query.split("\\s+")) {
            String normalized = normalized(term);
            if (!normalized.isEmpty()) terms.add(normalized);
        }
        for (Product product : products.values()) {
            if (!categoryFilter.isEmpty() && !categoryFilter.equals(product.category)) continue;
            if (terms.stream().allMatch(product.searchText::contains)) matches.add(product);
        }
        // An empty catalogue is reported before "no matches", so a missing feed is not shown as a
        // failed search.
        if (products.isEmpty()) {
            results.addView(label("The catalogue is currently unavailable.", 15, MainActivity.MUTED, false));
            return;
        }
        if (matches.isEmpty()) {
            results.addView(label("No matching parts. Try a different reference or vehicle model.", 15, MainActivity.MUTED, false));
            return;
        }
        // The count label shows all matches while only `pageLimit` rows are drawn. With 30
        // matches, 24 rows show, and "Show more" raises the limit to 48, which shows all 30.
        int visible = Math.min(pageLimit, matches.size());
        results.addView(label(matches.size() + (matches.size() == 1 ? " part" : " parts"), 14, MainActivity.MUTED, false));
        for (int i = 0; i < visible; i++) addCatalogueRow(results, matches.get(i));
        if (visible < matches.size())
            addButton(results, "Show more parts", false, () -> {
                pageLimit += PAGE_SIZE;
                renderResults();
            });
    }

    /**
     * One result card: a tappable header that opens the details, plus view and add buttons.
     */
    private void addCatalogueRow(LinearLayout body, Product product) {
        LinearLayout row = panel(body);
        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        // Thumbnails are decoded at most about 160 px on the longest side and only from bundled
        // assets. Remote photos get no thumbnail here, and `picture` does not start a download for
        // them.
        ImageView image = picture(product.photo, 160, false);
        if (!product.photo.isEmpty() && !isRemotePhoto(product.photo)) {
            LinearLayout.LayoutParams photoParams = new LinearLayout.LayoutParams(activity.dp(60), activity.dp(60));
            photoParams.rightMargin = activity.dp(13);
            header.addView(image, photoParams);
        }
        LinearLayout text = activity.column();
        text.addView(label(product.name, 17, MainActivity.WHITE, true));
        TextView codes = label(product.codesText(), 13, MainActivity.GOLD, false);
        codes.setMaxLines(2); codes.setEllipsize(TextUtils.TruncateAt.END); text.addView(codes);
        if (!product.compatibility.isEmpty()) {
            TextView fitment = label(product.compatibility, 13, MainActivity.MUTED, false);
            fitment.setMaxLines(2); fitment.setEllipsize(TextUtils.TruncateAt.END); text.addView(fitment);
        }
        header.addView(text, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        header.setMinimumHeight(activity.dp(64));
        header.setOnClickListener(ignored -> showProduct(product));
        header.setFocusable(true);
        row.addView(header);
        LinearLayout buttons = new LinearLayout(activity);
        buttons.addView(action("View details", false, () -> showProduct(product)), weighted(false));
        buttons.addView(action("Add to cart", true, () -> addToCart(product)), weighted(true));
        activity.space(row, 9);
        row.addView(buttons);
    }

    /**
     * The detail dialog decodes the photo at up to about 900 px. Remote photos download in the
     * background and appear when ready.
     */
    private void showProduct(Product product) {
        LinearLayout body = activity.column();
        body.setPadding(activity.dp(20), 0, activity.dp(20), activity.dp(14));
        if (!product.photo.isEmpty()) {
            body.addView(picture(product.photo, 900, true), new LinearLayout.LayoutParams(MATCH_PARENT, activity.dp(180)));
            activity.space(body, 14);
        }
        body.addView(label(product.codesText(), 16, MainActivity.GOLD, true));
        if (!product.description.isEmpty()) { activity.space(body, 8); body.addView(label(product.description, 15, MainActivity.WHITE, false)); }
        if (!product.compatibility.isEmpty()) { activity.space(body, 8); body.addView(label(product.compatibility, 15, MainActivity.MUTED, false)); }
        activity.space(body, 8);
        body.addView(label("Confirm fitment with Selsalix before ordering.", 14, MainActivity.MUTED, false));
        addButton(body, "Add to cart", true, () -> addToCart(product));
        addButton(body, "Open website catalogue", false, () -> activity.openDestination(CATALOGUE));
        ScrollView scroll = new ScrollView(activity); scroll.addView(body);
        new AlertDialog.Builder(activity).setTitle(product.name).setView(scroll)
            .setPositiveButton(activity.tr("Close"), null).show();
    }

    /**
     * Ignored without a contact. A new product starts at quantity 1 and each repeat adds one. At
     * `MAX_QUANTITY` a message is shown and nothing is saved.
     */
    private void addToCart(Product product) {
        if (cartKey == null) return;
        CartLine line = cart.get(product.key);
        if (line == null) cart.put(product.key, new CartLine(product, 1));
        else if (line.quantity < MAX_QUANTITY) line.quantity++;
        else {
            toast("The maximum quantity for this part is " + MAX_QUANTITY + ".");
            return;
        }
        saveCart();
        toast("Added to your cart.");
    }

    /**
     * Clearing `results` stops catalogue rebuilds from rendering into the catalogue list while the
     * cart is showing.
     */
    void showCart(LinearLayout body) {
        results = null; cartBody = body; renderCart();
    }

    void refreshCartSession() {
        if (cartBody != null && cartBody.isAttachedToWindow()) renderCart();
    }

    /**
     * Rebuilds every cart view from the current state. `saveCart` calls it after each change, so
     * rows, button states and the submit option stay in step with the data.
     */
    private void renderCart() {
        if (cartBody == null) return;
        cartBody.removeAllViews();
        heading(cartBody, "Cart", "Choose quantities and send Selsalix an inquiry for pricing and fitment.");
        if (cart.isEmpty()) {
            cartBody.addView(label("Your cart is empty. Add parts from the OEM catalogue.", 16, MainActivity.MUTED, false));
            return;
        }
        for (CartLine line : cart.values()) addCartRow(line);
        activity.space(cartBody, 15);
        cartBody.addView(label("Contact for this inquiry", 15, MainActivity.WHITE, true));
        cartBody.addView(label(contact, 14, MainActivity.MUTED, false));
        activity.space(cartBody, 16);
        cartBody.addView(label("Fitment details (optional)", 15, MainActivity.WHITE, true));
        addCartField("Vehicle model or seat label", fitment, MAX_FITMENT_LENGTH, false);
        addCartField("Extra OEM number or notes", notes, MAX_NOTES_LENGTH, true);
        activity.space(cartBody, 6);
        // The online submit button needs a buildable payload and a session token from the
        // activity. While a request runs it stays visible but disabled, with a changed label.
        boolean canSubmitQuotation = quotationPayload() != null
            && activity.customerSessionToken() != null;
        if (canSubmitQuotation || submitting) {
            LinearLayout.LayoutParams submitParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            submitParams.topMargin = activity.dp(9);
            Button submitButton = action(submitting ? "Submitting request\u2026" : "Submit quotation request", true,
                () -> reviewInquiry("Submit request", this::submitQuotation));
            submitButton.setEnabled(!submitting);
            cartBody.addView(submitButton, submitParams);
        }
        // The chat button becomes the primary button when online submission is not available.
        addButton(cartBody, "Open inquiry in WhatsApp", !canSubmitQuotation,
            () -> reviewInquiry("Open WhatsApp", () -> openInquiry(true)));
        addButton(cartBody, "Open inquiry in email", false, () -> reviewInquiry("Open email", () -> openInquiry(false)));
        addButton(cartBody, "Copy inquiry text", false, () -> {
            if (copyInquiry(inquiry())) toast("Inquiry copied.");
        });
    }

    /**
     * The `multiline` flag chooses which field the text goes to: notes when true, fitment when
     * false. Each change is saved at once without a redraw, so the field keeps focus while typing.
     */
    private void addCartField(String hint, String value, int maxLength, boolean multiline) {
        EditText field = new EditText(activity);
        field.setTextColor(MainActivity.WHITE);
        field.setHintTextColor(MainActivity.MUTED);
        field.setTextSize(15);
        field.setHint(activity.tr(hint));
        field.setContentDescription(hint);
        field.setInputType(InputType.TYPE_CLASS_TEXT
            | (multiline ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0));
        field.setSingleLine(!multiline);
        field.setMaxLines(multiline ? 4 : 1);
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        field.setText(value);
        field.setPadding(activity.dp(12), activity.dp(10), activity.dp(12), activity.dp(10));
        field.setMinHeight(activity.dp(48));
        field.setBackground(activity.surface(FIELD, 10));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.topMargin = activity.dp(8);
        cartBody.addView(field, params);
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (multiline) notes = s.toString();
                else fitment = s.toString();
                saveInquiryDetails();
            }
            @Override public void afterTextChanged(Editable s) {}
        });
    }

    /**
     * Empty values are removed rather than stored, so an unused field leaves no key behind.
     */
    private void saveInquiryDetails() {
        if (cartKey == null) return;
        SharedPreferences.Editor editor = preferences.edit();
        if (fitment.isEmpty()) editor.remove(cartKey + "-fitment");
        else editor.putString(cartKey + "-fitment", fitment);
        if (notes.isEmpty()) editor.remove(cartKey + "-notes");
        else editor.putString(cartKey + "-notes", notes);
        editor.apply();
    }

    private void addCartRow(CartLine line) {
        // Shows the current catalogue version of the product, if it exists, rather than the stored
        // snapshot.
        Product product = products.getOrDefault(line.product.key, line.product);
        LinearLayout row = panel(cartBody);
        row.addView(label(product.name, 17, MainActivity.WHITE, true));
        row.addView(label(product.codesText(), 13, MainActivity.GOLD, false));
        if (!product.compatibility.isEmpty()) row.addView(label(product.compatibility, 13, MainActivity.MUTED, false));
        activity.space(row, 10);
        LinearLayout controls = new LinearLayout(activity);
        controls.setGravity(Gravity.CENTER_VERTICAL);
        Button minus = action("\u2212", false, () -> setQuantity(line, line.quantity - 1));
        // The minus button is disabled at quantity 1. A line is removed only through "Remove",
        // never by counting down to zero.
        minus.setEnabled(line.quantity > 1);
        minus.setContentDescription("Decrease quantity of " + product.codes.get(0));
        controls.addView(minus, new LinearLayout.LayoutParams(activity.dp(46), activity.dp(48)));
        Button count = action(Integer.toString(line.quantity), false, () -> editQuantity(line));
        count.setContentDescription("Quantity " + line.quantity
            + ". Edit quantity of " + product.codes.get(0));
        LinearLayout.LayoutParams countParams = new LinearLayout.LayoutParams(activity.dp(83), activity.dp(48));
        countParams.leftMargin = activity.dp(4); countParams.rightMargin = activity.dp(4);
        controls.addView(count, countParams);
        Button plus = action("+", false, () -> setQuantity(line, line.quantity + 1));
        plus.setEnabled(line.quantity < MAX_QUANTITY);
        plus.setContentDescription("Increase quantity of " + product.codes.get(0));
        controls.addView(plus, new LinearLayout.LayoutParams(activity.dp(46), activity.dp(48)));
        controls.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
        // The line is removed by its key. `saveCart` then stores the change and redraws the rows.
        Button remove = action("Remove", false, () -> { cart.remove(line.product.key); saveCart(); });
        remove.setContentDescription("Remove " + product.codes.get(0) + " from cart");
        controls.addView(remove, new LinearLayout.LayoutParams(WRAP_CONTENT, activity.dp(48)));
        row.addView(controls);
    }

    /**
     * Dialog for typing an exact quantity. Only a valid value is saved, and invalid input shows an
     * error on the field.
     */
    private void editQuantity(CartLine line) {
        LinearLayout content = activity.column();
        content.setPadding(activity.dp(21), 0, activity.dp(21), 0);
        EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setSelectAllOnFocus(true);
        input.setSingleLine();
        input.setText(Integer.toString(line.quantity));
        input.setContentDescription("Quantity");
        content.addView(input, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        AlertDialog dialog = new AlertDialog.Builder(activity)
            .setTitle(activity.tr("Set quantity")).setView(content)
            .setPositiveButton(activity.tr("Save"), null)
            .setNegativeButton(activity.tr("Cancel"), null)
            .create();
        // The positive button is rebound so invalid input keeps the dialog open.
        dialog.setOnShowListener(ignored -> dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            .setOnClickListener(button -> {
                // Text that is not a number, or too large for `int`, stays 0 and fails the range
                // check. For example, "abc", "0" and "1000000" all show the error.
                int value = 0;
                try { value = Integer.parseInt(input.getText().toString()); }
                catch (NumberFormatException invalid) {}
                if (value < 1 || value > MAX_QUANTITY) {
                    input.setError("Enter between 1 and " + MAX_QUANTITY + ".");
                    return;
                }
                setQuantity(line, value);
                dialog.dismiss();
            }));
        dialog.show();
    }

    /**
     * Out-of-range or unchanged values are ignored and nothing is saved.
     */
    private void setQuantity(CartLine line, int value) {
        if (value < 1 || value > MAX_QUANTITY || line.quantity == value) return;
        line.quantity = value;
        saveCart();
    }

    /**
     * Returns null, and so disables online submission, when the cart is empty, has more than
     * `MAX_ONLINE_ITEMS` lines, the API is not configured, a line has no remote id, two lines
     * share an id, or a quantity exceeds `MAX_ONLINE_QUANTITY`.
     */
    private JSONObject quotationPayload() {
        if (cart.isEmpty() || cart.size() > MAX_ONLINE_ITEMS || !activity.api.isConfigured())
            return null;
        JSONArray items = new JSONArray();
        Set<String> seen = new LinkedHashSet<>();
        try {
            for (CartLine line : cart.values()) {
                String productId = backendIds.get(line.product.key);
                if (productId == null || !seen.add(productId)
                    || line.quantity > MAX_ONLINE_QUANTITY) return null;
                items.put(new JSONObject()
                    .put("id", productId)
                    .put("quantity", line.quantity));
            }
            return new JSONObject().put("items", items).put("note", inquiryDetails());
        } catch (JSONException ignored) {
            return null;
        }
    }

    /**
     * Shows the full inquiry text first. `send` runs only on the positive button, and Cancel does
     * nothing.
     */
    private void reviewInquiry(String action, Runnable send) {
        ScrollView scrollView = new ScrollView(activity);
        TextView summary = label(inquiry(), 15, MainActivity.WHITE, false);
        summary.setPadding(activity.dp(22), activity.dp(9), activity.dp(22), activity.dp(15));
        scrollView.addView(summary);
        new AlertDialog.Builder(activity)
            .setTitle(activity.tr("Review your inquiry"))
            .setView(scrollView)
            .setNegativeButton(activity.tr("Cancel"), null)
            .setPositiveButton(activity.tr(action), (ignored, which) -> send.run())
            .show();
    }

    /**
     * Rebuilds the payload and checks every precondition again, since the cart or session may have
     * changed after the review dialog opened. Does nothing while another request is running.
     */
    private void submitQuotation() {
        JSONObject payload = quotationPayload();
        String token = activity.customerSessionToken();
        if (submitting || payload == null || token == null || cartKey == null) return;
        String payloadHash = digest(payload.toString());
        String submissionKey = cartKey + "-last-submission";
        String prior = preferences.getString(submissionKey, "");
        String hashPrefix = payloadHash + ":";
        // Resending the same payload reuses its request id so the server can deduplicate it.
        final String requestId = prior.startsWith(hashPrefix)
            ? prior.substring(hashPrefix.length()) : UUID.randomUUID().toString();
        // The hash and request id are stored before the network call, so a retry after a failure
        // or restart with the same payload sends the same id.
        preferences.edit().putString(submissionKey, hashPrefix + requestId).apply();
        submitting = true;
        // Captures the cart owner, so completion can tell whether the contact changed while the
        // request was running.
        String ownerKey = cartKey;
        // Redraws the cart so the submit button shows as disabled and busy.
        refreshCartSession();
        // The network call runs on the activity's worker, and the result goes back to the main
        // thread through `handler`.
        activity.worker.execute(() -> {
            String receiptId = null;
            String error = null;
            try {
                JSONObject response = activity.api.submitInquiry(payload, token, requestId);
                // Only a "received" status with a non-empty id counts as success. Anything else,
                // including an API exception, becomes an error message.
                if ("received".equals(response.optString("status"))) receiptId = clean(response, "id");
                if (receiptId == null || receiptId.isEmpty())
                    error = "Selsalix could not confirm receipt. Your cart was saved.";
            } catch (ApiClient.ApiException exception) {
                error = exception.getMessage();
            }
            final String finalReceiptId = receiptId;
            final String finalError = error;
            handler.post(() -> completeSubmission(ownerKey, payloadHash, submissionKey,
                finalReceiptId, finalError));
        });
    }

    /**
     * Resets `submitting` before any early return, so the button can come back. After a failure,
     * or when the contact changed, the pending record stays, so a later resend of the same payload
     * reuses its request id.
     */
    private void completeSubmission(String ownerKey, String payloadHash,
                                    String submissionKey, String receiptId, String error) {
        submitting = false;
        if (activity.isFinishing() || activity.isDestroyed()) return;
        if (!ownerKey.equals(cartKey)) { refreshCartSession(); return; }
        if (error != null) {
            refreshCartSession();
            new AlertDialog.Builder(activity)
                .setTitle(activity.tr("Quotation request could not be confirmed"))
                .setMessage(activity.tr(error))
                .setPositiveButton(activity.tr("OK"), null)
                .show();
            return;
        }
        // The cart is cleared only if it still hashes to the submitted payload. If quantities or
        // notes changed during the request, the cart is kept and only redrawn.
        JSONObject current = quotationPayload();
        if (current != null && payloadHash.equals(digest(current.toString()))) {
            cart.clear();
            fitment = "";
            notes = "";
            saveInquiryDetails();
            saveCart();
        } else refreshCartSession();
        // Dropping the pending record gives the next submission a fresh request id.
        preferences.edit().remove(submissionKey).apply();
        new AlertDialog.Builder(activity)
            .setTitle(activity.tr("Quotation request received"))
            .setMessage(activity.tr("Reference") + " " + receiptId)
            .setPositiveButton(activity.tr("OK"), null)
            .show();
    }

    /**
     * An empty cart removes its key instead of storing "[]". Every save redraws an attached cart
     * screen and tells the activity.
     */
    private void saveCart() {
        if (cartKey == null) return;
        if (cart.isEmpty()) preferences.edit().remove(cartKey).apply();
        else {
            try { preferences.edit().putString(cartKey, cartSnapshot()).apply(); }
            catch (JSONException ignored) { toast("The cart could not be saved to this device."); }
        }
        if (cartBody != null && cartBody.isAttachedToWindow()) renderCart();
        activity.onCartChanged();
    }

    /**
     * Stores the current catalogue version of each product with its quantity, so stored snapshots
     * pick up catalogue changes whenever the cart is saved.
     */
    private String cartSnapshot() throws JSONException {
        JSONArray array = new JSONArray();
        for (CartLine line : cart.values()) {
            Product product = products.getOrDefault(line.product.key, line.product);
            array.put(product.snapshot().put("quantity", line.quantity));
        }
        return array.toString();
    }

    /**
     * Plain-text inquiry: a greeting, one bullet per line with codes and quantity, the optional
     * details, and the contact.
     */
    private String inquiry() {
        StringBuilder message = new StringBuilder("Hello Selsalix, please confirm fitment, availability and pricing for these parts.\n\n");
        for (CartLine line : cart.values()) {
            Product product = products.getOrDefault(line.product.key, line.product);
            message.append("\u2022 ").append(product.name).append(" (")
                .append(product.codesText()).append(") \u00d7 ").append(line.quantity).append('\n');
        }
        String details = inquiryDetails();
        if (!details.isEmpty()) message.append('\n').append(details).append('\n');
        if (contact != null) message.append("\nContact: ").append(contact).append('\n');
        return message.toString();
    }

    /**
     * Trims both fields and labels them. Either line is left out when empty. Fitment "TGX" with no
     * notes gives "Vehicle model or seat label: TGX", and both empty give "".
     */
    private String inquiryDetails() {
        String vehicle = fitment.trim(), extra = notes.trim();
        if (vehicle.isEmpty()) return extra.isEmpty() ? "" : "Extra OEM number or notes: " + extra;
        String details = "Vehicle model or seat label: " + vehicle;
        if (!extra.isEmpty()) details += "\nExtra OEM number or notes: " + extra;
        return details;
    }

    /**
     * Builds a chat or email link with the encoded message. The length check counts the encoded
     * form, where each non-ASCII character grows; a bullet becomes the 9 characters "%E2%80%A2".
     */
    private void openInquiry(boolean whatsApp) {
        String message = inquiry();
        String destination = whatsApp ? WHATSAPP
            : EMAIL + "?subject=" + Uri.encode("Selsalix Global parts inquiry");
        String url = destination + (whatsApp ? "?text=" : "&body=") + Uri.encode(message);
        if (url.length() <= MAX_MESSAGE_URI) {
            activity.openDestination(url);
            return;
        }
        // Too long for a link: copy the text and open the bare destination instead.
        if (copyInquiry(message)) {
            toast("Inquiry copied. Paste it into your message.");
            activity.openDestination(destination);
        }
    }

    /**
     * Copies the text with the description extra `EXTRA_IS_SENSITIVE` set, which asks the system
     * not to preview it. Returns false only when no clipboard service exists.
     */
    private boolean copyInquiry(String message) {
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        if (clipboard == null) {
            toast("Clipboard unavailable.");
            return false;
        }
        ClipData clip = ClipData.newPlainText("Selsalix parts inquiry", message);
        PersistableBundle extras = new PersistableBundle();
        extras.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
        clip.getDescription().setExtras(extras);
        clipboard.setPrimaryClip(clip);
        return true;
    }

    /**
     * Returns a view at once. A cached bitmap is set directly. Remote photos load in the
     * background only for the detail view. Bundled assets are decoded synchronously in two passes,
     * and any read error leaves the view blank.
     */
    private ImageView picture(String name, int maxDimension, boolean detail) {
        ImageView image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setBackground(activity.surface(0xFF29251F, 8));
        if (detail) image.setContentDescription("Product photograph");
        else image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        if (name.isEmpty()) return image;
        // The size is part of the key, so the thumbnail and the detail version of one photo are
        // cached separately.
        String cacheKey = name + "|" + maxDimension;
        Bitmap cached = BITMAPS.get(cacheKey);
        if (cached != null) {
            image.setImageBitmap(cached);
            return image;
        }
        if (isRemotePhoto(name)) {
            if (!detail) return image;
            PHOTOS.execute(() -> {
                Bitmap bitmap = downloadPhoto(name, maxDimension);
                if (bitmap == null) return;
                BITMAPS.put(cacheKey, bitmap);
                handler.post(() -> {
                    // The view may have left the window, or the activity may be gone, by the time
                    // the download ends. Either way the bitmap stays cached but is not shown.
                    if (!activity.isDestroyed() && image.isAttachedToWindow())
                        image.setImageBitmap(bitmap);
                });
            });
            return image;
        }
        try {
            // The first pass reads only the dimensions. They set the sample size for the real
            // decode, so large assets are never decoded at full size.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream input = activity.getAssets().open(name)) {
                BitmapFactory.decodeStream(input, null, bounds);
            }
            BitmapFactory.Options options = decodeOptions(bounds, maxDimension);
            if (options == null) return image;
            try (InputStream input = activity.getAssets().open(name)) {
                Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
                if (bitmap != null) {
                    BITMAPS.put(cacheKey, bitmap);
                    image.setImageBitmap(bitmap);
                }
            }
        } catch (IOException ignored) {
        }
        return image;
    }

    /**
     * Only https values with a host count as remote. Every other value is opened as an asset name.
     */
    private static boolean isRemotePhoto(String value) {
        Uri uri = Uri.parse(value);
        return "https".equalsIgnoreCase(uri.getScheme()) && !TextUtils.isEmpty(uri.getHost());
    }

    /**
     * Downloads with redirects off, short timeouts, and only a 200 response. A declared length
     * over the limit is refused. An unknown length reports -1, so the size is checked again while
     * reading. Any failure, including a URL that does not open an https connection, returns null,
     * and the connection is always closed.
     */
    private static Bitmap downloadPhoto(String value, int maxDimension) {
        HttpsURLConnection connection = null;
        try {
            connection = (HttpsURLConnection) new URL(value).openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(4_500);
            connection.setReadTimeout(5_500);
            connection.setRequestProperty("Accept", "image/*");
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK
                || connection.getContentLengthLong() > MAX_PHOTO_BYTES) return null;
            byte[] bytes;
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8_192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    if (output.size() + count > MAX_PHOTO_BYTES) return null;
                    output.write(buffer, 0, count);
                }
                bytes = output.toByteArray();
            }
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            BitmapFactory.Options options = decodeOptions(bounds, maxDimension);
            return options == null ? null
                : BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        } catch (IOException | IllegalArgumentException | ClassCastException ignored) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Returns null for missing dimensions or a side over 12000 px. Otherwise it doubles the sample
     * size until the longest side fits: 4000 px at a maximum of 900 goes 4000, 2000, 1000, then
     * 500, giving 8.
     */
    private static BitmapFactory.Options decodeOptions(BitmapFactory.Options bounds,
                                                       int maxDimension) {
        int longestSide = Math.max(bounds.outWidth, bounds.outHeight);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || longestSide > 12_000) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (longestSide / options.inSampleSize > maxDimension) options.inSampleSize *= 2;
        return options;
    }

    /**
     * Adds a padded card to `parent` and returns it so the caller can fill it.
     */
    private LinearLayout panel(LinearLayout parent) {
        LinearLayout panel = activity.column();
        panel.setPadding(activity.dp(14), activity.dp(13), activity.dp(14), activity.dp(13));
        panel.setBackground(activity.surface(MainActivity.CARD, 13));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.topMargin = activity.dp(11); parent.addView(panel, params); return panel;
    }

    private void heading(LinearLayout parent, String title, String subtitle) {
        TextView heading = label(title, 31, MainActivity.WHITE, true);
        // Heading semantics for accessibility exist only from API 28, so older versions get a
        // plain label.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) heading.setAccessibilityHeading(true);
        parent.addView(heading); activity.space(parent, 5);
        parent.addView(label(subtitle, 15, MainActivity.MUTED, false));
        activity.space(parent, 17);
    }

    private void addButton(LinearLayout parent, String text, boolean primary, Runnable action) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.topMargin = activity.dp(9); parent.addView(action(text, primary, action), params);
    }

    /**
     * The label is passed through `activity.tr`, so callers pass the untranslated text. `primary`
     * switches the text and background style, and the minimum height stays 48 dp.
     */
    private Button action(String text, boolean primary, Runnable action) {
        Button button = new Button(activity);
        button.setText(activity.tr(text)); button.setAllCaps(false); button.setTextSize(14);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setTextColor(primary ? MainActivity.BG : MainActivity.WHITE);
        button.setBackground(activity.touchSurface(primary ? MainActivity.GOLD : FIELD, 11, !primary));
        button.setMinHeight(activity.dp(48)); button.setMinimumHeight(activity.dp(48));
        button.setMinWidth(0); button.setMinimumWidth(0);
        button.setPadding(activity.dp(6), activity.dp(7), activity.dp(6), activity.dp(7));
        button.setOnClickListener(ignored -> action.run()); return button;
    }

    /**
     * Zero width with weight 1 gives the sibling buttons equal widths. The optional start margin
     * separates them.
     */
    private LinearLayout.LayoutParams weighted(boolean startMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        if (startMargin) params.setMarginStart(activity.dp(8)); return params;
    }

    private TextView label(String text, int size, int color, boolean strong) {
        TextView view = activity.label(text, size, color);
        if (strong) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    private void toast(String text) {
        Toast.makeText(activity, activity.tr(text), Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns 64 lowercase hex characters, two per byte: byte 0xA3 gives "a3". It is used for
     * contact-scoped preference keys and for payload hashes.
     */
    private static String digest(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(64);
            for (byte item : bytes) {
                builder.append(Character.forDigit((item & 0xff) >>> 4, 16));
                builder.append(Character.forDigit(item & 0x0f, 16));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is required by Android.", exception);
        }
    }

    /**
     * Category names paired with extra search words. The names are matched case-insensitively, and
     * unknown categories add nothing.
     */
    private static final String[][] FAMILY_SEARCH_TERMS = {
        {"Seat handles & cables", "cable handle switch"},
        {"Seat air valves", "air valve"},
        {"Seat leveling valves", "leveling levelling height valve"},
        {"Lumbar support valves", "lumbar valve"},
        {"Seat shock absorbers", "shock absorber damper"},
        {"Seat air springs", "air spring bellows"},
        {"Seat armrests", "armrest"},
        {"Seat body parts", "shell housing body cover"},
        {"Seat support bladders", "airbag air bag bladder"},
        {"Seat safety belts", "belt buckle"},
        {"Seat slide rails", "rail slider"},
        {"Seat motors", "motor"}
    };

    private static String websiteSearchTerms(String familyName) {
        for (String[] family : FAMILY_SEARCH_TERMS)
            if (family[0].equalsIgnoreCase(familyName)) return family[1];
        return "";
    }

    /**
     * NFKD splits accented letters into base plus mark, and the marks are then stripped with the
     * punctuation. For example, "Hélice-2" becomes "HELICE2". The root locale keeps case mapping
     * the same on every device.
     */
    private static String normalized(String value) {
        String decomposed = Normalizer.normalize(value, Normalizer.Form.NFKD).toUpperCase(Locale.ROOT);
        return PUNCTUATION.matcher(decomposed).replaceAll("");
    }

    /**
     * Missing keys and JSON null both give "". Non-string values come back as their string form,
     * trimmed.
     */
    private static String clean(JSONObject object, String key) {
        return object.isNull(key) ? "" : object.optString(key, "").trim();
    }

    /**
     * Keeps only string elements, trimmed, with empty ones dropped. Numbers in the array are
     * skipped, and a null array gives an empty list.
     */
    private static List<String> strings(JSONArray array) {
        List<String> values = new ArrayList<>();
        if (array == null) return values;
        for (int i = 0; i < array.length(); i++) {
            if (array.opt(i) instanceof String) {
                String value = array.optString(i).trim();
                if (!value.isEmpty()) values.add(value);
            }
        }
        return values;
    }
}
