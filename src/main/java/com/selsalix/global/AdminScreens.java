/*
 * Runs an administrator console inside the host activity: open() rebuilds the view tree for the
 * current Screen, and every screen edits the shared Draft or the loaded rows. Network work goes
 * through run() (or loadCustomerContacts for contacts) on host.worker, and results come back on
 * the UI thread. A result is applied only if screenGeneration has not moved since the work
 * started. select() resets all per-screen state and bumps that counter, so each screen change
 * starts clean. A 401 on any screen except login stores the open screen and draft, returns to
 * login, and restores both after the next successful sign-in. Media is uploaded in two steps: the
 * service returns an upload address, then the bytes are sent there, and the resulting public URL
 * is cached on the Photo.
 */
package com.selsalix.global;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** The authenticated publishing console. Its session is kept only in memory. */
final class AdminScreens {
    /**
     * Request code passed to startActivityForResult when photoPicker launches the document picker.
     */
    static final int PHOTO_REQUEST = 4423;
    private static final int FIELD = 0xff302d2a;
    private static final int STROKE = 0xff464039;
    private static final int ERROR = 0xffffab94;
    /**
     * Longest side, in pixels, of an uploaded JPEG. Decoding subsamples until the longest side is
     * at most twice this, then scales the rest of the way. For example, 6000 px decodes at sample
     * size 2 to 3000 px and is then scaled by 1600/3000.
     */
    private static final int MAX_PHOTO_SIDE = 1_600;
    /**
     * 12 MiB, which is 12,582,912 bytes; readVideo rejects any file whose bytes would pass this
     * total.
     */
    private static final int MAX_VIDEO_BYTES = 12 * 1024 * 1024;
    // Contacts are rendered a bounded page at a time.
    private static final int CONTACTS_PAGE_SIZE = 25;

    private final MainActivity host;
    /**
     * Screen that open() draws; it changes only through select().
     */
    private Screen current = Screen.LOGIN;
    /**
     * Updated on every keystroke in the login form, so the typed ID survives redraws and sign-out.
     */
    private String username = "admin";
    /**
     * Session token; null means signed out. Workers take a copy at submit time rather than reading
     * this field later.
     */
    private String token;
    /**
     * True while a run() task is in flight. It blocks new requests, navigation, back and photo
     * picking until the task's UI callback clears it.
     */
    private boolean busy;
    /**
     * Kept so the message reappears when status() builds a fresh label on the next redraw.
     */
    private String statusMessage = "";
    private boolean errorMessage;
    /**
     * Status label from the latest redraw; showStatus writes here in preference to the label
     * captured by an older callback.
     */
    private TextView visibleStatus;
    private Draft draft = new Draft();
    /**
     * Saved by the 401 path in run() and consumed by the next successful login.
     */
    private Screen resumeScreen;
    private Draft resumeDraft;
    /**
     * Server list for the comments or inquiries screen; it stays null until the first fetch
     * completes.
     */
    private JSONArray rows;
    /**
     * Stops each redraw of a list screen from starting another automatic fetch.
     */
    private boolean requestedRows;
    /**
     * Each select() increments this, and a run() callback whose captured value differs is dropped.
     */
    private long screenGeneration;

    AdminScreens(MainActivity host) { this.host = host; }

    /**
     * Each redraw calls this with the container and builds the current screen's views from scratch
     * into it.
     */
    void open(LinearLayout content) {
        switch (current) {
            case LOGIN -> login(content);
            case DASHBOARD -> dashboard(content);
            case UPDATE -> updateForm(content);
            case EVENT -> eventForm(content);
            case OEM -> oemForm(content);
            case GALLERY -> galleryForm(content);
            case COMMENTS -> moderation(content);
            case INQUIRIES -> inquiries(content);
        }
    }

    /**
     * Returning true consumes the back press. While busy it is swallowed, login and dashboard
     * leave it to the host, and editors return to the dashboard, which discards their draft.
     */
    boolean onBack() {
        if (busy) return true;
        if (current == Screen.LOGIN || current == Screen.DASHBOARD) return false;
        select(Screen.DASHBOARD);
        return true;
    }

    /**
     * Takes the token before forgetSession nulls it, so the background logout call still
     * authenticates. Clearing the resume state first makes the next login open the dashboard.
     */
    void clearSession() {
        String sessionToken = token;
        resumeScreen = null;
        resumeDraft = null;
        forgetSession();
        // Skips the logout call once the worker has been shut down, so no task is submitted to a
        // stopped executor.
        if (sessionToken != null && !host.worker.isShutdown()) {
            host.worker.execute(() -> {
                try {
                    host.api.post("/v1/admin/logout", new JSONObject(), sessionToken);
                } catch (ApiClient.ApiException ignored) {
                    // The local session is already cleared.
                }
            });
        }
    }

    /**
     * Leaves resumeScreen and resumeDraft untouched, which lets the 401 path in run() save them
     * before calling this.
     */
    private void forgetSession() {
        token = null;
        busy = false;
        select(Screen.LOGIN);
    }

