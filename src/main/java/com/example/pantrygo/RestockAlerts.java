package com.example.pantrygo;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Restock alerts for the admin, reusing ExpiryAlertJobService.canNotify.
 * Matching entries from the server's notification list, or a pushed restock
 * message, are posted as a notification (or a toast when notifications are
 * not allowed).
 */
final class RestockAlerts {

    private static final String PREFS = "restock_alerts";
    private static final String PREF_ANNOUNCED_PREFIX = "announced:";
    private static final String CHANNEL_ID = "restock_alerts";
    private static final int NOTIFICATION_ID = 4320;

    private static boolean checking;
    private static boolean checkAgain;

    private RestockAlerts() { }

    /**
     * Fetches the server's notifications and announces any matching entries
     * that weren't announced before, then runs done -- always, on success or
     * failure. Never posts on the first observed check for a store.
     */
    static void check(Context context, Runnable done) {
        String storeName = PantryGoApiClient.getStoreName();
        if (!PantryGoApiClient.isLoggedIn() || !PantryGoApiClient.isAdmin()
                || storeName == null) {
            finish(done);
            return;
        }
        if (checking) {
            // A check is already in flight - rerun once it ends.
            checkAgain = true;
            finish(done);
            return;
        }
        checking = true;
        PantryGoApiClient.getNotificationsJson(new PantryGoApiClient.JsonCallback() {
            @Override public void onSuccess(JSONObject json) {
                announceNew(context, storeName, json.optJSONArray("notifications"));
                finished(context, done);
            }

            @Override public void onFailure(String message) {
                finished(context, done);   // best-effort
            }
        });
    }

    /**
     * Shows a restock push straight away and folds its keys into the announced
     * set, so the next check doesn't re-announce the same product.
     */
    static void onPush(Context context, String description, Set<String> keys) {
        if (description == null || description.isEmpty()) return;
        String storeName = PantryGoApiClient.getStoreName();
        if (storeName != null) {
            // Only merge into an existing announced set.
            SharedPreferences prefs =
                    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String prefKey = PREF_ANNOUNCED_PREFIX + storeName;
            Set<String> announced = prefs.getStringSet(prefKey, null);
            if (announced != null) {
                Set<String> merged = new HashSet<>(announced);
                merged.addAll(keys);   // keep the announced keys, add this push's
                prefs.edit().putStringSet(prefKey, merged).apply();
            }
        }
        post(context, description);
    }

    /**
     * Called on sign-out. A check whose reply was taken by a session handler (401, suspension)
     * never finishes, and would otherwise hold back every later check in this process.
     */
    static void reset() {
        checking = false;
        checkAgain = false;
    }

    private static void finish(Runnable done) {
        if (done != null) done.run();
    }

    /** finish(), then drain any check requested while this one was in flight. */
    private static void finished(Context context, Runnable done) {
        checking = false;
        finish(done);
        if (checkAgain) {
            checkAgain = false;
            check(context, null);
        }
    }

    private static void announceNew(Context context, String storeName,
                                    JSONArray notifications) {
        SharedPreferences prefs =
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String prefKey = PREF_ANNOUNCED_PREFIX + storeName;
        Set<String> announced = prefs.getStringSet(prefKey, null);
        Set<String> current = new HashSet<>();
        List<JSONObject> fresh = new ArrayList<>();
        for (int i = 0; notifications != null && i < notifications.length(); i++) {
            JSONObject notification = notifications.optJSONObject(i);
            JSONObject meta = notification != null
                    ? notification.optJSONObject("meta") : null;
            if (meta == null || !"restock".equals(meta.optString("kind"))) continue;
            String key = notification.optString("key");
            current.add(key);
            if (announced != null && !announced.contains(key)) fresh.add(notification);
        }
        prefs.edit().putStringSet(prefKey, current).apply();
        if (!fresh.isEmpty()) post(context, textFor(fresh));
    }

    private static String textFor(List<JSONObject> fresh) {
        if (fresh.size() == 1) {
            return fresh.get(0).optString("description");
        }
        List<String> names = new ArrayList<>();
        for (int i = 0; i < Math.min(3, fresh.size()); i++) {
            names.add(fresh.get(i).optJSONObject("meta").optString("name"));
        }
        String more = fresh.size() > 3
                ? " and " + (fresh.size() - 3) + " more" : "";
        return fresh.size() + " products need restocking: "
                + String.join(", ", names) + more + ".";
    }

    private static void post(Context context, String text) {
        if (!ExpiryAlertJobService.canNotify(context)) {
            Activity activity = PantryGoApplication.currentActivity();
            if (activity != null) {
                Toast.makeText(activity, "Restock needed: " + text, Toast.LENGTH_LONG).show();
            }
            return;
        }

        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    "Restock alerts", NotificationManager.IMPORTANCE_HIGH));
        }

        Intent[] open = {
                new Intent(context, DashboardActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK),
                new Intent(context, OrderListActivity.class)};
        PendingIntent tap = PendingIntent.getActivities(context, NOTIFICATION_ID, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle("Restock needed")
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(tap)
                .setAutoCancel(true);
        try {
            NotificationManagerCompat.from(context)
                    .notify(NOTIFICATION_ID, builder.build());
        } catch (SecurityException ignored) {
            // Notification permission revoked after canNotify - nothing to do.
        }
    }
}
