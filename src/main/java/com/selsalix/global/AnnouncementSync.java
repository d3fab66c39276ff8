/*
 * Polls the announcements endpoint page by page and shows each new announcement once. It keeps a
 * sequence cursor and a capped list of recently shown IDs in private preferences. check requests
 * up to four pages: from enabledAt while no cursor is saved, and from the saved cursor after that.
 * It passes each item to deliver under the class lock and saves the page's cursor only after every
 * item on that page succeeds. deliver skips items at or below the cursor and IDs already in the
 * recent list. reset clears both stored values.
 */
package com.selsalix.global;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedHashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AnnouncementSync {
    /**
     * Set while a check runs, so a concurrent call returns at once instead of waiting or fetching
     * the same pages twice.
     */
    private static final AtomicBoolean checking = new AtomicBoolean();
    /**
     * Largest number of IDs kept in the recent list; the oldest are evicted first.
     */
    private static final int HISTORY = 128;

    private AnnouncementSync() { }

    private static SharedPreferences state(Context context) {
        return context.getSharedPreferences("selsalix_announcement_delivery", Context.MODE_PRIVATE);
    }

    static synchronized void reset(Context context) {
        state(context).edit().clear().apply();
    }

    static void check(Context context) {
        if (!checking.compareAndSet(false, true)) return;
        try {
            if (!PushNotifications.allowsDelivery(context)) return;
            long enabledAt = PushNotifications.enabledAt(context);
            ApiClient client = new ApiClient(context);
            for (int page = 0; page < 4; page++) {
                // Read again on each page, so the cursor saved for the previous page drives the
                // next request; -1 means none has been saved yet.
                long cursor = state(context).getLong("cursor", -1L);
                String path = cursor < 0
                        ? "/v1/android/announcements?since=" + enabledAt : "/v1/android/announcements?after=" + cursor;
                JSONObject response = client.object(path);
                JSONArray items = response.getJSONArray("items");
                synchronized (AnnouncementSync.class) {
                    // Checked again under the lock because delivery may have been turned off, or
                    // turned on again with a new enabledAt, during the network call; the page is
                    // then dropped without moving the cursor.
                    if (!PushNotifications.allowsDelivery(context)
                            || enabledAt != PushNotifications.enabledAt(context)) return;
                    for (int index = 0; index < items.length(); index++) {
                        JSONObject item = items.getJSONObject(index);
                        // A false result ends the check with the cursor unchanged, so the page is
                        // fetched again next time; items already shown are then skipped through
                        // the recent list.
                        if (!deliver(context, item.getLong("seq"), item.getString("id"),
                                item.getString("title"), item.getString("body"))) return;
                    }
                    // The cursor only advances once every item of the page was delivered.
                    state(context).edit().putLong("cursor", response.getLong("cursor")).commit();
                }
                if (!response.optBoolean("more")) return;
            }
        } catch (ApiClient.ApiException | JSONException ignored) {
            // Failures leave the cursor unchanged for the next check.
        } finally {
            checking.set(false);
        }
    }

    static synchronized boolean deliver(Context context, long seq, String id,
            String title, String body) {
        if (!PushNotifications.allowsDelivery(context) || id.isEmpty() || seq < 1) return false;
        SharedPreferences preferences = state(context);
        // Anything at or below the saved cursor already counts as handled.
        if (seq <= preferences.getLong("cursor", -1L)) return true;
        LinkedHashSet<String> recent = new LinkedHashSet<>();
        try {
            JSONArray saved = new JSONArray(preferences.getString("recent", "[]"));
            for (int index = 0; index < saved.length(); index++) recent.add(saved.getString(index));
        } catch (JSONException ignored) { }
        if (recent.contains(id)) return true;
        if (!PushNotifications.displayAnnouncement(context, title, body, id)) return false;
        recent.add(id);
        while (recent.size() > HISTORY) {
            recent.remove(recent.iterator().next()); // Drop the oldest IDs beyond the history size.
        }
        // Delivery only counts once the recent-ID list has been saved.
        return preferences.edit().putString("recent", new JSONArray(recent).toString()).commit();
    }
}
