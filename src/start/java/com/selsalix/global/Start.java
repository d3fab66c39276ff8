/*
 * The start: the stand-in service (stubs/) and MainActivity on Robolectric, which is Android here.
 * It reads typed lines from standard input, one action each, and lets background work and UI
 * callbacks finish after each; then it prints the toasts shown and the activities started in other
 * apps. The commands are listed in the README. Once the app has closed (Back on Home), the next
 * command starts it again, as its launcher icon would.
 */
package com.selsalix.global;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selsalix.standin.StandInService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs as one JUnit test on Robolectric with native graphics, so rendering and the shot command
 * draw real pixels; the qualifiers fix a 400 by 800dp screen at hdpi, which is 600 by 1200 pixels
 * at density 1.5.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-hdpi")
public class Start {
    /**
     * launch registers PickedFiles under this authority, and pick builds content URIs with it, so
     * the two must match.
     */
    private static final String FILES = "com.selsalix.global.start.files";

    /**
     * Null while the app is closed; perform then relaunches before any command other than job,
     * notifications and open.
     */
    private ActivityController<MainActivity> controller;
    /**
     * The shadow keeps returning the last permission request, so the one already answered is
     * remembered here to stop it from counting as pending again.
     */
    private ShadowActivity.PermissionsRequest answered;
    /**
     * The shown-toast list only grows, so this index marks how many have been printed already.
     */
    private int toastsSeen;
    /**
     * The web view whose starting page link has already pushed into history, so that page is
     * pushed only once.
     */
    private WebView linked;
    /**
     * Collects the lines of one run call and is cleared at its start.
     */
    private final StringBuilder output = new StringBuilder();

