/*
 * Builds every screen of the app in code inside one activity, choosing what to draw from the
 * screen name held in current and rebuilding the whole view tree through redraw() on each change.
 * A valid email or phone contact must be entered first; until then select() forces the welcome
 * screen and the bottom navigation is left out. Content comes from a catalogue feed (bundled
 * asset, then the atomically saved copy, then a network refresh) and from api JSON arrays fetched
 * on the shared worker pool. Every background result comes back through runOnUiThread and is
 * checked against isDestroyed and the current screen before it changes state. The screen name,
 * return screens and document parent go into the saved-state bundle so back navigation survives
 * recreation.
 */
package com.selsalix.global;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AtomicFile;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * UI state lives in plain fields that are read and written only on the main thread; worker lambdas
 * copy what they need into locals first and write results back only inside runOnUiThread.
 */
public final class MainActivity extends Activity {
    /**
     * Stays null until onCreate builds it; tr() returns its input untranslated while it is null.
     */
    private AppLanguage language;

    static final String SITE = "https://seatco.example";
    static final String PHONE = "+15550100123";
    static final String EMAIL = "sales@seatco.example";
    static final String FEED = "selsalix-app-feed.json";
    private static final String WELCOME = "Welcome";
    /**
     * ARGB colour constants shared by every drawn surface; PANEL and CARD hold the same value but
     * are used for different roles.
     */
    static final int BG = 0xFF141312, PANEL = 0xFF211E1A, CARD = 0xFF211E1A, BORDER = 0xFF39302A;
    static final int GOLD = 0xFFD7BA8E, WHITE = 0xFFF7F1E8, MUTED = 0xFFC8BEB0;
    /**
     * TABS and TAB_ICONS are read together by index in addNavigation, so they must keep the same
     * length and order. Each tab name is also the screen name passed to select().
     */
    private static final String[] TABS = {"Home", "Updates", "OEM", "Gallery", "More"};
    private static final int[] TAB_ICONS = {
            R.drawable.nav_home, R.drawable.nav_updates, R.drawable.nav_oem,
            R.drawable.nav_gallery, R.drawable.nav_more
    };

