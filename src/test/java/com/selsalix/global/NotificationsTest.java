/*
 * Drives the app under Robolectric with text commands given to Start.run, and checks notifications
 * through what those commands print and through Android's NotificationManager, JobScheduler and
 * the "selsalix_announcement_delivery" preferences. Console.update, called with true, makes
 * updates that later show up as notifications. The "job" command triggers a background run of the
 * notification check. Most tests call enable() first, which turns notifications on with the
 * permission granted, and they count posted notifications from that point. One test points the
 * standin.site property at a temporary folder of release files, and the property is cleared after
 * every test.
 */
package com.selsalix.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private Start app;
    private Console console;
    /**
     * The Robolectric application context, so the notification and job services read here are the
     * same ones the app posts to and schedules with.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void open() throws Exception {
        app = Start.open();
        console = new Console(app.activity());
    }

    @After
    public void restoreWebsite() {
        System.clearProperty("standin.site");
    }

    /**
     * "allow" grants the permission; the string returned is the output of the final
     * "notifications" command.
     */
    private String enable() throws Exception {
        return app.run("type Email address = buyer@fleet.example", "tap Continue", "tap Dismiss", "tap More",
                "tap Notifications & contact details", "tap Enable notifications", "allow", "screen", "notifications");
    }

    /**
     * On failure, the whole output is put in the message so the missing text can be seen in
     * context.
     */
    private static void contains(String shown, String... texts) {
        for (String text : texts) assertTrue("missing " + text + " in\n" + shown, shown.contains(text));
    }

    /** The number that the notifications command gives the one with this title. */
    private String number(String title) throws Exception {
        // List lines read like "3. Closed on Friday — body"; the text before the first period is
        // the number, so that line gives "3".
        for (String line : app.run("notifications").split("\n")) {
            if (line.contains(". " + title + " — ")) return line.substring(0, line.indexOf('.'));
        }
        throw new AssertionError("no notification " + title);
    }

    /**
     * Counts only active notifications, so cancelAll brings this back to zero.
     */
    private int posted() {
        return context.getSystemService(NotificationManager.class).getActiveNotifications().length;
    }

    /**
     * Gives null once nothing is pending, which the tests assert after turning off and after a
     * denied permission.
     */
    private JobInfo job() {
        return context.getSystemService(JobScheduler.class).getPendingJob(26001);
    }

    @Test
    public void notificationsAreTurnedOnWithThePermissionAndOffAgain() throws Exception {
        contains(enable(), "Android checks for important announcements in the background.");
        // The job repeats every 15 minutes and is persisted, so it survives a reboot.
        assertEquals(TimeUnit.MINUTES.toMillis(15), job().getIntervalMillis());
        assertTrue(job().isPersisted());
        assertTrue(PushNotifications.enabledAt(context) > 0);
        assertTrue(context.getSharedPreferences("selsalix_announcement_delivery", 0).contains("cursor"));

        // Turning off removes the job, resets enabledAt to 0 and empties the whole delivery
        // preference file, not just the cursor.
        contains(app.run("tap Turn off notifications", "screen"), "Receive important Selsalix updates on this device.");
        assertNull(job());
        assertEquals(0, PushNotifications.enabledAt(context));
        assertTrue(context.getSharedPreferences("selsalix_announcement_delivery", 0).getAll().isEmpty());
    }

    @Test
    public void aDeniedPermissionPointsToAndroidSettings() throws Exception {
        contains(app.run("type Email address = buyer@fleet.example", "tap Continue", "tap More",
                "tap Notifications & contact details", "screen"), "Receive important Selsalix updates on this device.");
        // Going back instead of "allow" leaves the permission denied, and the screen then points
        // to Android settings.
        contains(app.run("tap Enable notifications", "back", "screen"), "(permission denied)",
                "Allow notifications in Android settings.");
        contains(app.run("tap Open notification settings"), "android.settings.APP_NOTIFICATION_SETTINGS");
        assertNull(job());
    }

    @Test
    public void announcementsArriveOnceEachAndATapOpensTheUpdate() throws Exception {
        console.update("Plant tour in March", true);
        console.update("Armrests in stock", true);
        contains(enable(), "Plant tour in March — Plant tour in March in detail.",
                "Armrests in stock — Armrests in stock in detail.");
        // The baseline count, because enabling may post more than the two updates made above.
        int shown = posted();
        console.update("Closed on Friday", true);
        String later = app.run("job", "notifications");
        contains(later, "(Android ran the notification check)", "Closed on Friday");
        // One more notice after the job runs; running it again must post nothing new, so each
        // announcement arrives once.
        assertEquals(shown + 1, posted());
        app.run("job");
        assertEquals(shown + 1, posted());

        contains(app.run("open " + number("Closed on Friday"), "screen"), "Closed on Friday in detail.", "Comments");
    }

    @Test
    public void aTapStartsTheAppWhenItIsClosed() throws Exception {
        console.update("Plant tour in March", true);
        enable();
        // Leaves the app before tapping the notice, so the tap has to start the app again.
        app.run("tap Home", "back");
        contains(app.run("open " + number("Plant tour in March"), "tap Continue", "screen"),
                "Plant tour in March in detail.", "Comments");
    }

    @Test
    public void aNewerReleaseGivesOneNoticeThatOpensTheDownloadsPage() throws Exception {
        // The release notice is numbered 1 here because no update was made before enabling.
        contains(enable(), "1. Selsalix Global 1.1.0 is available — Tap to open the downloads page.");
        contains(app.run("open 1", "screen"), "<web page: https://seatco.example/downloads/>");
        String after = app.run("job", "notifications");
        // After it is opened, a later check must not post the release notice again.
        assertFalse(after, after.contains("is available"));
    }

    @Test
    public void releaseNamesAndCodesThatGiveNoNotice() throws Exception {
        enable();
        // Clears what enable() posted, so each release file below starts from zero.
        context.getSystemService(NotificationManager.class).cancelAll();
        Path site = Files.createTempDirectory("site");
        Path release = Files.createDirectories(site.resolve("updates.example/downloads")).resolve("releases.json");
        System.setProperty("standin.site", site.toString());
        for (String file : new String[] {
            "{\"android\": \"v2.1\", \"androidVersionCode\": 5}",
            "{\"android\": \"2\", \"androidVersionCode\": 5}",
            "{\"android\": \"1.0.0\", \"androidVersionCode\": 1}",
            "{\"android\": \"2.0\"}",
            "{\"android\": \"1.1.0\", \"androidVersionCode\": 2, \"notes\": \"" + "x".repeat(4100) + "\"}",
        }) {
            Files.writeString(release, file);
            ReleaseCheck.check(context);
            // The file content is the assertion message, so a failure names the case.
            assertEquals(file, 0, posted());
        }
        // A well-formed version with a higher code gives exactly one notice, which shows the loop
        // above did not pass only because no check ran.
        Files.writeString(release, "{\"android\": \"2.10.3\", \"androidVersionCode\": 3}");
        ReleaseCheck.check(context);
        assertEquals(1, posted());
    }

    @Test
    public void pagesAreFollowedAndTheCursorMovesPastDeliveredItemsOnly() throws Exception {
        for (int update = 1; update <= 12; update++) console.update("Notice " + update, true);
        enable();
        // Thirteen is one more than the twelve notices made above.
        assertEquals(13, posted());
        assertEquals(12, context.getSharedPreferences("selsalix_announcement_delivery", 0).getLong("cursor", -1));

        assertFalse(AnnouncementSync.deliver(context, 0, "a", "Held", "Seq below 1"));
        assertFalse(AnnouncementSync.deliver(context, 20, "", "Held", "Empty id"));
        // A seq at the cursor returns true but posts nothing, so true does not mean a notification
        // was shown.
        assertTrue(AnnouncementSync.deliver(context, 12, "b", "Old", "At the cursor"));
        assertEquals(13, posted());
        assertTrue(AnnouncementSync.deliver(context, 21, "c", "New", "Shown"));
        // A repeated id with a higher seq also returns true without a second notice, which leaves
        // the count at 14.
        assertTrue(AnnouncementSync.deliver(context, 22, "c", "New", "Recent id"));
        assertEquals(14, posted());
    }
}
