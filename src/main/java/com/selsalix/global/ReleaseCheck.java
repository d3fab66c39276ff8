/*
 * Checks periodically for a newer Android release and shows at most one notice per release.
 * schedule registers a persisted job that repeats every 15 minutes and needs a network, and cancel
 * removes it. Each run of the job calls check on a background thread, then reports completion on
 * the main thread. check first runs the announcement and push synchronizations, then fetches a
 * small JSON document and compares its version code with the installed one. showOnce records the
 * last announced version in shared preferences so that the same version is not announced twice.
 */
package com.selsalix.global;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReleaseCheck extends JobService
{
    private static final String RELEASE_ADDRESS =
        "https://updates.example/downloads/releases.json";
    /**
     * schedule, cancel and getPendingJob all use this id, so the app has a single pending job and
     * rescheduling replaces it.
     */
    private static final int JOB = 26001;
    /**
     * Maximum size of the response body in bytes; a larger body ends the check without a notice.
     */
    private static final int MAX_READ = 4096;

    /**
     * Parameters of the run in progress. They are compared by identity so that a run which was
     * already stopped does not call jobFinished.
     */
    private volatile JobParameters active;

    static void schedule(Context context)
    {
        if (!PushNotifications.allowsDelivery(context)) {
            return;
        }

        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler == null) {
            return;
        }

        try {
            long fifteenMinutes = TimeUnit.MINUTES.toMillis(15);
            JobInfo existing = scheduler.getPendingJob(JOB);
            // If a pending job already has the same 15-minute period, it is left untouched and its
            // timing is not restarted.
            if (existing != null && existing.getIntervalMillis() == fifteenMinutes) {
                return;
            }
            scheduler.schedule(new JobInfo.Builder(JOB,
                new ComponentName(context, ReleaseCheck.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(fifteenMinutes)
                .setPersisted(true)
                .build());
        } catch (SecurityException | IllegalStateException exception) {
            Log.w("Selsalix", "Android could not schedule a notification check.", exception);
        }
    }

    static void cancel(Context context)
    {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler != null) {
            scheduler.cancel(JOB);
        }
    }

    @Override
    public boolean onStartJob(JobParameters parameters)
    {
        active = parameters;
        // Returning true below tells the scheduler the job keeps running until jobFinished is
        // called from this thread's completion post.
        new Thread(() -> {
            try {
                check(this);
            } finally {
                // The post runs on the main thread, where onStopJob also runs, so the test and
                // clear of active cannot interleave with a stop.
                new Handler(getMainLooper()).post(() -> {
                    if (active == parameters) {
                        active = null;
                        jobFinished(parameters, false);
                    }
                });
            }
        }, "selsalix-release-check").start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters)
    {
        if (active == parameters) {
            active = null;
        }
        // Returning false means this interrupted run is not retried; the periodic schedule still
        // applies.
        return false;
    }

    static void check(Context context)
    {
        if (!PushNotifications.allowsDelivery(context)) {
            return;
        }

        // These synchronizations run before the release fetch, so they still happen when the fetch
        // fails.
        AnnouncementSync.check(context);
        PushNotifications.synchronize(context);

        HttpsURLConnection connection = null;
        try {
            connection = (HttpsURLConnection) new URL(RELEASE_ADDRESS).openConnection();
            connection.setUseCaches(false);
            // Redirects are not followed, so a 3xx response fails the HTTP_OK test and ends the
            // check.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(5_000);
            connection.setReadTimeout(5_000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return;
            }

            ByteArrayOutputStream response = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[1_024];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    // For example, with 4000 bytes kept and a 1024-byte read, 5024 exceeds 4096,
                    // and the method returns before writing.
                    if (response.size() + read > MAX_READ) {
                        return;
                    }
                    response.write(buffer, 0, read);
                }
            }

            JSONObject release = new JSONObject(
                new String(response.toByteArray(), StandardCharsets.UTF_8));
            // optInt yields 0 for a missing or non-numeric value, so such a value fails the
            // comparison with any positive local version code.
            int remoteVersion = release.optInt("androidVersionCode");
            String remoteName = release.optString("android");
            int localVersion = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0).versionCode;

            // The name must be two or three dot-separated numbers, such as "2.14" or "2.14.1";
            // "2.14-beta" is rejected.
            if (remoteVersion > localVersion && remoteName.matches("[0-9]+\\.[0-9]+(?:\\.[0-9]+)?")) {
                showOnce(context, remoteVersion, remoteName);
            }
        } catch (IOException | JSONException | PackageManager.NameNotFoundException ignored) {
            // No release notice is displayed for a transient network or data failure.
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Synchronized so that two overlapping checks cannot both pass the last_notified test for the
     * same version.
     */
    private static synchronized void showOnce(Context context, int remoteVersion, String remoteName)
    {
        SharedPreferences preferences = context.getSharedPreferences("selsalix_releases",
            Context.MODE_PRIVATE);
        if (remoteVersion > preferences.getInt("last_notified", 0)
            && PushNotifications.displayRelease(context, remoteName)) {
            // The version is stored only when the display succeeds, so a failed display is tried
            // again on a later run. For example, last_notified 40 and remote 41 shows a notice and
            // stores 41, and a later 41 shows nothing.
            preferences.edit().putInt("last_notified", remoteVersion).apply();
        }
    }
}