    public static void main(String[] args) throws Exception {
        // The service is started before JUnit runs the test; the exit code is 0 only when the test
        // passed.
        StandInService.start();
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(failure -> failure.getException().printStackTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Patched before launch, so requests the app sends while starting can already use PATCH.
        allowPatch();
        launch();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Reads until end of input or a line that is "quit"; blank lines and lines starting with #
        // are skipped.
        for (String line; (line = input.readLine()) != null && !line.trim().equals("quit"); ) {
            if (!line.isBlank() && !line.trim().startsWith("#")) System.out.print(run(line.trim()));
        }
        // An app still open is taken through pause, stop and destroy so its lifecycle ends.
        if (controller != null) controller.pause().stop().destroy();
    }

    /**
     * Android's HttpURLConnection sends PATCH, which the JDK's refuses; the JDK's stands in for it
     * here, so it learns PATCH in place of TRACE, which the app never sends.
     */
    private static void allowPatch() {
        // Reflection reaches the JDK's private list of request methods, which setRequestMethod
        // checks against.
        String[] methods = ReflectionHelpers.getStaticField(java.net.HttpURLConnection.class, "methods");
        int trace = java.util.Arrays.asList(methods).indexOf("TRACE");
        // Once TRACE has been replaced it is no longer found, so later calls, as from open, leave
        // the list unchanged.
        if (trace >= 0) methods[trace] = "PATCH";
    }

    /** Starts the stand-in with fresh state and the app from its launcher icon. */
    static Start open() throws Exception {
        StandInService.start();
        StandInService.reset();
        allowPatch();
        Start start = new Start();
        start.launch();
        return start;
    }

    /** Runs each command, then lets the app settle; returns what was printed. */
    String run(String... commands) throws Exception {
        // Cleared so the returned text holds only this call's lines.
        output.setLength(0);
        for (String command : commands) {
            say("> " + command);
            try {
                // A runtime failure or failed assertion becomes a "! " line and later commands
                // still run; checked exceptions propagate.
                perform(command);
            } catch (RuntimeException | AssertionError failure) {
                say("! " + failure);
            }
            // Settling and reporting follow every command, failed ones too, so toasts and started
            // activities print under the command that caused them.
            settle();
            report();
        }
        return output.toString();
    }

    private void say(Object line) {
        output.append(line).append('\n');
    }

    private void perform(String line) throws Exception {
        // The first word is the command and the trimmed remainder its argument, e.g. "tap Save
        // draft" gives "tap" and "Save draft".
        int space = line.indexOf(' ');
        String command = space < 0 ? line : line.substring(0, space);
        String rest = space < 0 ? "" : line.substring(space + 1).trim();
        // job, notifications and open need no running activity; open launches the app itself with
        // the notification's intent.
        if (command.equals("job")) { job(); return; }
        if (command.equals("notifications")) { notifications(); return; }
        if (command.equals("open")) { open(Integer.parseInt(rest)); return; }
        // Any other command first restarts a closed app from the launcher and prints a note.
        if (controller == null) {
            say("(the app starts again)");
            launch();
        }
        switch (command) {
            case "tap" -> tap(rest);
            case "type" -> type(rest);
            case "back" -> back();
            case "screen" -> screen();
            case "shot" -> shot(rest);
            case "pick" -> pick(rest);
            case "date" -> date(rest);
            case "allow" -> answerPermission(true);
            case "link" -> link(rest);
            case "recreate" -> controller.recreate();
            case "clipboard" -> clipboard();
            default -> say("! unknown command: " + command);
        }
    }

    private void launch() throws InterruptedException {
        launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    private void launch(Intent intent) throws InterruptedException {
        // Registered again on each launch so picked content URIs resolve when the app opens them.
        Robolectric.setupContentProvider(PickedFiles.class, FILES);
        intent.setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        // setup takes the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Startup work finishes before the first command is read.
        settle();
    }

    MainActivity activity() { return controller.get(); }

    private Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The shown list can still hold dialogs that are no longer showing, so it is searched from
        // the newest and isShowing is checked.
        for (int index = shown.size() - 1; index >= 0; index--) {
            if (shown.get(index).isShowing()) return shown.get(index);
        }
        return null;
    }

    private View top() {
        Dialog dialog = dialog();
        // Commands act on the dialog's window while one shows, otherwise on the activity's.
        return (dialog != null ? dialog.getWindow() : activity().getWindow()).getDecorView();
    }

    /** Taps the first shown view, list item or dialog button whose text or description matches. */
    private void tap(String text) {
        // The exact pass covers every view before any prefix match is tried, so "Save" taps a
        // "Save" button even when a "Save draft" button comes earlier.
        for (boolean exact : new boolean[] {true, false}) {
            for (View view : views(top())) {
                // List rows are matched by the string form of their adapter item and clicked
                // through the list, with no row view.
                if (view instanceof AdapterView<?> list && list.getAdapter() != null) {
                    for (int index = 0; index < list.getAdapter().getCount(); index++) {
                        if (matches(String.valueOf(list.getAdapter().getItem(index)), text, exact)) {
                            list.performItemClick(null, index, list.getAdapter().getItemId(index));
                            return;
                        }
                    }
                }
                if (!matches(label(view), text, exact) && !matches(view.getContentDescription(), text, exact)) continue;
                View target = view;
                // The matched text is often a label inside a clickable row, so the nearest
                // clickable ancestor takes the tap.
                while (target != null && !target.isClickable()) {
                    target = target.getParent() instanceof View parent ? parent : null;
                }
                // With no clickable ancestor the search moves on to the next view.
                if (target == null) continue;
                // A disabled target is reported and not clicked, and the search still ends.
                if (!target.isEnabled()) say("(that is disabled)");
                else target.performClick();
                return;
            }
        }
        say("! nothing to tap: " + text);
    }

    private static boolean matches(CharSequence value, String text, boolean exact) {
        if (value == null) return false;
        String shown = value.toString().trim();
        // In prefix mode an empty shown value never matches, even when the query is empty.
        return exact ? shown.equals(text) : !shown.isEmpty() && shown.startsWith(text);
    }

    private static CharSequence label(View view) {
        // EditText is a TextView too, but its text is input, not a label, so it is left out.
        return view instanceof TextView text && !(view instanceof EditText) ? text.getText() : null;
    }

    /** Types into the field whose hint, description or label matches. */
    private void type(String rest) {
        // The separator is searched in rest plus a space, so "Name =" still splits: equals is 5,
        // name is "Name", and min(6, 8) gives an empty value.
        int equals = (rest + " ").indexOf(" = ");
        String name = equals < 0 ? rest : rest.substring(0, equals).trim();
        // A typed \n becomes a line break, so text with several lines fits on one command line.
        String value = equals < 0 ? "" : rest.substring(Math.min(rest.length(), equals + 3)).replace("\\n", "\n");
        List<View> views = views(top());
        for (View view : views) {
            if (!(view instanceof EditText field)) continue;
            boolean labelled = false;
            for (View other : views) {
                // A TextView names a field through labelFor, which needs the field to have an id.
                if (other instanceof TextView text && other.getId() != View.NO_ID
                        && text.getLabelFor() == field.getId() && matches(text.getText(), name, true)) labelled = true;
            }
            if (labelled || matches(field.getHint(), name, true) || matches(field.getContentDescription(), name, true)) {
                // Focus, text and a cursor at the end leave the field as typing would.
                field.requestFocus();
                field.setText(value);
                field.setSelection(field.length());
                return;
            }
        }
        say("! no field named: " + name);
    }

    private void back() {
        // An open permission prompt takes Back first and counts as a denial.
        if (pendingPermission() != null) { answerPermission(false); return; }
        Dialog dialog = dialog();
        if (dialog != null) { dialog.onBackPressed(); return; }
        WebView web = webView();
        // The URL before Back is kept to tell whether Back moved through the page's history.
        String page = web == null ? null : web.getOriginalUrl();
        activity().onBackPressed();
        // A step back through the page's history starts that page again.
        if (web != null && web == webView() && !page.equals(web.getOriginalUrl())) {
            // The page's client is told that the earlier page starts again.
            shadowWeb(web).getWebViewClient().onPageStarted(web, web.getOriginalUrl(), null);
        }
    }

    private ShadowActivity.PermissionsRequest pendingPermission() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity()).getLastRequestedPermission();
        // Compared by identity, so the same request object is never answered twice.
        return request == answered ? null : request;
    }

    private void answerPermission(boolean allow) {
        ShadowActivity.PermissionsRequest request = pendingPermission();
        if (request == null) { say("! no permission request is open"); return; }
        answered = request;
        // The array starts as zeros, which is PERMISSION_GRANTED; granting on the application
        // makes checkSelfPermission agree with the result.
        int[] results = new int[request.requestedPermissions.length];
        if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        else java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        say(allow ? "(permission allowed)" : "(permission denied)");
        // The result goes straight to the activity's callback, as the system prompt would send it.
        activity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private void screen() {
        // The activity is printed first, then a showing dialog under a separator.
        print(activity().getWindow().getDecorView());
        Dialog dialog = dialog();
        if (dialog != null) {
            say("-- dialog --");
            print(dialog.getWindow().getDecorView());
        }
        if (pendingPermission() != null) say("-- Android asks: allow notifications? (allow / back) --");
    }

    private void print(View root) {
        for (View view : views(root)) {
            // The order matters because CompoundButton extends Button, and Button and EditText
            // extend TextView; the specific types are tested first.
            if (view instanceof EditText field) {
                say("[" + (field.getHint() == null ? "" : field.getHint() + ": ") + field.getText() + "]"
                        + (field.getError() == null ? "" : "  ! " + field.getError()));
            } else if (view instanceof CompoundButton check) {
                say((check.isChecked() ? "(x) " : "( ) ") + check.getText());
            } else if (view instanceof Button button) {
                say("[ " + button.getText() + " ]" + (button.isEnabled() ? "" : " (disabled)"));
            } else if (view instanceof TextView text && text.length() > 0) {
                say(text.getText());
            } else if (view instanceof ImageView image && image.getContentDescription() != null) {
                say("<image: " + image.getContentDescription() + ">");
            } else if (view instanceof WebView web) {
                say("<web page: " + web.getOriginalUrl() + ">");
            } else if (view instanceof AdapterView<?> list && list.getAdapter() != null) {
                for (int index = 0; index < list.getAdapter().getCount(); index++) {
                    // A checked mark appears only for AbsListView rows, such as list choices.
                    boolean checked = list instanceof android.widget.AbsListView absList && absList.isItemChecked(index);
                    say((checked ? " (x) " : " - ") + list.getAdapter().getItem(index));
                }
            }
        }
    }

    /** The shown views under root, depth first. */
    private static List<View> views(View root) {
        List<View> found = new ArrayList<>();
        // An invisible or gone view hides its whole subtree.
        if (root.getVisibility() != View.VISIBLE) return found;
        found.add(root);
        // Children of lists and web views are not walked; lists are read through their adapters
        // and web pages by URL.
        if (root instanceof ViewGroup group && !(root instanceof AdapterView) && !(root instanceof WebView)) {
            for (int index = 0; index < group.getChildCount(); index++) found.addAll(views(group.getChildAt(index)));
        }
        return found;
    }

    private void shot(String name) throws Exception {
        View decor = activity().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog dialog = dialog();
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            // The 0x99 alpha dims the activity to about 60 percent black under the dialog, as a
            // shown dialog would.
            canvas.drawColor(0x99000000);
            // The dialog is centred, e.g. a 500 pixel dialog on a 600 pixel screen is shifted 50
            // pixels right.
            canvas.translate((decor.getWidth() - window.getWidth()) / 2f, (decor.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        try (FileOutputStream output = new FileOutputStream(name)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        say("(saved " + new File(name).getAbsolutePath() + ")");
    }

    /** Answers the open document picker with a file of this machine. */
    private void pick(String name) {
        // The activity's next request started for a result, which is the open picker; it is
        // checked before the file.
        ShadowActivity.IntentForResult request = shadowOf(activity()).getNextStartedActivityForResult();
        File file = new File(name).getAbsoluteFile();
        if (request == null) { say("! no picker is open"); return; }
        if (!file.isFile()) { say("! no such file: " + file); return; }
        // The content URI carries the file's absolute path, which PickedFiles opens back as a
        // file.
        Uri picked = new Uri.Builder().scheme("content").authority(FILES).path(file.getPath()).build();
        // The chosen file returns to the activity as RESULT_OK with the URI as its data.
        shadowOf(activity()).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picked));
    }

    private void date(String value) {
        if (!(dialog() instanceof DatePickerDialog picker)) { say("! no date picker is open"); return; }
        // The value must be ISO year-month-day; anything else throws and prints as a failure line.
        LocalDate date = LocalDate.parse(value);
        // DatePicker months count from 0 while LocalDate counts from 1, so month 3 becomes 2.
        picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Follows a link on the open web page, through the page's client as a tap on it would. */
    private void link(String url) {
        WebView web = webView();
        if (web == null) { say("! no web page is open"); return; }
        WebViewClient client = shadowWeb(web).getWebViewClient();
        Uri address = Uri.parse(url);
        // The request looks like a tap in the main frame: a GET with a gesture, no redirect and no
        // headers.
        WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return address; }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        // When the client does not take the link, the page loads in place and history is updated
        // by hand so Back can return.
        if (!client.shouldOverrideUrlLoading(web, request)) {
            // The first link on a web view also pushes its starting page, so there is a page to go
            // back to.
            if (web != linked) shadowWeb(web).pushEntryToHistory(web.getOriginalUrl());
            linked = web;
            web.loadUrl(url);
            shadowWeb(web).pushEntryToHistory(url);
            client.onPageStarted(web, url, null);
        }
    }

    private WebView webView() {
        WebView web = null;
        // The last web view in depth-first order is returned.
        for (View view : views(activity().getWindow().getDecorView())) if (view instanceof WebView found) web = found;
        return web;
    }

    private static ShadowWebView shadowWeb(WebView web) { return shadowOf(web); }

    private void clipboard() {
        ClipData clip = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class).getPrimaryClip();
        // Only the first clip item's text is printed.
        say(clip == null ? "(the clipboard is empty)" : "clipboard: " + clip.getItemAt(0).getText());
    }

    private static StatusBarNotification[] posted() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).getActiveNotifications();
    }

    private void notifications() {
        StatusBarNotification[] posted = posted();
        if (posted.length == 0) say("(no notifications)");
        for (int index = 0; index < posted.length; index++) {
            Notification notification = posted[index].getNotification();
            // Each notification prints with its 1-based number, title and text, the numbers that
            // open uses.
            say((index + 1) + ". " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " — " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }

    /** Taps notification N: its intent reaches the running app, or starts it. */
    private void open(int number) throws InterruptedException {
        StatusBarNotification[] posted = posted();
        // Numbers are 1-based positions in the active notification list.
        if (number < 1 || number > posted.length) { say("! no notification " + number); return; }
        StatusBarNotification chosen = posted[number - 1];
        ShadowPendingIntent tap = shadowOf(chosen.getNotification().contentIntent);
        // A copy of the intent saved in the notification's PendingIntent.
        Intent intent = new Intent(tap.getSavedIntent());
        // An auto-cancel notification is removed by its tag and id, as tapping it would.
        if ((chosen.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) {
            RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)
                    .cancel(chosen.getTag(), chosen.getId());
        }
        // A closed app starts with the intent; a running one receives it as a new intent.
        if (controller == null) launch(intent);
        else controller.newIntent(intent);
    }

    /** Android runs the scheduled ReleaseCheck job. */
    private void job() throws InterruptedException {
        JobScheduler scheduler = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            // Only the ReleaseCheck job runs, found by its service class name.
            if (job.getService().getClassName().equals(ReleaseCheck.class.getName())) {
                ReleaseCheck service = Robolectric.buildService(ReleaseCheck.class).create().get();
                // The job is started with no parameters, and the service is destroyed only after
                // settle lets its work finish.
                service.onStartJob(null);
                settle();
                service.onDestroy();
                say("(Android ran the notification check)");
                return;
            }
        }
        say("(no job is scheduled)");
    }

    /** Lets worker threads and the main looper run until both are quiet. */
    private void settle() throws InterruptedException {
        // Waits at most 60 seconds.
        long deadline = System.currentTimeMillis() + 60_000;
        int quiet = 0;
        // Three quiet rounds in a row are needed, since work on one side can post new work to the
        // other.
        while (quiet < 3 && System.currentTimeMillis() < deadline) {
            // The main looper's clock moves 200ms per round, so delayed posts also run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            quiet = busy() ? 0 : quiet + 1;
            Thread.sleep(30);
        }
    }

    private static boolean busy() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            String name = thread.getName();
            // Busy is judged by thread name, "pool-" or "selsalix-"; RUNNABLE or BLOCKED counts as
            // busy, while waiting threads count as idle.
            if ((name.startsWith("pool-") || name.startsWith("selsalix-"))
                    && (thread.getState() == Thread.State.RUNNABLE || thread.getState() == Thread.State.BLOCKED)) {
                return true;
            }
        }
        return false;
    }

    private void report() {
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            // The toast text is read from the shadow's field by reflection.
            say("toast: " + ReflectionHelpers.getField(shadowOf(toasts.get(toastsSeen)), "text"));
        }
        // Taking each started activity drains the queue, so each prints once.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            say("started in another app: " + started.getAction() + " " + started.getData()
                    + (started.getPackage() == null ? "" : " " + started.getPackage()));
        }
        // A finishing activity is torn down and controller is cleared, so the next command starts
        // the app again.
        if (controller != null && activity().isFinishing()) {
            controller.pause().stop().destroy();
            controller = null;
            say("(the app closed)");
        }
    }

    /** Hands picked files of this machine to the app, as a document provider would. */
    public static final class PickedFiles extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) {
            // The type comes from the lowercased extension, e.g. "Clip.MP4" gives video/mp4, and
            // an unknown extension gives application/octet-stream.
            String name = uri.getPath().toLowerCase(java.util.Locale.ROOT);
            return name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".png") ? "image/png"
                    : name.endsWith(".webp") ? "image/webp" : name.endsWith(".jpg") || name.endsWith(".jpeg")
                    ? "image/jpeg" : "application/octet-stream";
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // The file opens read-only whatever mode is asked for.
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { return 0; }
    }
}