    /**
     * Takes only content URIs, and only while an editor screen is open. A video is recognised only
     * when the resolver reports exactly video/mp4, and videos are kept only on the gallery screen.
     * Any other type is stored as a photo and checked later when encodePhoto decodes it. A new
     * Photo replaces the old one, along with its cached upload URL.
     */
    void onPhotoPicked(Uri uri) {
        boolean editorScreen = current == Screen.UPDATE || current == Screen.EVENT
                || current == Screen.OEM || current == Screen.GALLERY;
        if (uri == null || !"content".equals(uri.getScheme()) || !editorScreen) return;
        String mimeType = host.getContentResolver().getType(uri);
        boolean video = "video/mp4".equals(mimeType);
        if (video && current != Screen.GALLERY) return;
        draft.photo = new Photo(uri, video);
        host.redraw();
    }

    private void login(LinearLayout content) {
        heading(content, "Administrator login", "Sign in with your Larkfield Trading administrator account.");
        EditText administratorField = input(content, "Administrator ID", username, 80,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, 1);
        observe(administratorField, value -> username = value);
        EditText passwordField = input(content, "Password", "", 256,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, 1);
        // Keeps the password out of the view state Android saves and restores.
        passwordField.setSaveEnabled(false);
        passwordField.setImeOptions(EditorInfo.IME_ACTION_GO);
        TextView status = status(content);
        // Shared by the button and the keyboard's Go action. It validates both fields before the
        // busy check, so a repeat tap while signing in is ignored without a message.
        Runnable signIn = () -> {
            String submittedUser = value(administratorField);
            String submittedPassword = passwordField.getText().toString();
            if (submittedUser.isEmpty() || submittedPassword.isEmpty()) {
                showStatus(status, "Enter your administrator ID and password.", true);
                return;
            }
            if (busy) return;
            // The field is cleared before the request; the typed password travels only in
            // submittedPassword.
            passwordField.setText("");
            hideKeyboard(passwordField);
            run(status, "Signing in…", () -> host.api.login(submittedUser, submittedPassword), response -> {
                String sessionToken = response.optString("token");
                // A response without a token is treated as a failed sign-in, and the previous
                // session state is left as it was.
                if (sessionToken.isEmpty()) {
                    showStatus(status, "The service did not return a valid administrator session.", true);
                    return;
                }
                token = sessionToken;
                // Return to the editor that was open when the session expired.
                select(resumeScreen == null ? Screen.DASHBOARD : resumeScreen);
                if (resumeDraft != null) draft = resumeDraft;
                resumeScreen = null;
                resumeDraft = null;
                host.redraw();
            });
        };
        host.button(content, "Sign in", true, signIn);
        // The Go key runs the same sign-in path; other editor actions fall through to default
        // handling.
        passwordField.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_GO) return false;
            signIn.run();
            return true;
        });
    }

    private void dashboard(LinearLayout content) {
        heading(content, "Content management", "Publish updates and manage the company catalogue.");
        // Shows any message carried over from the previous action, such as a publish result or
        // "Signed out.".
        status(content);
        host.card(content, "Publish an update", "Company news, announcements and important notifications", () -> enter(Screen.UPDATE));
        host.card(content, "Upload a gallery photo or video", "Factory, team, product and exhibition media", () -> enter(Screen.GALLERY));
        host.card(content, "Add an event", "Trade fairs, meetings and launches", () -> enter(Screen.EVENT));
        host.card(content, "Add or update an OEM record", "Part numbers, photos and vehicle compatibility", () -> enter(Screen.OEM));
        host.card(content, "Moderate comments", "Review and approve comments on company updates", () -> enter(Screen.COMMENTS));
        host.card(content, "Quotation requests", "View customer enquiries submitted through the cart", () -> enter(Screen.INQUIRIES));
        host.button(content, "Sign out", false, () -> {
            clearSession();
            // This is set after clearSession because select() inside forgetSession clears
            // statusMessage.
            statusMessage = "Signed out.";
            host.redraw();
        });
        customerContacts(content);
    }

    /**
     * The contact list loads as soon as the dashboard is drawn and again on each refresh tap.
     */
    private void customerContacts(LinearLayout content) {
        LinearLayout panel = entry(content, "Customer Contacts");
        TextView status = host.label("Loading contacts…", 14, MainActivity.MUTED);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        panel.addView(status);
        LinearLayout rows = host.column();
        host.button(panel, "Refresh contacts", false, () -> loadCustomerContacts(rows, status));
        panel.addView(rows);
        loadCustomerContacts(rows, status);
    }

    /**
     * The container's tag marks a load in flight, so overlapping refreshes are ignored. This
     * loader does not use run() or busy. Its result is dropped if the container has left the
     * window or the session token changed meanwhile, for example after sign-out.
     */
    private void loadCustomerContacts(LinearLayout rowsContainer, TextView status) {
        String sessionToken = token;
        if (sessionToken == null || Boolean.TRUE.equals(rowsContainer.getTag())) return;
        rowsContainer.setTag(Boolean.TRUE);
        status.setText(host.tr("Loading contacts…"));
        host.worker.execute(() -> {
            JSONArray fetchedRows = null;
            String errorText = "";
            try {
                fetchedRows = host.api.array("/v1/admin/visitors", sessionToken);
            } catch (ApiClient.ApiException exception) {
                // A 401 here does not end the session; the message only tells the administrator to
                // sign in again.
                errorText = exception.statusCode == 401
                        ? "Your session expired. Sign out and sign in to refresh contacts."
                        : "Customer contacts could not be loaded. Try refreshing.";
            }
            // Copied into final locals so the UI-thread lambda can capture them.
            JSONArray loadedRows = fetchedRows;
            String loadError = errorText;
            host.runOnUiThread(() -> {
                // The flag is cleared before the staleness checks, so a discarded result never
                // blocks a later refresh.
                rowsContainer.setTag(Boolean.FALSE);
                if (!rowsContainer.isAttachedToWindow()
                        || !sessionToken.equals(token)) return;
                if (loadedRows == null) {
                    status.setText(host.tr(loadError));
                    return;
                }
                rowsContainer.removeAllViews();
                int count = loadedRows.length();
                // The count covers every array entry, including those renderVisitorRows later
                // skips for being null or having no contact.
                status.setText(count == 0 ? host.tr("No customer contacts yet.")
                        : count == 1 ? "1 contact" : count + " contacts");
                renderVisitorRows(rowsContainer, loadedRows, 0);
            });
        });
    }

    /**
     * Draws at most CONTACTS_PAGE_SIZE entries from firstIndex, then adds a "Show more" button if
     * rows remain. With 60 rows, pages cover 0–24 and 25–49 with a button after each, and 50–59
     * with no button.
     */
    private void renderVisitorRows(LinearLayout rowsContainer, JSONArray loadedRows, int firstIndex) {
        int pageEnd = Math.min(firstIndex + CONTACTS_PAGE_SIZE, loadedRows.length());
        for (int index = firstIndex; index < pageEnd; index++) {
            JSONObject visitor = loadedRows.optJSONObject(index);
            // Entries without a contact are skipped but still use up a slot in the current page.
            if (visitor == null || visitor.isNull("contact")) continue;
            LinearLayout panel = entry(rowsContainer, visitor.optString("contact"));
            String type = visitor.optString("contactType");
            String kind = "email".equals(type) ? "Email" : "phone".equals(type) ? "Phone" : "Contact";
            if (!visitor.isNull("source") && !visitor.optString("source").isEmpty()) {
                String source = visitor.optString("source");
                // Known platform names get display forms in either letter case; any other source
                // string is shown as given.
                source = "ios".equalsIgnoreCase(source) ? "iPhone"
                        : "android".equalsIgnoreCase(source) ? "Android" : source;
                kind += " · " + source;
            }
            paragraph(panel, kind);
            if (!visitor.isNull("createdAt")) {
                paragraph(panel, "Added " + displayDate(visitor.optString("createdAt")));
            }
            if (!visitor.isNull("lastSeenAt")) {
                paragraph(panel, "Last seen " + displayDate(visitor.optString("lastSeenAt")));
            }
        }
        if (pageEnd < loadedRows.length()) {
            LinearLayout controls = host.column();
            host.button(controls, "Show more contacts", false, () -> {
                // The button is removed before the next page is appended, so it never sits between
                // pages.
                rowsContainer.removeView(controls);
                renderVisitorRows(rowsContainer, loadedRows, pageEnd);
            });
            rowsContainer.addView(controls);
        }
    }

    private void updateForm(LinearLayout content) {
        editorHeading(content, "New update", "Publish company news or an important announcement.");
        field(content, "Title", "title", 150, 1);
        field(content, "Announcement", "body", 5_000, 5);
        field(content, "Category", "category", 80, 1);
        // Starts from draft.important, which defaults to true, and writes each toggle back to the
        // draft.
        Switch important = new Switch(host);
        important.setText(host.tr("Mark as important and notify subscribers"));
        important.setTextColor(MainActivity.WHITE);
        important.setTextSize(14.0F);
        important.setGravity(Gravity.CENTER_VERTICAL);
        important.setMinHeight(host.dp(48));
        important.setThumbTintList(new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_checked},
                new int[0]
        }, new int[]{MainActivity.GOLD, MainActivity.MUTED}));
        important.setChecked(draft.important);
        important.setOnCheckedChangeListener((view, checked) -> draft.important = checked);
        content.addView(important);
        photoPicker(content, false);
        TextView status = status(content);
        host.button(content, "Publish update", true, () -> {
            if (!require(status, "Enter an update title and announcement.", "title", "body")) return;
            // The timestamp is set once per draft, so a retry after a failure sends the same
            // publication time. It is an ISO-8601 instant with fractional seconds dropped.
            if (draft.publishedAt == null) {
                draft.publishedAt = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
            }
            // A snapshot of the fields at tap time for the worker to read. The Photo is shared,
            // not copied, so a URL cached during a failed attempt is reused when the same draft is
            // retried.
            Draft completed = new Draft(draft);
            String sessionToken = token;
            submit(status, "Publishing update…", "Update published.", () -> {
                JSONObject update = new JSONObject()
                        .put("id", completed.id)
                        .put("title", completed.get("title"))
                        .put("body", completed.get("body"))
                        .put("category", completed.get("category"))
                        .put("date", completed.publishedAt)
                        .put("imageURLs", photoArray(completed, sessionToken))
                        .put("isImportant", completed.important);
                return host.api.post("/v1/admin/updates", update, sessionToken);
            });
        });
    }

    private void eventForm(LinearLayout content) {
        editorHeading(content, "New event", "Add an exhibition, meeting or launch to the event list.");
        field(content, "Event name", "title", 150, 1);
        field(content, "Details", "details", 5_000, 5);
        field(content, "Location (optional)", "location", 200, 1);
        datePicker(content, "Start date", false);
        datePicker(content, "End date", true);
        photoPicker(content, false);
        TextView status = status(content);
        host.button(content, "Publish event", true, () -> {
            if (!require(status, "Enter an event name and details.", "title", "details")) return;
            // startDate is never null because Draft sets it to today and the picker only replaces
            // it, so only endDate needs a null check. Equal dates pass.
            if (draft.endDate != null && draft.endDate.isBefore(draft.startDate)) {
                showStatus(status, "The end date must be on or after the start date.", true);
                return;
            }
            Draft completed = new Draft(draft);
            String sessionToken = token;
            submit(status, "Publishing event…", "Event published.", () -> {
                JSONObject event = new JSONObject()
                        .put("id", completed.id)
                        .put("title", completed.get("title"))
                        .put("details", completed.get("details"))
                        .put("location", completed.get("location"))
                        .put("startDate", isoDate(completed.startDate))
                        .put("imageURLs", photoArray(completed, sessionToken));
                // endDate is sent only when set, so clearing it means the key is omitted from the
                // request.
                if (completed.endDate != null) event.put("endDate", isoDate(completed.endDate));
                return host.api.post("/v1/admin/events", event, sessionToken);
            });
        });
    }

    private void oemForm(LinearLayout content) {
        editorHeading(content, "Manage OEM records", "Enter a part's OEM number to add a record or update its existing details.");
        field(content, "OEM number", "oemNumber", 80, 1);
        field(content, "Product name", "productName", 150, 1);
        field(content, "Description", "description", 5_000, 4);
        field(content, "Vehicle compatibility, one per line", "compatibility", 2_000, 3);
        photoPicker(content, false);
        TextView status = status(content);
        host.button(content, "Save OEM record", true, () -> {
            if (!require(status, "Enter the OEM number, product name and description.",
                    "oemNumber", "productName", "description")) return;
            JSONArray compatibility = new JSONArray();
            // Splits on any line break, trims each line and drops blank ones. The 61st non-empty
            // line, or any line over 200 characters, stops the save before anything is sent.
            for (String line : draft.get("compatibility").split("\\R")) {
                line = line.trim();
                if (line.isEmpty()) continue;
                if (line.length() > 200 || compatibility.length() >= 60) {
                    showStatus(status, "Enter up to 60 vehicle models, with up to 200 characters per line.", true);
                    return;
                }
                compatibility.put(line);
            }
            Draft completed = new Draft(draft);
            String sessionToken = token;
            submit(status, "Saving OEM record…", "OEM record saved.", () -> {
                JSONObject oem = new JSONObject()
                        .put("id", completed.id)
                        .put("oemNumber", completed.get("oemNumber"))
                        .put("productName", completed.get("productName"))
                        .put("description", completed.get("description"))
                        .put("compatibility", compatibility);
                // Unlike updates and events, an OEM record carries a single imageURL and leaves
                // the key out when no photo is attached.
                if (completed.photo != null) oem.put("imageURL", uploadedPhoto(completed, sessionToken));
                return host.api.post("/v1/admin/oem", oem, sessionToken);
            });
        });
    }

    private void galleryForm(LinearLayout content) {
        editorHeading(content, "Upload a photo or video", "Add a photo or an MP4 up to 12 MB to the gallery.");
        photoPicker(content, true);
        field(content, "Caption or event name", "caption", 250, 2);
        TextView status = status(content);
        host.button(content, "Publish to gallery", true, () -> {
            // The gallery requires media; captions are optional.
            if (draft.photo == null) {
                showStatus(status, "Choose a photo or MP4 video to publish.", true);
                return;
            }
            Draft completed = new Draft(draft);
            String sessionToken = token;
            submit(status, "Uploading…", "Published to the gallery.", () -> host.api.post("/v1/admin/gallery",
                    new JSONObject().put("id", completed.id)
                            .put("url", uploadedPhoto(completed, sessionToken))
                            .put("caption", completed.get("caption")), sessionToken));
        });
    }

    /**
     * The first draw shows only the heading and Refresh while listRefresh fetches. The fetch
     * callback stores rows and redraws, and the second pass renders them.
     */
    private void moderation(LinearLayout content) {
        editorHeading(content, "Moderate comments", "Approve or hide visitor comments on company updates.");
        TextView status = status(content);
        listRefresh(content, status, "/v1/admin/comments");
        if (rows == null) return;
        if (rows.length() == 0) paragraph(content, "There are no comments to review.");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null) continue;
            String id = row.optString("id");
            String displayName = row.optString("displayName", "Guest");
            String visibility = row.optString("status", "pending");
            LinearLayout panel = entry(content, displayName);
            paragraph(panel, row.optString("message"));
            paragraph(panel, "Comment status · " + visibility);
            // Each comment offers only the transitions away from its current status, and none at
            // all without an id. A pending comment gets both buttons.
            if (!id.isEmpty() && !"approved".equals(visibility)) {
                host.button(panel, "Approve comment", true, () -> changeComment(status, id, "approved"));
            }
            if (!id.isEmpty() && !"hidden".equals(visibility)) {
                host.button(panel, "Hide comment", false, () -> changeComment(status, id, "hidden"));
            }
        }
    }

    private void inquiries(LinearLayout content) {
        editorHeading(content, "Quotation requests", "Review requests and contact details submitted by customers.");
        TextView status = status(content);
        listRefresh(content, status, "/v1/admin/inquiries");
        if (rows == null) return;
        if (rows.length() == 0) paragraph(content, "There are no quotation requests yet.");
        for (int index = 0; index < rows.length(); index++) {
            JSONObject inquiry = rows.optJSONObject(index);
            if (inquiry == null) continue;
            LinearLayout panel = entry(content, contactLabel(inquiry));
            String submissionDate = inquiry.optString("date");
            if (!submissionDate.isEmpty()) paragraph(panel, displayDate(submissionDate));
            JSONArray itemArray = inquiry.optJSONArray("items");
            if (itemArray != null) {
                for (int itemIndex = 0; itemIndex < itemArray.length(); itemIndex++) {
                    JSONObject requestedItem = itemArray.optJSONObject(itemIndex);
                    if (requestedItem == null) continue;
                    String productName = requestedItem.optString("productName");
                    // Uses the id when oemNumber is missing. The name is added in parentheses
                    // unless it is empty or equals the identifier, so "Brake pad" with "X1" and
                    // quantity 4 shows "Brake pad (X1) · 4 pcs". A missing quantity shows 0.
                    String identifier = requestedItem.optString("oemNumber", requestedItem.optString("id"));
                    String itemName = productName.isEmpty() || productName.equals(identifier)
                            ? identifier : productName + " (" + identifier + ")";
                    paragraph(panel, itemName + " · " + requestedItem.optInt("quantity") + " pcs");
                }
            }
            String note = inquiry.optString("note");
            if (!note.isEmpty()) paragraph(panel, note);
        }
    }

    /**
     * The automatic fetch runs once per screen visit, because select() resets requestedRows. Later
     * fetches come only from the Refresh button.
     */
    private void listRefresh(LinearLayout content, TextView status, String path) {
        host.button(content, "Refresh", false, () -> fetchRows(status, path));
        if (!requestedRows) fetchRows(status, path);
    }

    private void fetchRows(TextView status, String path) {
        // Set before the request starts, so the redraw that follows the result does not trigger
        // another automatic fetch.
        requestedRows = true;
        String sessionToken = token;
        run(status, "Loading…", () -> host.api.array(path, sessionToken), array -> {
            rows = array;
            showStatus(status, "", false);
            host.redraw();
        });
    }

    /**
     * The status change and the list re-fetch run in one worker task, so the redrawn list shows
     * the server state after the change.
     */
    private void changeComment(TextView status, String id, String commentStatus) {
        String sessionToken = token;
        run(status, "Updating comment…", () -> {
            host.api.patch("/v1/admin/comments/" + Uri.encode(id),
                    new JSONObject().put("status", commentStatus), sessionToken);
            return host.api.array("/v1/admin/comments", sessionToken);
        }, array -> {
            rows = array;
            showStatus(status, "Comment updated.", false);
            host.redraw();
        });
    }

    /**
     * On success it returns to the dashboard and sets the message after select(), which would
     * otherwise clear it. A response whose androidDelivery is "queued" gets a different message.
     */
    private void submit(TextView status, String pendingMessage, String message, Task<JSONObject> task) {
        if (busy) return;
        View focused = host.getCurrentFocus();
        if (focused != null) hideKeyboard(focused);
        run(status, pendingMessage, task, response -> {
            select(Screen.DASHBOARD);
            statusMessage = "queued".equals(response.optString("androidDelivery"))
                    ? "Published. Queued for Android subscribers." : message;
            host.redraw();
            host.refreshContent();
        });
    }

    /**
     * Runs the task on the worker and delivers the result or error on the UI thread, where busy is
     * cleared. A callback is skipped entirely if the screen changed or the activity is finishing
     * or destroyed.
     */
    private <T> void run(TextView status, String pendingMessage, Task<T> task, Done<T> done) {
        if (busy) return;
        busy = true;
        long submissionGeneration = screenGeneration;
        showStatus(status, pendingMessage, false);
        host.worker.execute(() -> {
            try {
                T result = task.perform();
                host.runOnUiThread(() -> {
                    if (!isActive(submissionGeneration)) return;
                    busy = false;
                    done.complete(result);
                });
            } catch (Exception exception) {
                host.runOnUiThread(() -> {
                    if (!isActive(submissionGeneration)) return;
                    busy = false;
                    // Off the login screen, a 401 saves the live draft, not the snapshot, then
                    // signs out locally. On the login screen it falls through and shows the
                    // exception message as an ordinary error.
                    if (current != Screen.LOGIN && exception instanceof ApiClient.ApiException api
                            && api.statusCode == 401) {
                        resumeScreen = current;
                        resumeDraft = draft;
                        forgetSession();
                        statusMessage = "Your administrator session expired. Sign in to continue.";
                        errorMessage = true;
                        host.redraw();
                        return;
                    }
                    String message = exception.getMessage();
                    // Used when the exception has no message or only whitespace.
                    if (message == null || message.trim().isEmpty()) {
                        message = "The request could not be completed. Please try again.";
                    }
                    showStatus(status, message, true);
                });
            }
        });
    }

    /**
     * Callbacks must not touch views or state after a screen change or activity teardown.
     */
    private boolean isActive(long generation) {
        return generation == screenGeneration && !host.isFinishing() && !host.isDestroyed();
    }

    /**
     * Values are trimmed, so whitespace-only input counts as empty. The first missing key shows
     * the message and stops the check.
     */
    private boolean require(TextView status, String message, String... keys) {
        for (String key : keys) {
            if (draft.get(key).isEmpty()) {
                showStatus(status, message, true);
                return false;
            }
        }
        return true;
    }

    /**
     * Gives an empty array when no photo is attached, otherwise a one-element array holding the
     * uploaded public URL.
     */
    private JSONArray photoArray(Draft completed, String sessionToken) throws Exception {
        return completed.photo == null ? new JSONArray()
                : new JSONArray().put(uploadedPhoto(completed, sessionToken));
    }

    /**
     * A cached URL skips all work. Otherwise it prepares the bytes, asks the service for an upload
     * target named after the draft id, requires an https public URL, and uploads. The URL is
     * cached only after the upload succeeds, so a failure at any step leaves the next attempt
     * starting over.
     */
    private String uploadedPhoto(Draft completed, String sessionToken) throws Exception {
        Photo photo = completed.photo;
        if (photo.uploadedUrl != null) return photo.uploadedUrl;
        // Preparing the file first means an unreadable or oversized file fails before any upload
        // address is requested.
        byte[] body = photo.video ? readVideo(photo.uri) : encodePhoto(photo.uri);
        String contentType = photo.video ? "video/mp4" : "image/jpeg";
        JSONObject target = host.api.post("/v1/admin/media/upload-url",
                new JSONObject().put("filename", "larkfield-" + completed.id + (photo.video ? ".mp4" : ".jpg"))
                        .put("contentType", contentType), sessionToken);
        String uploadUrl = target.optString("uploadURL");
        String publicUrl = target.optString("publicURL");
        if (uploadUrl.isEmpty() || !publicUrl.startsWith("https://")) {
            throw new IOException("The service did not provide a valid upload address.");
        }
        host.api.upload(uploadUrl, contentType, body);
        photo.uploadedUrl = publicUrl;
        return publicUrl;
    }

    /**
     * Reads in 8 KiB chunks and fails before writing a chunk that would pass MAX_VIDEO_BYTES, so
     * memory never holds more than the limit. A missing stream and an empty file both fail with
     * their own messages.
     */
    private byte[] readVideo(Uri uri) throws IOException {
        try (InputStream input = host.getContentResolver().openInputStream(uri);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            if (input == null) throw new IOException("This MP4 video could not be opened.");
            byte[] buffer = new byte[8 * 1024];
            int byteCount;
            while ((byteCount = input.read(buffer)) != -1) {
                if (output.size() + byteCount > MAX_VIDEO_BYTES) {
                    throw new IOException("Choose an MP4 video up to 12 MB.");
                }
                output.write(buffer, 0, byteCount);
            }
            if (output.size() == 0) throw new IOException("This MP4 video is empty.");
            return output.toByteArray();
        }
    }

    private byte[] encodePhoto(Uri uri) throws IOException {
        // First pass: reads only the dimensions, without allocating pixels, to choose a sample
        // size.
        BitmapFactory.Options probe = new BitmapFactory.Options();
        probe.inJustDecodeBounds = true;
        try (InputStream input = host.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(input, null, probe);
        }
        // Both dimensions stay below 1 when the stream is not an image Android can decode.
        if (probe.outWidth < 1 || probe.outHeight < 1) {
            throw new IOException("Choose a photo that Android can open.");
        }
        BitmapFactory.Options decode = new BitmapFactory.Options();
        int longest = Math.max(probe.outWidth, probe.outHeight);
        decode.inSampleSize = 1;
        while (longest / decode.inSampleSize > MAX_PHOTO_SIDE * 2) decode.inSampleSize *= 2;
        Bitmap bitmap;
        try (InputStream input = host.getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(input, null, decode);
        }
        if (bitmap == null) throw new IOException("This photo could not be opened.");
        Bitmap scaled = null;
        Bitmap upright = null;
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // Scales the longest side down to 1600 px; smaller bitmaps keep their size and are
            // reused as they are.
            float scale = (float) MAX_PHOTO_SIDE / Math.max(width, height);
            scaled = scale < 1.0F ? Bitmap.createScaledBitmap(bitmap,
                    Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)), true)
                    : bitmap;
            upright = orientPhoto(uri, scaled);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // Encodes at JPEG quality 84 into memory; a false return becomes an IOException.
            if (!upright.compress(Bitmap.CompressFormat.JPEG, 84, output)) {
                throw new IOException("This photo could not be prepared for upload.");
            }
            return output.toByteArray();
        } finally {
            // A rotated bitmap must be closed even when JPEG encoding fails.
            if (upright != null && upright != scaled && upright != bitmap) upright.recycle();
            // The decoded bitmap is always recycled, and the scaled copy only when it is a
            // separate object.
            if (scaled != null && scaled != bitmap) scaled.recycle();
            bitmap.recycle();
        }
    }

    /**
     * Reads EXIF orientation from a third, separate stream. Each of the eight EXIF orientations
     * maps to a rotation, a mirror or both. Normal, missing or unreadable metadata returns the
     * source bitmap itself, which the finally block in encodePhoto relies on to avoid recycling
     * twice.
     */
    private Bitmap orientPhoto(Uri uri, Bitmap source) {
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        try (InputStream metadata = host.getContentResolver().openInputStream(uri)) {
            if (metadata != null) {
                orientation = new ExifInterface(metadata).getAttributeInt(
                        ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            }
        } catch (IOException ignored) {
            // Photo orientation metadata is optional.
        }
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1, 1);
            case ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180);
            case ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1, -1);
            // Transpose is a 90° rotation followed by a horizontal mirror; transverse below uses
            // 270°.
            case ExifInterface.ORIENTATION_TRANSPOSE -> {
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
            }
            case ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90);
            case ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.setRotate(270);
                matrix.postScale(-1, 1);
            }
            case ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(270);
            default -> {
                return source;
            }
        }
        // Draws the whole source through the matrix with filtering; the result is a new bitmap
        // with the corrected width and height.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    private void photoPicker(LinearLayout content, boolean includeVideo) {
        String buttonText = current == Screen.GALLERY ? "Choose photo or MP4 video"
                : draft.photo == null ? (includeVideo ? "Choose photo" : "Attach a photo")
                : "Change selected photo";
        boolean allowVideo = current == Screen.GALLERY;
        host.button(content, buttonText, false, () -> {
            if (busy) return;
            Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(allowVideo ? "*/*" : "image/*");
            if (allowVideo) {
                picker.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/mp4"});
            }
            try {
                host.startActivityForResult(picker, PHOTO_REQUEST);
            } catch (ActivityNotFoundException exception) {
                Toast.makeText(host, "No photo picker is available.", Toast.LENGTH_SHORT).show();
            }
        });
        if (draft.photo != null) {
            paragraph(content, draft.photo.video ? "Video selected" : "Photo selected");
            if (!includeVideo) host.button(content, "Remove photo", false, () -> {
                if (busy) return;
                draft.photo = null;
                host.redraw();
            });
        }
    }

    /**
     * The label shows the stored date or "(optional)". The picker uses zero-based months, so month
     * 0 becomes January through month + 1, and the stored month value is reduced by one when the
     * dialog opens.
     */
    private void datePicker(LinearLayout content, String prefix, boolean end) {
        LocalDate initial = end ? draft.endDate : draft.startDate;
        host.button(content, prefix + (initial == null ? " (optional)" : " · " + initial), false, () -> {
            if (busy) return;
            // An unset end date opens the picker at the start date.
            LocalDate fallback = initial == null ? draft.startDate : initial;
            new DatePickerDialog(host, (picker, year, month, day) -> {
                LocalDate selected = LocalDate.of(year, month + 1, day);
                if (end) draft.endDate = selected;
                else draft.startDate = selected;
                host.redraw();
            }, fallback.getYear(), fallback.getMonthValue() - 1, fallback.getDayOfMonth()).show();
        });
        // Only the end date can be cleared; the start date always keeps a value.
        if (end && initial != null) host.button(content, "Clear end date", false, () -> {
            draft.endDate = null;
            host.redraw();
        });
    }

    /**
     * OEM numbers get capital letters and no suggestions, and other fields capitalise sentences.
     * Each edit writes the untrimmed text into draft.values under the key, so typing survives
     * redraws.
     */
    private void field(LinearLayout content, String title, String key, int maxLength, int lines) {
        int type = "oemNumber".equals(key)
                ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        if (lines > 1) type |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        EditText editor = input(content, title, draft.get(key), maxLength, type, lines);
        observe(editor, value -> draft.values.put(key, value));
    }

    /**
     * Adds a label tied to the editor through setLabelFor for accessibility. Multi-line editors
     * grow from lines to lines + 5 rows, and single-line ones keep a 48 dp minimum touch height.
     * The LengthFilter caps input at maxLength characters.
     */
    private EditText input(LinearLayout content, String title, String initial, int maxLength, int type, int lines) {
        TextView label = host.label(title, 13, MainActivity.MUTED);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        labelParams.topMargin = host.dp(12);
        labelParams.bottomMargin = host.dp(6);
        content.addView(label, labelParams);

        EditText editor = new EditText(host);
        editor.setId(View.generateViewId());
        label.setLabelFor(editor.getId());
        editor.setTextColor(MainActivity.WHITE);
        editor.setTextSize(16.0F);
        editor.setInputType(type);
        if (lines > 1) {
            editor.setMinLines(lines);
            editor.setMaxLines(lines + 5);
            editor.setGravity(Gravity.TOP | Gravity.START);
        } else {
            editor.setSingleLine(true);
            editor.setMinHeight(host.dp(48));
        }
        editor.setPadding(host.dp(13), host.dp(11), host.dp(13), host.dp(11));
        editor.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        // The text is set before observe() attaches its watcher, so filling in the initial value
        // does not report a change.
        editor.setText(initial);
        editor.setBackground(panel(FIELD, 13));
        content.addView(editor, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return editor;
    }

    /**
     * Reports the full text after every change, including each keystroke and paste.
     */
    private void observe(EditText editor, TextChanged observer) {
        editor.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
                observer.changed(value.toString());
            }
            @Override public void afterTextChanged(Editable value) {}
        });
    }

    /**
     * Ignored while busy, so a screen change never invalidates a request that is still in flight.
     */
    private void enter(Screen screen) {
        if (busy) return;
        select(screen);
        host.redraw();
    }

    private void editorHeading(LinearLayout content, String title, String subtitle) {
        // The back button goes through enter(), so it does nothing while a request is running.
        host.button(content, "Back to content management", false, this::leaveEditor);
        heading(content, title, subtitle);
    }

    private void leaveEditor() { enter(Screen.DASHBOARD); }

    /**
     * Resets the draft, list rows, fetch flag and status for the new screen, so nothing carries
     * over between screens.
     */
    private void select(Screen screen) {
        current = screen;
        draft = new Draft();
        rows = null;
        requestedRows = false;
        statusMessage = "";
        errorMessage = false;
        // Dropped so showStatus does not write into a label from the old screen's view tree.
        visibleStatus = null;
        // Invalidate callbacks from work started on the previous screen.
        screenGeneration++;
    }

    private void heading(LinearLayout content, String title, String subtitle) {
        TextView heading = host.label(title, 27, MainActivity.WHITE);
        heading.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.topMargin = host.dp(6);
        content.addView(heading, params);
        paragraph(content, subtitle);
    }

    private LinearLayout entry(LinearLayout content, String title) {
        LinearLayout panel = host.column();
        panel.setPadding(host.dp(15), host.dp(14), host.dp(15), host.dp(14));
        panel.setBackground(panel(MainActivity.CARD, 17));
        TextView heading = host.label(title, 17, MainActivity.WHITE);
        heading.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        panel.addView(heading);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.topMargin = host.dp(10);
        content.addView(panel, params);
        return panel;
    }

    private void paragraph(LinearLayout content, String value) {
        TextView label = host.label(value, 14, MainActivity.MUTED);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.topMargin = host.dp(7);
        params.bottomMargin = host.dp(5);
        content.addView(label, params);
    }

    /**
     * The newest status label becomes the target for later showStatus calls and immediately shows
     * any carried-over message.
     */
    private TextView status(LinearLayout content) {
        TextView label = host.label("", 14, MainActivity.MUTED);
        label.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.topMargin = host.dp(12);
        params.bottomMargin = host.dp(7);
        content.addView(label, params);
        visibleStatus = label;
        showStatus(label, statusMessage, errorMessage);
        return label;
    }

    /**
     * Stores the message so the next redraw shows it again. It writes to the current screen's
     * label when one exists, because callbacks may still hold a label from an earlier redraw. An
     * empty message hides the label.
     */
    private void showStatus(TextView label, String value, boolean error) {
        statusMessage = value;
        errorMessage = error;
        TextView writable = visibleStatus != null ? visibleStatus : label;
        writable.setTextColor(error ? ERROR : MainActivity.GOLD);
        writable.setText(host.tr(value));
        writable.setVisibility(value.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Builds the rounded, stroked background shared by input fields and entry panels.
     */
    private GradientDrawable panel(int fill, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(host.dp(radius));
        drawable.setStroke(host.dp(1), STROKE);
        return drawable;
    }

    private static String value(EditText field) { return field.getText().toString().trim(); }

    /**
     * Sends local midnight of the date as a UTC instant. In a zone two hours ahead of UTC, the
     * stored instant is 22:00 UTC on the previous day.
     */
    private static String isoDate(LocalDate date) {
        return date.atStartOfDay(ZoneId.systemDefault()).toInstant().toString();
    }

    /**
     * Converts a server instant to a local calendar date; text that is not an ISO instant is shown
     * unchanged.
     */
    private static String displayDate(String isoDate) {
        try {
            return Instant.parse(isoDate).atZone(ZoneId.systemDefault()).toLocalDate().toString();
        } catch (DateTimeParseException ignored) {
            return isoDate;
        }
    }

    /**
     * For a contact object, email is preferred, then phone, then "Customer". Otherwise a plain
     * contact string is used, with the same fallback.
     */
    private static String contactLabel(JSONObject inquiry) {
        JSONObject contact = inquiry.optJSONObject("contact");
        if (contact == null) return inquiry.optString("contact", "Customer");
        return contact.optString("email", contact.optString("phone", "Customer"));
    }

    private void hideKeyboard(View focus) {
        InputMethodManager keyboard = host.getSystemService(InputMethodManager.class);
        if (keyboard != null) keyboard.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }

    /**
     * Screens reachable in the console; open() must have a case for each.
     */
    private enum Screen { LOGIN, DASHBOARD, UPDATE, EVENT, OEM, GALLERY, COMMENTS, INQUIRIES }

    /**
     * Work run on the worker thread; any exception it throws is reported on the UI thread.
     */
    private interface Task<T> { T perform() throws Exception; }

    /**
     * Called on the UI thread with a task's result, only while the screen that started it is still
     * active.
     */
    private interface Done<T> { void complete(T result); }

    private interface TextChanged { void changed(String value); }

    /**
     * Form state for one editor visit. The random id names the record and its media file, and
     * copies keep it, so every retry of one draft targets the same record. New drafts default to
     * the "Company News" category, today's start date and the important flag set.
     */
    private static final class Draft {
        final String id;
        final Map<String, String> values = new HashMap<>();
        String publishedAt;
        LocalDate startDate = LocalDate.now();
        LocalDate endDate;
        boolean important = true;
        Photo photo;

        Draft() {
            id = UUID.randomUUID().toString();
            values.put("category", "Company News");
        }
        /**
         * Copies the values map and dates, but shares the Photo so an upload URL cached by a
         * worker is visible to the live draft.
         */
        Draft(Draft source) {
            id = source.id;
            publishedAt = source.publishedAt;
            values.putAll(source.values);
            startDate = source.startDate;
            endDate = source.endDate;
            important = source.important;
            photo = source.photo;
        }
        /**
         * Missing keys read as an empty string, and all values come back trimmed.
         */
        String get(String key) { return values.getOrDefault(key, "").trim(); }
    }

    /**
     * A picked attachment; video is fixed when it is chosen and decides how the file is read and
     * what content type is sent.
     */
    private static final class Photo {
        final Uri uri;
        final boolean video;
        String uploadedUrl; // Reused on retry so the file is uploaded only once.

        Photo(Uri uri, boolean video) {
            this.uri = uri;
            this.video = video;
        }
    }

}