    private SharedPreferences settings;
    ApiClient api;
    private CatalogScreens catalogue;
    private AdminScreens admin;
    /**
     * Four shared threads run feed, api, session, comment, image and release-check jobs. onDestroy
     * calls shutdownNow, so queued jobs are dropped and running ones are interrupted.
     */
    final ExecutorService worker = Executors.newFixedThreadPool(4);
    private String contact;
    /**
     * Stays null until connectCustomer gets a token. switchContact clears it on every contact
     * change so a session never carries over to another contact.
     */
    private String customerToken;
    /**
     * Set while a session request is in flight, so connectCustomer never starts a second one.
     */
    private boolean contactSessionLoading;
    /**
     * Screen name that redraw, showCurrent, activeTab and onBackPressed all switch on; WELCOME
     * shows the contact entry form.
     */
    private String current = WELCOME;
    private boolean contactByPhone;
    /**
     * Address for the Website or Document screen. onPageStarted also updates it, so a restored
     * activity reopens the page the user had reached.
     */
    private Uri viewingAddress = Uri.parse(SITE);
    /**
     * Screens to return to from web content, the admin screen and the exhibition photos;
     * onBackPressed reads them and onSaveInstanceState keeps them.
     */
    private String contentReturnScreen = "More";
    private String adminReturnScreen = "Home";
    private String exhibitionReturnScreen = "Gallery";
    /**
     * Web page a PDF was opened from, or null when the PDF was opened from a native screen; Back
     * from Document returns to it.
     */
    private Uri documentParent;
    private WebView websiteView;
    private InAppDocument document;
    private JSONObject feed = new JSONObject();
    private JSONArray updates = new JSONArray();
    private JSONArray gallery = new JSONArray();
    private JSONArray events = new JSONArray();
    private JSONArray comments = new JSONArray();
    /**
     * Compared by identity in refreshComments and sendComment, so results for an update the user
     * has since left are dropped.
     */
    private JSONObject selectedUpdate;
    private String commentStatus;
    private boolean sendingComment;
    private boolean updatesLoading;
    private boolean feedLoading;
    private boolean remoteAvailable;
    /**
     * Set from notification intents and used once a contact exists; requestedUpdate is cleared
     * after it is opened or after a fresh update list shows it does not exist.
     */
    private String requestedUpdate;
    private boolean pendingReleaseLink;
    /**
     * Not saved in the bundle, so each new activity instance may show at most one important-update
     * dialog.
     */
    private boolean seenAnnouncementThisLaunch;
    private String feedStatus = "Offline catalogue available";
    /**
     * The live input on the welcome screen; redraw reads its text first so a typed draft survives
     * a rebuild.
     */
    private EditText contactEntry;
    private LinearLayout root;
    private LinearLayout body;
    /**
     * Null whenever there is no contact, since addHeader only creates the cart label after a
     * contact is set; onCartChanged checks for that.
     */
    private TextView cartLabel;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // On API 30 and above the window draws behind the system bars, and the insets listener set
        // in redraw pads root itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) getWindow().setDecorFitsSystemWindows(false);
        getWindow().setStatusBarColor(BG);
        getWindow().setNavigationBarColor(BG);
        settings = getSharedPreferences("selsalix-global", MODE_PRIVATE);
        language = new AppLanguage(this, settings);
        api = new ApiClient(this);
        catalogue = new CatalogScreens(this);
        admin = new AdminScreens(this);
        // An empty or invalid saved value becomes null. For example "" fails the email pattern and
        // also the phone character class, which needs at least one character.
        String saved = normalizeContact(settings.getString("contact", ""));
        // State is restored only after recreation with a confirmed contact and a valid saved one.
        // A cold start leaves contact null, and the welcome form is prefilled from settings
        // instead.
        boolean resumed = state != null && state.getBoolean("contactConfirmed");
        if (resumed && saved != null) {
            current = state.getString("screen", WELCOME);
            // A saved WELCOME screen means the user had not confirmed yet, so contact stays null
            // and the form is shown again.
            if (!WELCOME.equals(current)) contact = saved;
            // selectedUpdate is not saved, so an Announcement screen cannot be rebuilt and the
            // update list is shown in its place.
            if ("Announcement".equals(current)) current = "Updates";
            viewingAddress = Uri.parse(state.getString("viewingAddress", SITE));
            contentReturnScreen = state.getString("contentReturnScreen", "More");
            adminReturnScreen = state.getString("adminReturnScreen", "Home");
            exhibitionReturnScreen = state.getString("exhibitionReturnScreen", "Gallery");
            contactByPhone = state.getBoolean("contactByPhone");
            String restoredParent = state.getString("documentParent");
            if (restoredParent != null) documentParent = Uri.parse(restoredParent);
        }
        // Steps run in a fixed order. The catalogue gets the contact before loadFeed passes it the
        // feed. receiveNotification runs before redraw so a notification can switch current to
        // Updates. entered() runs last, after the first layout exists.
        catalogue.setContact(contact);
        loadFeed();
        receiveNotification(getIntent());
        redraw();
        if (contact != null) entered();
    }

    /**
     * Handles a notification tap while the activity is alive; a release link takes priority over a
     * requested update.
     */
    @Override protected void onNewIntent(Intent value) {
        super.onNewIntent(value);
        // Keeps getIntent() pointing at the newest intent so a later read sees the latest extras.
        setIntent(value);
        receiveNotification(value);
        if (contact != null && pendingReleaseLink) {
            openReleaseLink();
        } else if (contact != null && requestedUpdate != null) {
            select("Updates");
            refreshContent();
        }
    }

    /**
     * Keys written here must match the ones onCreate reads; documentParent is written only when
     * set and is read back as null when absent.
     */
    @Override protected void onSaveInstanceState(Bundle state) {
        state.putString("screen", current);
        state.putBoolean("contactConfirmed", contact != null);
        state.putString("viewingAddress", viewingAddress.toString());
        if (documentParent != null) state.putString("documentParent", documentParent.toString());
        state.putString("contentReturnScreen", contentReturnScreen);
        state.putString("adminReturnScreen", adminReturnScreen);
        state.putString("exhibitionReturnScreen", exhibitionReturnScreen);
        state.putBoolean("contactByPhone", contactByPhone);
        super.onSaveInstanceState(state);
    }

    @Override protected void onDestroy() {
        // WebView and document views are released before the pool stops, so nothing depends on
        // workers that may still hold references to them.
        disposeContentViews();
        worker.shutdownNow();
        super.onDestroy();
    }

    /**
     * The release flag is removed after it is read so the same Intent object does not reopen the
     * downloads page on a later read. The update id may arrive under any of three keys; the first
     * non-null one wins and blank ids are ignored.
     */
    private void receiveNotification(Intent value) {
        if (value == null) return;
        pendingReleaseLink = value.getBooleanExtra("selsalix_app_release", false);
        value.removeExtra("selsalix_app_release");
        String identifier = value.getStringExtra("selsalix_update_id");
        if (identifier == null) identifier = value.getStringExtra("updateId");
        if (identifier == null) identifier = value.getStringExtra("update_id");
        if (identifier != null && !identifier.trim().isEmpty()) {
            requestedUpdate = identifier;
            // Only moves to Updates when a contact exists; without one, select() would force
            // WELCOME anyway.
            if (contact != null) current = "Updates";
        }
    }

    /**
     * The bundled asset loads first and a saved copy, if it parses and validates, replaces it. Any
     * failure keeps the earlier value, so the feed ends as saved, else bundled, else an empty
     * object.
     */
    private void loadFeed() {
        try (InputStream input = getAssets().open(FEED)) {
            feed = parseFeed(input);
        } catch (Exception ignored) { }
        try (InputStream input = new AtomicFile(new File(getFilesDir(), FEED)).openRead()) {
            feed = parseFeed(input); feedStatus = "Saved catalogue available";
        } catch (Exception ignored) { }
        catalogue.updateBundledFeed(feed);
    }

    /**
     * Reads the stream in 8 KB chunks and stops with an IOException once more than 2,000,000 bytes
     * arrive, before any parsing. The text is decoded as UTF-8.
     */
    private JSONObject parseFeed(InputStream input) throws IOException, JSONException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192]; int count;
        while ((count = input.read(buffer)) != -1) {
            output.write(buffer, 0, count);
            if (output.size() > 2_000_000) throw new IOException("Catalogue feed is too large");
        }
        JSONObject value = new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
        // A feed is accepted only with schema 1 and non-empty products and families arrays; a
        // missing array makes getJSONArray throw.
        if (value.optInt("schema") != 1 || value.getJSONArray("products").length() == 0
                || value.getJSONArray("families").length() == 0) throw new IOException("Invalid catalogue feed");
        // Called only for its check: it throws JSONException when "news" is missing or is not an
        // array, which rejects the feed.
        value.getJSONArray("news");
        return value;
    }

    /**
     * feedLoading stops overlapping refreshes and is reset only on the UI thread. Redirects are
     * not followed, so any non-direct response fails to parse and leaves updated null.
     */
    private void refreshFeed() {
        if (feedLoading) return;
        feedLoading = true;
        worker.execute(() -> {
            JSONObject updated = null; HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(SITE + "/" + FEED).openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(6_000); connection.setReadTimeout(6_500);
                try (InputStream input = connection.getInputStream()) { updated = parseFeed(input); }
                // AtomicFile writes to a separate file and swaps it in on finishWrite, so a failed
                // write never replaces the saved copy; failWrite discards the partial file.
                AtomicFile file = new AtomicFile(new File(getFilesDir(), FEED));
                FileOutputStream output = file.startWrite();
                try {
                    output.write(updated.toString().getBytes(StandardCharsets.UTF_8));
                    file.finishWrite(output);
                } catch (IOException writeError) {
                    file.failWrite(output); throw writeError;
                }
            } catch (Exception ignored) {
            } finally { if (connection != null) connection.disconnect(); }
            // If parsing succeeded but saving failed, updated is already set, so the fresh feed is
            // still used in memory for this session.
            JSONObject freshCatalogue = updated;
            runOnUiThread(() -> {
                if (isDestroyed()) return;
                feedLoading = false;
                if (freshCatalogue != null) {
                    feed = freshCatalogue; catalogue.updateBundledFeed(feed);
                    feedStatus = "Synced with seatco.example";
                }
                // Only Home and Updates show feed data, so other screens are not rebuilt under the
                // user.
                if ("Updates".equals(current) || "Home".equals(current)) redraw();
            });
        });
    }

    /**
     * Does nothing without a contact. It starts the customer session even while updates are
     * loading, and refreshes the static feed even when the api is not configured. The four api
     * reads then run one after another on one worker.
     */
    void refreshContent() {
        if (contact == null) return;
        connectCustomer();
        if (updatesLoading) return;
        refreshFeed();
        if (!api.isConfigured()) return;
        updatesLoading = true;
        worker.execute(() -> {
            // Each read returns null on failure, so one failed endpoint keeps its old data while
            // the others are replaced.
            JSONArray fresh = read("/v1/updates");
            JSONArray freshGallery = read("/v1/gallery?media=all");
            JSONArray freshEvents = read("/v1/events");
            JSONArray freshCatalogue = read("/v1/oem");
            runOnUiThread(() -> {
                if (isDestroyed()) return;
                updatesLoading = false;
                // The contact may have been cleared while the requests ran; the results are then
                // discarded.
                if (contact == null) return;
                // Only the updates endpoint decides remoteAvailable, which picks between the
                // loading and feed-status lines in showUpdates.
                remoteAvailable = fresh != null;
                if (fresh != null) updates = fresh;
                if (freshGallery != null) gallery = freshGallery;
                if (freshEvents != null) events = freshEvents;
                if (freshCatalogue != null) catalogue.updateRemoteCatalogue(freshCatalogue);
                // A found update opens at once and the redraw is skipped, because openUpdate
                // already redraws through select. A missing id is dropped only when the update
                // list really loaded; if that fetch failed, the request waits for the next
                // refresh.
                if (requestedUpdate != null) {
                    JSONObject match = findUpdate(requestedUpdate);
                    if (match != null) {
                        requestedUpdate = null; openUpdate(match); return;
                    }
                    if (fresh != null) requestedUpdate = null;
                }
                if ("Home".equals(current) || "Updates".equals(current)
                        || "Gallery".equals(current) || "Events".equals(current)) redraw();
                // Runs after redraw so the dialog sits above the new layout.
                maybeAnnounce();
            });
        });
    }

    /**
     * Turns any exception into null, so callers can tell a failed request apart from an empty
     * array.
     */
    private JSONArray read(String path) {
        try { return api.array(path); } catch (Exception ignored) { return null; }
    }

    /**
     * Only one session is requested at a time and none after a token exists. The contact is copied
     * so the reply can be checked against the contact current when it arrives.
     */
    private void connectCustomer() {
        if (contact == null || !api.isConfigured() || contactSessionLoading || customerToken != null) return;
        String confirmedContact = contact; contactSessionLoading = true;
        worker.execute(() -> {
            String token = null;
            // optString with a null fallback returns null when the reply has no token, which
            // leaves the session unset.
            try { token = api.customerSession(confirmedContact).optString("token", null); } catch (Exception ignored) { }
            String connected = token;
            runOnUiThread(() -> {
                if (isDestroyed()) return;
                contactSessionLoading = false;
                // The contact changed while the request ran, so the token is discarded and a new
                // request starts for the new contact; with no contact the retry returns at once.
                if (!confirmedContact.equals(contact)) { connectCustomer(); return; }
                customerToken = connected; catalogue.refreshCartSession();
            });
        });
    }

    String customerSessionToken() { return customerToken; }

    /**
     * Runs once a contact is known, either on restore or after entry. It sets up notifications and
     * release checks before loading content.
     */
    private void entered() {
        PushNotifications.initialize(this);
        ReleaseCheck.schedule(this);
        // The release check does blocking work, so it runs on the worker and only when
        // notifications can be delivered.
        if (PushNotifications.allowsDelivery(this)) worker.execute(() -> ReleaseCheck.check(this));
        if (pendingReleaseLink) openReleaseLink();
        refreshContent();
    }

    private void openReleaseLink() {
        pendingReleaseLink = false;
        openSitePath("/downloads/");
    }

    /**
     * switchContact runs first so the catalogue already has the new contact when importLegacyCart
     * runs; the opening screen is Updates when a notification asked for one.
     */
    private void enterWithContact(String value) {
        switchContact(value);
        settings.edit().putString("contact", value).apply();
        catalogue.importLegacyCart(); select(requestedUpdate == null ? "Home" : "Updates"); entered();
    }

    /**
     * Does nothing when the contact is unchanged, including null to null. Otherwise it drops the
     * session token and the admin session and hands the new contact to the catalogue.
     */
    private void switchContact(String value) {
        if (Objects.equals(contact, value)) return;
        contact = value; customerToken = null;
        admin.clearSession();
        catalogue.setContact(value);
    }

    /**
     * Without a contact every request becomes WELCOME. contactEntry is dropped when the screen
     * changes so a draft is never carried onto another screen, and the keyboard is hidden before
     * the rebuild.
     */
    private void select(String value) {
        if (contact == null) value = WELCOME;
        if (!value.equals(current)) contactEntry = null;
        if (root != null) {
            InputMethodManager input = getSystemService(InputMethodManager.class);
            if (input != null) input.hideSoftInputFromWindow(root.getWindowToken(), 0);
        }
        current = value; redraw();
    }

    private void openAdmin() {
        adminReturnScreen = current;
        select("Admin");
    }

    private void openExhibition() {
        exhibitionReturnScreen = current;
        select("Exhibition");
    }

    /**
     * For example, count 3 gives "Cart · 3" and the content description "Cart, 3 parts"; a count
     * of 0 shows only the translated word.
     */
    void onCartChanged() {
        if (cartLabel != null) {
            int count = catalogue.cartCount();
            String base = tr("Cart");
            cartLabel.setText(count == 0 ? base : base + " · " + count);
            cartLabel.setContentDescription(count == 1 ? tr("Cart, 1 part")
                    : String.format(Locale.ROOT, tr("Cart, %d parts"), count));
        }
    }

    /**
     * Converts density-independent units to pixels. For example, at density 2.75, dp(16) =
     * round(44.0) = 44 px.
     */
    int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * Cuts the fraction of the second, so Instant.toString gives an ISO-8601 UTC text with a
     * trailing Z and no fractional digits.
     */
    static String isoNow() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }

    LinearLayout column() { LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); return layout; }
    GradientDrawable surface(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color);
        drawable.setCornerRadius(dp(radius)); return drawable;
    }
    TextView label(String value, float size, int color) {
        TextView view = new TextView(this); view.setText(tr(value)); view.setTextSize(size);
        view.setTextColor(color); view.setLineSpacing(dp(3), 1); return view;
    }
    /**
     * Every label, button and title goes through here, so callers pass untranslated keys.
     */
    String tr(String value) {
        return language == null ? value : language.translate(value);
    }

    /**
     * The choice is applied and the dialog closed before redraw, so every tr() label is rebuilt in
     * the new language at once.
     */
    private void chooseLanguage() {
        new AlertDialog.Builder(this)
                .setTitle(tr("Choose your language"))
                .setSingleChoiceItems(AppLanguage.NAMES, language.index(), (dialog, index) -> {
                    language.select(index);
                    dialog.dismiss();
                    redraw();
                })
                .setNegativeButton(tr("Cancel"), null)
                .show();
    }

    /**
     * Wraps the rounded surface in a ripple tinted with the gold hue at partial alpha; the null
     * mask means the ripple is bounded by the shape. Outlined surfaces add a 1 dp BORDER stroke.
     */
    Drawable touchSurface(int fill, int radius, boolean outlined) {
        GradientDrawable shape = surface(fill, radius);
        if (outlined) shape.setStroke(dp(1), BORDER);
        return new RippleDrawable(ColorStateList.valueOf(0x28D7BA8E), shape, null);
    }
    private TextView title(String value, float size, int color) {
        TextView view = label(value, size, color);
        view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return view;
    }
    /**
     * A 1 px wide empty view used only as vertical space.
     */
    void space(LinearLayout parent, int height) { parent.addView(new View(this), new LinearLayout.LayoutParams(1, dp(height))); }

    /**
     * Primary buttons are gold with dark text; the others are outlined card buttons. Every button
     * fills the parent's width, wraps its height and is at least 48 dp tall.
     */
    void button(LinearLayout parent, String value, boolean primary, Runnable action) {
        Button button = new Button(this); button.setAllCaps(false); button.setText(tr(value));
        button.setTextSize(15); button.setTextColor(primary ? BG : WHITE);
        button.setMinHeight(dp(48));
        button.setBackground(touchSurface(primary ? GOLD : CARD, 12, !primary));
        button.setOnClickListener(v -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.topMargin = dp(10); parent.addView(button, params);
    }

    /**
     * With a null action the card is a plain, non-focusable surface; with an action it gets a
     * ripple, focus and a click handler. A blank detail adds no second line.
     */
    void card(LinearLayout parent, String heading, String detail, Runnable action) {
        LinearLayout card = column(); card.setPadding(dp(16), dp(15), dp(16), dp(15));
        card.setBackground(action == null ? surface(CARD, 16) : touchSurface(CARD, 16, true));
        card.addView(title(heading, 17, WHITE));
        if (detail != null && !detail.trim().isEmpty()) {
            space(card, 4); card.addView(label(detail, 14, MUTED));
        }
        if (action != null) { card.setFocusable(true); card.setOnClickListener(v -> action.run()); }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.bottomMargin = dp(10); parent.addView(card, params);
    }

    /**
     * Writes into body, so it works only on screens where redraw has created the scrolling body.
     */
    private void heading(String value, String detail) {
        body.addView(title(value, 32, WHITE));
        if (detail != null) { space(body, 4); body.addView(label(detail, 15, MUTED)); }
        space(body, 18);
    }

    private ImageView assetImage(String file, String description, ImageView.ScaleType scale) {
        return assetImage(file, description, scale, 0);
    }

    /**
     * When maximumSize is positive, a first pass reads only the bounds and doubles inSampleSize
     * while the longest side divided by it is still larger. For example 4000x3000 with 1280 gives
     * 4000, then 2000, then 1000, so inSampleSize is 4. The asset is opened twice because the
     * bounds pass uses up the stream. A missing asset leaves an empty ImageView.
     */
    private ImageView assetImage(String file, String description, ImageView.ScaleType scale, int maximumSize) {
        ImageView image = new ImageView(this); image.setContentDescription(tr(description));
        image.setScaleType(scale);
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (maximumSize > 0) {
            try (InputStream input = getAssets().open(file)) {
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(input, null, options);
                options.inJustDecodeBounds = false; options.inSampleSize = 1;
                while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > maximumSize) {
                    options.inSampleSize *= 2;
                }
            } catch (IOException ignored) { }
        }
        try (InputStream input = getAssets().open(file)) {
            image.setImageBitmap(BitmapFactory.decodeStream(input, null, options));
        } catch (IOException ignored) { }
        return image;
    }

    private EditText field(String hint, int inputType) {
        EditText field = new EditText(this); field.setHint(tr(hint));
        field.setHintTextColor(MUTED); field.setTextColor(WHITE); field.setTextSize(16);
        field.setInputType(inputType); field.setPadding(dp(14), dp(12), dp(14), dp(12));
        GradientDrawable drawable = surface(CARD, 12); drawable.setStroke(dp(1), BORDER);
        field.setBackground(drawable); return field;
    }

    /**
     * Rebuilds everything from nothing. The welcome draft is read before contactEntry is reset,
     * and old WebView and document views are disposed before new ones are made. Website and
     * Document fill root directly, while every other screen goes into a ScrollView. The navigation
     * is added last so it sits at the bottom.
     */
    void redraw() {
        if (isFinishing() || isDestroyed()) return;
        String draft = contactEntry == null ? null : contactEntry.getText().toString();
        contactEntry = null; disposeContentViews();
        root = column(); cartLabel = null; root.setBackgroundColor(BG);
        root.setLayoutDirection(language.isRtl() ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        root.setFocusableInTouchMode(true);
        // Pads root by the system bars, display cutout and keyboard, so content and the bottom bar
        // stay above the keyboard; before API 30 the older combined system-window insets are used.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets system = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                view.setPadding(system.left, system.top, system.right, system.bottom);
            } else view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        setContentView(root); addHeader();
        if ("Website".equals(current)) showWebsite();
        else if ("Document".equals(current)) showDocument();
        else {
            if ("Admin".equals(current)) addContentBar("Administrator");
            if ("Announcement".equals(current)) addContentBar("Updates");
            if ("Exhibition".equals(current)) addContentBar("Exhibition gallery");
            ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
            scroll.setClipToPadding(false);
            root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
            body = column(); body.setPadding(dp(20), dp(12), dp(20), dp(24));
            scroll.addView(body, new ScrollView.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            if (contact == null) showContactEntry(draft); else showCurrent();
        }
        if (contact != null) addNavigation();
        // Asks for a fresh insets pass, since a new root has no padding until its listener runs.
        root.requestApplyInsets();
    }

    /**
     * A weighted empty view pushes the cart button to the end of the row. onCartChanged runs after
     * cartLabel is set so the first count is shown at once.
     */
    private void addHeader() {
        LinearLayout header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(20), dp(8), dp(20), dp(6));
        header.addView(assetImage("logo-neutral.png", "Selsalix", ImageView.ScaleType.FIT_CENTER),
                new LinearLayout.LayoutParams(dp(118), dp(38)));
        TextView sub = title("GLOBAL", 11, GOLD); sub.setLetterSpacing(0.15f);
        sub.setPadding(dp(8), 0, 0, 0); header.addView(sub);
        header.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        if (contact != null) {
            cartLabel = title("Cart", 14, GOLD); cartLabel.setGravity(Gravity.CENTER);
            cartLabel.setMinHeight(dp(44)); cartLabel.setMinWidth(dp(48));
            cartLabel.setPadding(dp(7), 0, dp(7), 0);
            cartLabel.setBackground(touchSurface(CARD, 12, true));
            cartLabel.setOnClickListener(v -> select("Cart"));
            header.addView(cartLabel); onCartChanged();
        }
        root.addView(header); addDivider(root);
    }

    private void addDivider(LinearLayout parent) {
        View divider = new View(this); divider.setBackgroundColor(BORDER);
        parent.addView(divider, new LinearLayout.LayoutParams(MATCH_PARENT, dp(1)));
    }

    /**
     * Icons and labels are hidden from accessibility and each tab container carries the content
     * description, so a screen reader reads every tab once.
     */
    private void addNavigation() {
        LinearLayout bar = new LinearLayout(this); bar.setBackgroundColor(PANEL);
        String active = activeTab();
        for (int i = 0; i < TABS.length; i++) {
            String item = TABS[i]; boolean selected = item.equals(active);
            LinearLayout layout = column(); layout.setGravity(Gravity.CENTER);
            int tint = selected ? GOLD : MUTED;
            ImageView icon = new ImageView(this); icon.setImageResource(TAB_ICONS[i]);
            icon.setImageTintList(ColorStateList.valueOf(tint)); icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            layout.addView(icon, new LinearLayout.LayoutParams(dp(22), dp(22))); space(layout, 2);
            TextView label = title(item, 12, tint); label.setGravity(Gravity.CENTER);
            label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            layout.addView(label);
            layout.setContentDescription(tr(item)); layout.setSelected(selected);
            layout.setFocusable(true); layout.setOnClickListener(v -> select(item));
            bar.addView(layout, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        }
        addDivider(root); root.addView(bar, new LinearLayout.LayoutParams(MATCH_PARENT, dp(62)));
    }

    /**
     * Maps screens onto tabs: Exhibition highlights Gallery, Announcement highlights Updates, and
     * any other non-tab screen, such as Cart or Website, highlights More.
     */
    private String activeTab() {
        switch (current) {
            case "Exhibition": return "Gallery"; case "Announcement": return "Updates";
            default: return Arrays.asList(TABS).contains(current) ? current : "More";
        }
    }

    /**
     * A null draft means a first draw, so the saved contact prefills the field. Its kind decides
     * the method: a value with "@" selects Email, any other valid value selects Phone.
     */
    private void showContactEntry(String draft) {
        addAccessAction(quickLinkRow(), "Language", language.name(), this::chooseLanguage);
        heading("Contact details", null);
        if (draft == null) {
            draft = normalizeContact(settings.getString("contact", ""));
            contactByPhone = draft != null && !draft.contains("@");
        }

        RadioGroup method = new RadioGroup(this); method.setOrientation(LinearLayout.HORIZONTAL);
        method.setBackground(surface(CARD, 12)); method.setPadding(dp(6), 0, dp(6), 0);
        RadioButton email = addContactMethod(method, "Email");
        RadioButton phone = addContactMethod(method, "Phone");
        method.check(contactByPhone ? phone.getId() : email.getId());
        body.addView(method, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        space(body, 8);

        EditText input = field("", InputType.TYPE_CLASS_TEXT);
        contactEntry = input; input.setSingleLine();
        configureContactEntry(input); input.setText(draft);
        // Switching method keeps the typed text but clears any error and resets the keyboard type,
        // hint and autofill hint.
        method.setOnCheckedChangeListener((group, id) -> {
            contactByPhone = id == phone.getId(); input.setError(null);
            configureContactEntry(input);
        });
        body.addView(input, new LinearLayout.LayoutParams(MATCH_PARENT, dp(54)));

        // The value must normalize and its kind must match the selected method. For example, a
        // valid email typed while Phone is chosen gets the phone error.
        Runnable continueValue = () -> {
            String normalized = normalizeContact(input.getText().toString());
            boolean normalizedIsPhone = normalized != null && !normalized.contains("@");
            if (normalized == null || normalizedIsPhone != contactByPhone) {
                input.setError(tr(contactByPhone ? "Enter a valid phone number."
                        : "Enter a valid email address."));
                return;
            }
            enterWithContact(normalized);
        };
        button(body, "Continue", true, continueValue);
        // The GO action from the keyboard runs the same check as the Continue button.
        input.setOnEditorActionListener((view, id, event) -> {
            if (id != EditorInfo.IME_ACTION_GO) return false;
            continueValue.run(); return true;
        });

        space(body, 16);
        ImageView preview = assetImage("hero-road.webp", "Selsalix truck seating",
                ImageView.ScaleType.CENTER_CROP);
        preview.setBackground(surface(CARD, 18)); preview.setClipToOutline(true);
        body.addView(preview, new LinearLayout.LayoutParams(MATCH_PARENT, dp(130)));
        // root is focusable in touch mode, so focus goes to it rather than the input and the
        // keyboard does not open by itself.
        if (root.isFocusable()) root.requestFocus();
    }

    private RadioButton addContactMethod(RadioGroup parent, String value) {
        RadioButton button = new RadioButton(this); button.setId(View.generateViewId());
        button.setText(tr(value)); button.setTextColor(WHITE); button.setTextSize(14);
        button.setMinHeight(dp(48));
        button.setButtonTintList(ColorStateList.valueOf(GOLD));
        parent.addView(button, new RadioGroup.LayoutParams(0, WRAP_CONTENT, 1));
        return button;
    }

    /**
     * Changing the input type can move the cursor, so it is put back at the end of the current
     * text.
     */
    private void configureContactEntry(EditText field) {
        field.setInputType(contactByPhone
                ? InputType.TYPE_CLASS_PHONE
                : (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS));
        field.setHint(tr(contactByPhone ? "Phone number" : "Email address"));
        field.setImeOptions(EditorInfo.IME_ACTION_GO);
        field.setAutofillHints(contactByPhone ? View.AUTOFILL_HINT_PHONE
                : View.AUTOFILL_HINT_EMAIL_ADDRESS);
        field.setSelection(field.length());
    }

    /**
     * value must be non-null, since trim is called on it directly. Emails of up to 254 characters
     * are lowercased. Otherwise only digits, plus signs, spaces, brackets, dots and dashes are
     * allowed; separators are removed and a leading 00 becomes +.
     */
    static String normalizeContact(String value) {
        String contact = value.trim();
        if (contact.length() <= 254 && Patterns.EMAIL_ADDRESS.matcher(contact).matches()) {
            return contact.toLowerCase(Locale.ROOT);
        }
        if (!contact.matches("[+\\d\\s().-]+")) return null;
        String phone = contact.replaceAll("[\\s().-]", "");
        if (phone.startsWith("00")) phone = "+" + phone.substring(2);
        // Accepts + then a non-zero digit and 6 to 14 more digits, or 7 to 15 plain digits. For
        // example "0044 (20) 7946-0000" becomes "00442079460000", then "+442079460000", which
        // passes; a "+" anywhere else fails.
        if (phone.matches("\\+[1-9][0-9]{6,14}") || phone.matches("[0-9]{7,15}")) return phone;
        return null;
    }

    /**
     * Unknown screen names fall through to the More screen.
     */
    private void showCurrent() {
        switch (current) {
            case "OEM": catalogue.showCatalog(body); break;
            case "Cart": catalogue.showCart(body); break;
            case "Updates": showUpdates(); break;
            case "Gallery": showGallery(); break;
            case "Admin": admin.open(body); break;
            case "Preferences": showPreferences(); break;
            case "Events": showEvents(); break;
            case "Exhibition": showExhibition(); break;
            case "About": showAbout(); break;
            case "Contact": showContact(); break;
            case "Announcement": showUpdate(); break;
            case "Home": showHome(); break;
            default: showMore(); break;
        }
    }

    /**
     * The first remote update is featured when there is one; otherwise the first bundled news item
     * is used.
     */
    private void showHome() {
        addAccessAction(quickLinkRow(), "Language", language.name(), this::chooseLanguage);
        ImageView truck = assetImage("hero-road.webp", "Truck on the road", ImageView.ScaleType.CENTER_CROP);
        truck.setBackground(surface(CARD, 18)); truck.setClipToOutline(true);
        body.addView(truck, new LinearLayout.LayoutParams(MATCH_PARENT, dp(178)));
        space(body, 20);
        heading("Selsalix Global", "Commercial truck seating, OEM spare parts, and company updates.");
        LinearLayout first = quickLinkRow();
        quickLink(first, "Latest updates", R.drawable.nav_updates, "Updates");
        quickLink(first, "OEM search", R.drawable.nav_oem, "OEM");
        LinearLayout second = quickLinkRow();
        quickLink(second, "Photo gallery", R.drawable.nav_gallery, "Gallery");
        quickLink(second, "Events & exhibitions", R.drawable.nav_events, "Events");
        JSONObject featured = updates.optJSONObject(0);
        JSONArray news = feed.optJSONArray("news");
        JSONObject local = news == null ? null : news.optJSONObject(0);
        if (featured != null || local != null) {
            space(body, 7); body.addView(title("Latest from Selsalix", 20, WHITE)); space(body, 9);
            if (featured != null)
                card(body, featured.optString("title"), excerpt(featured.optString("body")),
                        () -> openUpdate(featured));
            else card(body, local.optString("title"), excerpt(local.optString("body")),
                        () -> openUpdate(local));
        }
        card(body, "Contact Selsalix", "Get help confirming fitment or requesting a quote.", () -> select("Contact"));
    }

    /**
     * Items get zero width and weight 1 so they share the row equally; only items after the first
     * get a start margin.
     */
    private void addAccessAction(LinearLayout grid, String label, String detail, Runnable action) {
        LinearLayout item = column();
        item.setGravity(Gravity.CENTER_VERTICAL);
        item.setPadding(dp(14), dp(9), dp(14), dp(9));
        item.setMinimumHeight(dp(55));
        item.setBackground(touchSurface(CARD, 12, true));
        item.addView(title(label, 14, GOLD));
        item.addView(this.label(detail, 13, MUTED));
        item.setFocusable(true);
        item.setOnClickListener(v -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, MATCH_PARENT, 1);
        if (grid.getChildCount() > 0) params.setMarginStart(dp(10));
        grid.addView(item, params);
    }

    /**
     * Adds an empty row to body at once, so later items appear where the row was created.
     */
    private LinearLayout quickLinkRow() {
        LinearLayout grid = new LinearLayout(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.bottomMargin = dp(10);
        body.addView(grid, params); return grid;
    }

    private void quickLink(LinearLayout grid, String label, int icon, String screen) {
        LinearLayout item = column(); item.setGravity(Gravity.CENTER_VERTICAL);
        item.setPadding(dp(14), dp(12), dp(14), dp(12));
        item.setMinimumHeight(dp(90));
        item.setBackground(touchSurface(CARD, 14, true));
        ImageView image = new ImageView(this); image.setImageResource(icon);
        image.setImageTintList(ColorStateList.valueOf(GOLD));
        item.addView(image, new LinearLayout.LayoutParams(dp(21), dp(21))); space(item, 7);
        item.addView(title(label, 15, WHITE)); item.setFocusable(true);
        item.setOnClickListener(v -> select(screen));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, MATCH_PARENT, 1);
        if (grid.getChildCount() > 0) params.setMarginStart(dp(10));
        grid.addView(item, params);
    }

    /**
     * Bodies over 160 characters are cut to 157 plus an ellipsis. For example a 200-character body
     * shows 158 characters.
     */
    private String excerpt(String value) {
        return value.length() <= 160 ? value : value.substring(0, 157) + "…";
    }

    /**
     * Linear search by id text. A missing id reads as "", which never matches because
     * receiveNotification only accepts non-blank ids.
     */
    private JSONObject findUpdate(String id) {
        for (int i = 0; i < updates.length(); i++) {
            JSONObject value = updates.optJSONObject(i);
            if (value != null && id.equals(value.optString("id"))) return value;
        }
        return null;
    }

    /**
     * Runs only on Home or Updates and shows only the first important, unseen update with a
     * non-empty id. The id is marked seen before the dialog opens, so dismissing it or rotating
     * never shows it again.
     */
    private void maybeAnnounce() {
        if (seenAnnouncementThisLaunch || !("Home".equals(current) || "Updates".equals(current))) return;
        for (int i = 0; i < updates.length(); i++) {
            JSONObject update = updates.optJSONObject(i);
            if (update == null || !update.optBoolean("isImportant")) continue;
            String id = update.optString("id");
            if (id.isEmpty() || settings.getBoolean("seen-announcement-" + id, false)) continue;
            seenAnnouncementThisLaunch = true;
            settings.edit().putBoolean("seen-announcement-" + id, true).apply();
            new AlertDialog.Builder(this)
                    .setTitle(update.optString("title"))
                    .setMessage(update.optString("body"))
                    .setNegativeButton(tr("Dismiss"), null)
                    .setPositiveButton(tr("Read update"), (dialog, which) -> openUpdate(update))
                    .show();
            break;
        }
    }

    /**
     * Bundled news appears only when the remote list is empty, and those cards show the full body
     * rather than an excerpt.
     */
    private void showUpdates() {
        heading("Updates", "Company news and product announcements.");
        for (int i = 0; i < updates.length(); i++) {
            JSONObject item = updates.optJSONObject(i);
            if (item != null) card(body, item.optString("title"), excerpt(item.optString("body")), () -> openUpdate(item));
        }
        if (updates.length() == 0) {
            JSONArray bundled = feed.optJSONArray("news");
            if (bundled != null) for (int i = 0; i < bundled.length(); i++) {
                JSONObject item = bundled.optJSONObject(i);
                if (item != null) card(body, item.optString("title"), item.optString("body"), () -> openUpdate(item));
            }
        }
        if (updatesLoading) body.addView(label("Checking for updates…", 13, MUTED));
        else if (!remoteAvailable) body.addView(label(feedStatus, 13, MUTED));
        // refreshContent sets updatesLoading first, so the redraw right after it shows the
        // checking line.
        button(body, "Refresh updates", false, () -> {
            refreshContent(); redraw();
        });
    }

    /**
     * Comment state is reset before select so the Announcement screen never shows the previous
     * update's comments. Bundled items have no id, so no comment fetch starts for them.
     */
    private void openUpdate(JSONObject item) {
        selectedUpdate = item; comments = new JSONArray(); commentStatus = null; sendingComment = false;
        select("Announcement");
        if (!item.optString("id").isEmpty()) refreshComments(item);
    }

    /**
     * The fetched comments are used only if the same update object is still open on the
     * Announcement screen and no comment is being sent. A failed fetch keeps the current list.
     */
    private void refreshComments(JSONObject item) {
        String id = item.optString("id");
        worker.execute(() -> {
            JSONArray fresh = read("/v1/updates/" + Uri.encode(id) + "/comments");
            runOnUiThread(() -> {
                if (!isDestroyed() && selectedUpdate == item && "Announcement".equals(current) && !sendingComment) {
                    comments = fresh == null ? comments : fresh;
                    if (fresh != null) redraw();
                }
            });
        });
    }

    /**
     * Items without an id are bundled news: they get at most one of two local photos and a button
     * chosen by path. Items with an id are remote and get images, comments and a comment form.
     */
    private void showUpdate() {
        JSONObject item = selectedUpdate;
        if (item == null) { showUpdates(); return; }
        heading(item.optString("title"), item.optString("category", "Company news"));
        body.addView(label(item.optString("body"), 16, WHITE)); space(body, 16);
        if (item.optString("id").isEmpty()) {
            // Keeps the text after the last "/"; with no "/" the index is -1 + 1 = 0, so the whole
            // value is kept.
            String image = item.optString("image"); String name = image.isEmpty() ? "" : image.substring(image.lastIndexOf('/') + 1);
            if ("exhibit-9.webp".equals(name) || "engineering-seat-range.webp".equals(name)) {
                ImageView photo = assetImage(name, item.optString("title"), ImageView.ScaleType.CENTER_CROP);
                photo.setBackground(surface(CARD, 16)); photo.setClipToOutline(true);
                body.addView(photo, new LinearLayout.LayoutParams(MATCH_PARENT, dp(186)));
            }
            String path = item.optString("path");
            if ("/exhibitions/".equals(path)) button(body, "Exhibition gallery", false, this::openExhibition);
            else if ("/catalogue/".equals(path)) button(body, "OEM catalogue", false, () -> select("OEM"));
            else if (!path.isEmpty()) button(body, "Read more", false, () -> openSitePath(path));
            return;
        }
        JSONArray images = item.optJSONArray("imageURLs");
        if (images != null) for (int i = 0; i < images.length(); i++) addRemoteImage(body, images.optString(i), item.optString("title"));
        body.addView(title("Comments", 22, WHITE)); space(body, 8);
        for (int i = 0; i < comments.length(); i++) {
            JSONObject comment = comments.optJSONObject(i);
            if (comment != null) card(body, comment.optString("displayName", "Guest"), comment.optString("message"), null);
        }
        if (comments.length() == 0) body.addView(label("No published comments yet.", 14, MUTED));
        space(body, 12); EditText name = field("Display name (optional)", InputType.TYPE_CLASS_TEXT);
        EditText message = field("Comment", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        body.addView(name, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); space(body, 8);
        body.addView(message, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        if (commentStatus != null) body.addView(label(commentStatus, 14, GOLD));
        // The sendingComment check stops a second post while one is running; the button text
        // reflects that only after the next redraw.
        button(body, sendingComment ? "Sending…" : "Post comment", true, () -> {
            String text = message.getText().toString().trim();
            if (text.isEmpty()) { message.setError(tr("Enter a comment.")); return; }
            if (!sendingComment) sendComment(item, name, message, text);
        });
    }

    /**
     * A blank display name is sent as "Guest". On success the redraw shows the status in a new
     * view tree; on failure the error is set on the message field and the text stays. If the user
     * has opened another update, the reply is ignored.
     */
    private void sendComment(JSONObject item, EditText name, EditText message, String text) {
        sendingComment = true; String displayName = name.getText().toString().trim(), token = customerToken;
        worker.execute(() -> {
            String result = "Could not submit the comment. Try again."; boolean success = false;
            try {
                JSONObject payload = new JSONObject();
                payload.put("displayName", displayName.isEmpty() ? "Guest" : displayName);
                payload.put("message", text);
                api.post("/v1/updates/" + Uri.encode(item.optString("id")) + "/comments", payload, token);
                result = "Comment submitted for review."; success = true;
            } catch (Exception ignored) { }
            String finalResult = result; boolean finalSuccess = success;
            runOnUiThread(() -> {
                if (isDestroyed() || selectedUpdate != item) return;
                sendingComment = false; commentStatus = finalResult;
                // After leaving the screen the status is still stored but nothing is redrawn.
                if ("Announcement".equals(current)) {
                    if (finalSuccess) redraw(); else message.setError(finalResult);
                }
            });
        });
    }

    /**
     * A video gets a play button only when its URL is the site's /v1/media/ path with a lowercase
     * letter, digit and dash id; every other content type is treated as an image.
     */
    private void showGallery() {
        heading("Gallery", "Seats, parts and exhibitions from Selsalix.");
        for (int i = 0; i < gallery.length(); i++) {
            JSONObject item = gallery.optJSONObject(i); if (item == null) continue;
            String title = item.optString("caption", "Selsalix gallery"), url = item.optString("url");
            if ("video/mp4".equals(item.optString("contentType"))) {
                if (url.matches("https://seatco\\.example/v1/media/[a-z0-9-]+"))
                    button(body, "Play video", false, () -> playGalleryVideo(Uri.parse(url), title));
            } else addRemoteImage(body, url, title);
            if (!title.isEmpty()) body.addView(label(title, 14, MUTED)); space(body, 12);
        }
        addGalleryCard("Engineering & seat range", "engineering-seat-range.webp", () -> select("OEM"));
        addGalleryCard("Exhibition booth", "exhibit-9.webp", this::openExhibition);
        button(body, "Open website gallery", false, () -> openSitePath("/gallery/"));
    }

    /**
     * Playback starts after the dialog is shown, and dismissing the dialog stops it.
     */
    private void playGalleryVideo(Uri video, String title) {
        VideoView player = new VideoView(this);
        MediaController controller = new MediaController(this);
        player.setMediaController(controller); player.setVideoURI(video);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title).setView(player)
                .setNegativeButton(tr("Close"), null).create();
        dialog.setOnDismissListener(dismissed -> player.stopPlayback());
        dialog.show();
        player.start();
    }

    private void addGalleryCard(String name, String asset, Runnable action) {
        ImageView image = assetImage(asset, name, ImageView.ScaleType.CENTER_CROP);
        image.setBackground(surface(CARD, 14)); image.setClipToOutline(true);
        image.setOnClickListener(v -> action.run()); body.addView(image, new LinearLayout.LayoutParams(MATCH_PARENT, dp(176)));
        space(body, 5); body.addView(title(name, 16, WHITE)); space(body, 16);
    }

    /**
     * Shows the fixed assets exhibit-1 to exhibit-9, each downsampled by a power of two until its
     * longest side is at most 1280 px, with spacing between them but not after the last.
     */
    private void showExhibition() {
        for (int i = 1; i <= 9; i++) {
            String description = String.format(Locale.ROOT, tr("Exhibition photo %d"), i);
            ImageView photo = assetImage("exhibit-" + i + ".webp", description,
                    ImageView.ScaleType.FIT_CENTER, 1280);
            photo.setAdjustViewBounds(true);
            photo.setBackground(surface(CARD, 14)); photo.setClipToOutline(true);
            body.addView(photo, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            if (i < 9) space(body, 12);
        }
    }

    /**
     * Only https addresses are loaded. The view is added hidden and shown only if a bitmap
     * decodes.
     */
    private void addRemoteImage(LinearLayout parent, String value, String description) {
        Uri uri = Uri.parse(value); if (!"https".equalsIgnoreCase(uri.getScheme())) return;
        ImageView image = new ImageView(this); image.setContentDescription(description);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP); image.setBackground(surface(CARD, 12));
        image.setClipToOutline(true); image.setVisibility(View.GONE);
        parent.addView(image, new LinearLayout.LayoutParams(MATCH_PARENT, dp(175)));
        worker.execute(() -> {
            Bitmap bitmap = null; HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(value).openConnection();
                connection.setConnectTimeout(5_000); connection.setReadTimeout(5_000);
                connection.setInstanceFollowRedirects(false);
                // The image needs a 200 status and an image/ content type; redirects are not
                // followed.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK && connection.getContentType() != null
                        && connection.getContentType().startsWith("image/")) {
                    try (InputStream input = connection.getInputStream();
                         ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                        byte[] buffer = new byte[8192]; int count;
                        while ((count = input.read(buffer)) != -1) {
                            // Past 6,000,000 bytes the job returns without a bitmap; the finally
                            // block still disconnects.
                            output.write(buffer, 0, count); if (output.size() > 6_000_000) return;
                        }
                        byte[] imageData = output.toByteArray();
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
                        options.inSampleSize = 1;
                        // For example a 3000x2000 image gives 3000 > 1600, then 1500, so
                        // inSampleSize is 2.
                        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 1_600)
                            options.inSampleSize *= 2;
                        options.inJustDecodeBounds = false;
                        bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
                    }
                }
            } catch (IOException ignored) { } finally { if (connection != null) connection.disconnect(); }
            Bitmap finalBitmap = bitmap;
            if (finalBitmap != null) runOnUiThread(() -> {
                // A redraw may have discarded the view while the download ran, so a detached view
                // is left alone.
                if (!isDestroyed() && image.isAttachedToWindow()) {
                    image.setImageBitmap(finalBitmap); image.setVisibility(View.VISIBLE);
                }
            });
        });
    }

    /**
     * Keeps the first 10 characters of startDate and joins it with the location. With no date only
     * the location is shown; the details go on the next line, or stand alone when both are empty.
     */
    private void showEvents() {
        heading("Events & exhibitions", "Meet the Selsalix team and explore the company’s latest exhibits.");
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.optJSONObject(i); if (event == null) continue;
            String date = event.optString("startDate"); if (date.length() >= 10) date = date.substring(0, 10);
            String place = event.optString("location"), details = event.optString("details");
            if (date.isEmpty()) date = place;
            else if (!place.isEmpty()) date += " · " + place;
            card(body, event.optString("title"), date.isEmpty() ? details : date + "\n" + details, null);
        }
        card(body, "Exhibition gallery", "Explore Selsalix’s product displays and booth photos.", this::openExhibition);
        button(body, "Refresh events", false, () -> { refreshContent(); Toast.makeText(this, "Checking for company events", Toast.LENGTH_SHORT).show(); });
    }

    /**
     * If the package lookup fails, the version line is left out.
     */
    private void showMore() {
        heading("More", null);
        card(body, "Administrator", "Manage company content", this::openAdmin);
        card(body, "Events & exhibitions", null, () -> select("Events"));
        card(body, "Official website", "seatco.example", () -> openSitePath("/"));
        card(body, "Contact Selsalix", null, () -> select("Contact"));
        card(body, "Language", language.name(), this::chooseLanguage);
        card(body, "Notifications & contact details", null, () -> select("Preferences"));
        card(body, "About Selsalix", null, () -> select("About"));
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            body.addView(label(String.format(Locale.ROOT, tr("Version %s"), version), 12, MUTED));
        } catch (PackageManager.NameNotFoundException ignored) { }
    }

    private void showContact() {
        heading("Contact Selsalix", "Talk to our team about truck and coach seating.");
        button(body, "Chat on WhatsApp", true, () -> openDestination("https://wa.me/15550100123"));
        // Call and email buttons open the dialer or mail app through openDestination; the copy
        // button places PHONE on the clipboard.
        button(body, tr("Call") + " " + PHONE, false, () -> openDestination("tel:" + PHONE));
        button(body, tr("Email") + " " + EMAIL, false, () -> openDestination("mailto:" + EMAIL));
        button(body, "Copy WeChat contact number", false, () -> {
            ClipboardManager clipboard = getSystemService(ClipboardManager.class); if (clipboard == null) return;
            clipboard.setPrimaryClip(ClipData.newPlainText("Selsalix WeChat", PHONE));
            Toast.makeText(this, "Contact number copied", Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * The status text checks in order: not opted in, opted in but delivery blocked, push
     * configured, then background checking.
     */
    private void showPreferences() {
        heading("Notifications & contact details", null);
        boolean optedIn = PushNotifications.isOptedIn(this);
        boolean allowed = PushNotifications.allowsDelivery(this);
        String status = !optedIn ? "Receive important Selsalix updates on this device."
                : !allowed ? "Allow notifications in Android settings."
                : PushNotifications.configure(this) ? "Instant notifications are connected."
                : "Android checks for important announcements in the background.";
        card(body, "Push notifications", status, null);
        if (optedIn && !allowed) button(body, "Open notification settings", true, () ->
                startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())));
        if (optedIn) button(body, "Turn off notifications", false, () -> {
            PushNotifications.disable(this); redraw();
        });
        else button(body, "Enable notifications", true, () -> {
            // The customer session is started before the permission request, and the release check
            // runs only when delivery is already allowed.
            connectCustomer();
            if (!PushNotifications.requestPermission(this))
                Toast.makeText(this, "Allow notifications in Android settings.", Toast.LENGTH_LONG).show();
            if (PushNotifications.allowsDelivery(this)) worker.execute(() -> ReleaseCheck.check(this));
            redraw();
        });
        space(body, 16);
        card(body, "Your contact", contact, null);
        button(body, "Use a different contact", false, () -> new AlertDialog.Builder(this)
                .setTitle(tr("Change your contact details"))
                .setMessage(tr("You can return to the saved cart by entering the original contact again."))
                .setNegativeButton(tr("Cancel"), null)
                .setPositiveButton(tr("Continue"), (dialog, which) -> changeContact())
                .show());
    }

    /**
     * Clears the contact and session and removes the saved value, so the welcome form starts
     * empty.
     */
    private void changeContact() {
        switchContact(null);
        settings.edit().remove("contact").apply(); select(WELCOME);
    }

    private void showAbout() {
        heading("About Selsalix", "Truck and coach seating and replacement parts.");
        body.addView(label("Selsalix helps buyers find seating products and replacement parts by model, OEM number or Selsalix code. Contact the team to confirm fitment before placing an order.", 16, MUTED));
        button(body, "Visit the Selsalix website", true, () -> openSitePath("/"));
    }

    /**
     * The back glyph flips for right-to-left languages, and its click goes through onBackPressed
     * so the same back rules apply. The subtitle view is returned so showWebsite can update it.
     */
    private TextView addContentBar(String subtitle) {
        LinearLayout bar = new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(12), dp(6), dp(20), dp(6)); bar.setBackgroundColor(PANEL);
        TextView back = title(language.isRtl() ? "›" : "‹", 31, GOLD); back.setGravity(Gravity.CENTER);
        back.setBackground(touchSurface(PANEL, 10, false));
        back.setContentDescription(tr("Back")); back.setFocusable(true);
        back.setOnClickListener(v -> onBackPressed());
        bar.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));
        TextView text = title(subtitle, 15, WHITE); text.setSingleLine(true);
        text.setEllipsize(TextUtils.TruncateAt.END);
        bar.addView(text, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        root.addView(bar); return text;
    }

    /**
     * File and content access, extra windows and mixed content are disabled; JavaScript and DOM
     * storage are on for the site pages.
     */
    private void showWebsite() {
        TextView address = addContentBar(viewingAddress.getHost());
        ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setProgressTintList(ColorStateList.valueOf(GOLD));
        root.addView(progress, new LinearLayout.LayoutParams(MATCH_PARENT, dp(2)));
        LinearLayout panel = column(); root.addView(panel, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        WebView web = new WebView(this); websiteView = web; web.setBackgroundColor(BG);
        web.getSettings().setJavaScriptEnabled(true); web.getSettings().setDomStorageEnabled(true);
        web.getSettings().setAllowFileAccess(false); web.getSettings().setAllowContentAccess(false);
        web.getSettings().setSupportMultipleWindows(false); web.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        web.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        web.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int value) {
                progress.setProgress(value); progress.setVisibility(value < 100 ? View.VISIBLE : View.INVISIBLE);
            }
        });
        web.setWebViewClient(new WebViewClient() {
            // Only main-frame loads are checked. WhatsApp, mailto and tel links open the Contact
            // screen. Non-https links, or links with user info, are cancelled. PDF and .exe paths
            // go through openDestination, and other https pages load in place.
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (!request.isForMainFrame()) return false; Uri value = request.getUrl();
                if (isContactLink(value) || "mailto".equalsIgnoreCase(value.getScheme())
                        || "tel".equalsIgnoreCase(value.getScheme())) { select("Contact"); return true; }
                if (!isWebAddress(value)) return true; if (!isDocument(value)) return false;
                openDestination(value.toString()); return true;
            }
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                Uri value = Uri.parse(url);
                // Keeps viewingAddress and the bar host in step with the page, so recreation
                // restores it.
                if (isWebAddress(value)) { viewingAddress = value; address.setText(value.getHost()); }
            }
            // Returning true keeps the app alive after the renderer dies. The dead view is removed
            // and destroyed, and a retry that rebuilds the screen is shown only if it was the
            // current view.
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                boolean attached = view == websiteView; if (attached) websiteView = null;
                if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
                view.destroy(); if (attached && !isFinishing() && !isDestroyed()) {
                    progress.setVisibility(View.GONE); panel.removeAllViews();
                    panel.addView(label("This page could not be loaded.", 16, MUTED));
                    button(panel, "Try again", true, () -> redraw());
                } return true;
            }
            // Only main-frame errors on the current view are handled; the view is hidden and a
            // retry panel reloads it.
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (!request.isForMainFrame() || view != websiteView) return;
                view.setVisibility(View.GONE);
                LinearLayout state = column();
                state.setPadding(dp(20), dp(24), dp(20), dp(24));
                state.addView(label("This page could not be loaded.", 16, MUTED));
                button(state, "Try again", true, () -> { panel.removeView(state); view.setVisibility(View.VISIBLE); view.reload(); });
                panel.addView(state);
            }
        });
        web.setDownloadListener((url, userAgent, disposition, mimeType, length) -> {
            // Only https PDF downloads, judged by path or MIME type, open in the app; everything
            // else gets a toast.
            Uri value = Uri.parse(url); if (isWebAddress(value) && (isPdf(value) || "application/pdf".equalsIgnoreCase(mimeType))) openDocument(value);
            else Toast.makeText(this, tr("This file cannot be opened on Android."), Toast.LENGTH_LONG).show();
        });
        panel.addView(web, new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)); web.loadUrl(language.websiteUrl(viewingAddress).toString());
    }

    /**
     * A new InAppDocument is made on every redraw and closed by disposeContentViews before the
     * next one.
     */
    private void showDocument() {
        addContentBar(tr("Catalogue document"));
        document = new InAppDocument(this, viewingAddress);
        root.addView(document.view(), new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
    }

    /**
     * The WebView is detached from its parent before destroy and the field is cleared, so later
     * calls find nothing to release.
     */
    private void disposeContentViews() {
        if (document != null) { document.close(); document = null; }
        WebView web = websiteView;
        if (web == null) return;
        if (web.getParent() instanceof ViewGroup) ((ViewGroup) web.getParent()).removeView(web);
        web.destroy(); websiteView = null;
    }

    /**
     * A path must start with exactly one "/"; anything else, such as "downloads/" or "//x",
     * becomes the site root.
     */
    private void openSitePath(String path) {
        String safePath = path.startsWith("/") && !path.startsWith("//") ? path : "/";
        openDestination(SITE + safePath);
    }

    /**
     * Accepts only https addresses that have a host and carry no user info.
     */
    private static boolean isWebAddress(Uri uri) {
        return "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null && uri.getUserInfo() == null;
    }

    private static boolean isContactLink(Uri uri) {
        return "wa.me".equalsIgnoreCase(uri.getHost())
                || "api.whatsapp.com".equalsIgnoreCase(uri.getHost());
    }

    private static boolean isPdf(Uri uri) { return uri.getPath() != null && uri.getPath().toLowerCase(Locale.ROOT).endsWith(".pdf"); }

    /**
     * Also matches .exe paths, so that shouldOverrideUrlLoading routes them to openDestination,
     * which shows a toast instead of loading them.
     */
    private static boolean isDocument(Uri uri) {
        return isPdf(uri) || (uri.getPath() != null && uri.getPath().toLowerCase(Locale.ROOT).endsWith(".exe"));
    }

    /**
     * Mail and tel links go to external apps with a toast when none is installed. Non-web
     * addresses are ignored and WhatsApp links open the app. The return screen is recorded only
     * from native screens, so chains of pages all return to the screen that started them.
     */
    void openDestination(String value) {
        Uri uri = Uri.parse(value); String scheme = uri.getScheme();
        if ("mailto".equalsIgnoreCase(scheme) || "tel".equalsIgnoreCase(scheme)) {
            try { startActivity(new Intent("tel".equalsIgnoreCase(scheme) ? Intent.ACTION_DIAL : Intent.ACTION_SENDTO, uri)); }
            catch (ActivityNotFoundException ignored) { Toast.makeText(this, tr("No compatible app is installed."), Toast.LENGTH_LONG).show(); }
            return;
        }
        if (!isWebAddress(uri)) return;
        if (isContactLink(uri)) { openWhatsApp(uri); return; }
        if (isDocument(uri) && !isPdf(uri)) {
            Toast.makeText(this, tr("This file cannot be opened on Android."), Toast.LENGTH_LONG).show(); return;
        }
        if (!"Website".equals(current) && !"Document".equals(current)) contentReturnScreen = current;
        if (isPdf(uri)) openDocument(uri);
        else { viewingAddress = uri; select("Website"); }
    }

    private void openDocument(Uri uri) {
        // The parent is kept only when the PDF was reached from a web page.
        documentParent = "Website".equals(current) ? viewingAddress : null;
        viewingAddress = uri; select("Document");
    }

    /**
     * The number comes from the last wa.me path segment or the api.whatsapp.com phone query and
     * must be 7 to 15 digits; otherwise PHONE without its "+" is used. The consumer app is tried
     * first, then the business app, then a dialog.
     */
    private void openWhatsApp(Uri website) {
        String requested = "wa.me".equalsIgnoreCase(website.getHost()) ? website.getLastPathSegment()
                : website.getQueryParameter("phone");
        String phone = requested != null && requested.matches("[0-9]{7,15}")
                ? requested : PHONE.substring(1);
        Uri.Builder appLink = new Uri.Builder().scheme("whatsapp").authority("send")
                .appendQueryParameter("phone", phone);
        String text = website.getQueryParameter("text");
        if (text != null) appLink.appendQueryParameter("text", text);
        for (String target : new String[] {"com.whatsapp", "com.whatsapp.w4b"}) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, appLink.build()).setPackage(target));
                return;
            } catch (ActivityNotFoundException ignored) { }
        }
        new AlertDialog.Builder(this).setTitle(tr("WhatsApp is unavailable"))
                .setMessage(tr("You can submit your enquiry directly from the cart."))
                .setPositiveButton(tr("OK"), null).show();
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Only a successful result for PHOTO_REQUEST that carries a data Uri reaches the admin
        // screen.
        if (request == AdminScreens.PHOTO_REQUEST && result == RESULT_OK && data != null && data.getData() != null)
            admin.onPhotoPicked(data.getData());
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] grants) {
        super.onRequestPermissionsResult(request, permissions, grants);
        // After the permission result for PERMISSION_REQUEST, a release check runs if delivery is
        // now allowed; the Preferences screen is redrawn so its status is current.
        if (request == PushNotifications.PERMISSION_REQUEST) {
            PushNotifications.onPermissionResult(this);
            if (PushNotifications.allowsDelivery(this)) worker.execute(() -> ReleaseCheck.check(this));
            if ("Preferences".equals(current)) redraw();
        }
    }

    /**
     * On web content, page history is walked first, then a PDF returns to its parent page, then to
     * the saved return screen. Admin lets its own screen handle Back first. Home and Welcome leave
     * the activity, main tabs go Home, and other screens go to More.
     */
    @Override public void onBackPressed() {
        if ("Website".equals(current) || "Document".equals(current)) {
            if (websiteView != null && websiteView.canGoBack()) { websiteView.goBack(); return; }
            if ("Document".equals(current) && documentParent != null) {
                viewingAddress = documentParent; documentParent = null; select("Website"); return;
            }
            select(contentReturnScreen); return;
        }
        if ("Admin".equals(current)) {
            if (admin.onBack()) redraw(); else select(adminReturnScreen);
            return;
        }
        if ("Announcement".equals(current)) { select("Updates"); return; }
        if ("Exhibition".equals(current)) { select(exhibitionReturnScreen); return; }
        if ("Home".equals(current) || WELCOME.equals(current)) super.onBackPressed();
        else if ("More".equals(current) || "OEM".equals(current) || "Updates".equals(current) || "Gallery".equals(current)) select("Home");
        else select("More");
    }
}
