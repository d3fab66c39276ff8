package com.selsalix.global;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * The device's opt-in, Android's notification permission and the notifications that announcements
 * and release notices post. Instant push would need a push provider's SDK, which this build does
 * not carry, so the periodic ReleaseCheck job delivers instead.
 */
final class PushNotifications {
    private static final String CHANNEL = "selsalix_updates";
    static final int PERMISSION_REQUEST = 120;

    private PushNotifications() { }

    private static SharedPreferences state(Context context) {
        return context.getSharedPreferences("selsalix_notifications", Context.MODE_PRIVATE);
    }

    static void initialize(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        createChannel(manager);
        synchronize(context);
    }

    private static void createChannel(NotificationManager manager) {
        manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                "Important Selsalix updates", NotificationManager.IMPORTANCE_DEFAULT));
    }

    static boolean isOptedIn(Context context) {
        return state(context).getBoolean("opted_in", false);
    }

    /**
     * Delivery needs the opt-in, the permission on Android 13 and above, the app's notifications
     * switched on and a channel that is not blocked.
     */
    static boolean allowsDelivery(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (!isOptedIn(context) || manager == null || !manager.areNotificationsEnabled()) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false;
        NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
        return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    /** Epoch milliseconds when delivery was enabled, or 0 before that. */
    static long enabledAt(Context context) {
        return state(context).getLong("enabled_at", 0L);
    }

    /** Instant push is not connected in this build; the background check delivers. */
    static boolean configure(Context context) {
        return false;
    }

    /**
     * Records the opt-in and asks Android for the permission when it is still missing. Returns
     * false when Android settings must be changed first.
     */
    static boolean requestPermission(Activity activity) {
        state(activity).edit().putBoolean("opted_in", true).commit();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && activity.checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                    PERMISSION_REQUEST);
            return true;
        }
        synchronize(activity);
        return allowsDelivery(activity);
    }

    static void onPermissionResult(Activity activity) {
        synchronize(activity);
    }

    static void disable(Context context) {
        state(context).edit().clear().commit();
        ReleaseCheck.cancel(context);
        AnnouncementSync.reset(context);
    }

    /**
     * Once delivery is allowed, records when it was first enabled and keeps the periodic check
     * scheduled.
     */
    static void synchronize(Context context) {
        if (!allowsDelivery(context)) return;
        if (enabledAt(context) == 0L) {
            state(context).edit().putLong("enabled_at", System.currentTimeMillis()).commit();
        }
        ReleaseCheck.schedule(context);
    }

    static boolean displayAnnouncement(Context context, String title, String body, String id) {
        return post(context, "announcement-" + id, title, body,
                new Intent(context, MainActivity.class).putExtra("selsalix_update_id", id));
    }

    static boolean displayRelease(Context context, String name) {
        return post(context, "release", "Selsalix Global " + name + " is available",
                "Tap to open the downloads page.",
                new Intent(context, MainActivity.class).putExtra("selsalix_app_release", true));
    }

    private static boolean post(Context context, String tag, String title, String text, Intent open) {
        if (!allowsDelivery(context)) return false;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        createChannel(manager);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Each notification has its own request code, so its tap keeps its own extras.
        PendingIntent tap = PendingIntent.getActivity(context, tag.hashCode(), open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        manager.notify(tag, 0, new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.nav_updates)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(tap)
                .setAutoCancel(true)
                .build());
        return true;
    }
}
