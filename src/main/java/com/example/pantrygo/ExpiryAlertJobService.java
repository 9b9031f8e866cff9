/*
 * Runs a periodic background job that fetches the user's products and splits those still in stock
 * into already expired and expiring within a window set by the server. It then posts one summary
 * notification. schedule registers the job. Each run, onStartJob checks login and notification
 * permission and passes checkExpiry to RestockAlerts.check as a callback. checkExpiry chains two
 * asynchronous API calls and ends the job with jobFinished on each of its branches. A day stamp in
 * private preferences limits the alert to one per calendar day, though the job fires much more
 * often.
 */
package com.example.pantrygo;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Posts an "N products have expired / expire soon" notification WITHOUT the app running:
 * a periodic JobScheduler job that runs the expiry check at most once a day.
 */
public class ExpiryAlertJobService extends JobService {

    private static final String CHANNEL_ID = "expiry_alerts";
    private static final int NOTIFICATION_ID = 4202;
    private static final int JOB_ID = 4201;
    /**
     * Thirty minutes between runs; PREF_LAST_DAY, not this period, keeps the notification to once
     * a day.
     */
    private static final long PERIOD_MS = 30 * 60_000L;
    private static final String PREFS = "expiry_alert_job";
    private static final String PREF_LAST_DAY = "last_notified_day";

    /** (Re)schedules the job. Safe to call repeatedly; cheap no-op if already scheduled. */
    public static void schedule(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler == null) return;
        JobInfo existing = scheduler.getPendingJob(JOB_ID);
        // Only the interval of the pending job is compared; a job with this ID but another period
        // gets replaced, because JobScheduler.schedule overwrites a job with the same ID.
        if (existing != null && existing.getIntervalMillis() == PERIOD_MS) return;
        // setPersisted(true) keeps the job across reboots and requires the RECEIVE_BOOT_COMPLETED
        // permission; NETWORK_TYPE_ANY holds the run until some network is connected, which the
        // API calls need.
        JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, ExpiryAlertJobService.class))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPeriodic(PERIOD_MS)
            .setPersisted(true)
            .build();
        scheduler.schedule(job);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // Returning false tells JobScheduler no work is pending, so jobFinished is not called on
        // this path; on Android 13 and later a missing notification permission skips the run
        // entirely.
        if (!PantryGoApiClient.isLoggedIn() || !canNotify(this)) return false;
        // Check due auto-restock products alongside expiry.
        RestockAlerts.check(getApplicationContext(), () -> checkExpiry(params));
        // Returning true keeps the job alive until jobFinished is called.
        return true;
    }

    private void checkExpiry(JobParameters params) {
        // Formatted in the device's default time zone, so "today" changes at local midnight; this
        // same string is what gets stored once a notification is posted.
        String today = isoDay(new Date());
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (today.equals(prefs.getString(PREF_LAST_DAY, null))) {
            jobFinished(params, false); // already notified today
            return;
        }
        PantryGoApiClient.getExpiryAlertSettings((enabled, daysBefore) -> {
            if (!enabled) {
                jobFinished(params, false);
                return;
            }
            int window = daysBefore;
            PantryGoApiClient.listProducts(null, null, new PantryGoApiClient.ProductListCallback() {
                @Override
                public void onSuccess(List<ProductEntity> products) {
                    List<String> expired = new ArrayList<>();
                    List<String> expiring = new ArrayList<>();
                    for (ProductEntity p : products) {
                        // With a window of 3, a product 2 days out becomes "Milk (2d)", one due
                        // today "Milk (today)", a past date goes to expired, and one 4 days out is
                        // left out; unparseable dates and zero or negative quantities are skipped
                        // first.
                        Integer days = daysUntil(p.expiryDate);
                        if (days == null || p.quantity <= 0) continue;
                        if (days < 0) {
                            expired.add(p.name);
                        } else if (days <= window) {
                            expiring.add(p.name + (days == 0 ? " (today)" : " (" + days + "d)"));
                        }
                    }
                    if (!expired.isEmpty() || !expiring.isEmpty()) {
                        postNotification(expired, expiring, window);
                        // The stamp is written only when something was posted, so a day with
                        // nothing to report still lets a later run notify once a product enters
                        // the window.
                        prefs.edit().putString(PREF_LAST_DAY, today).apply();
                    }
                    jobFinished(params, false);
                }

                @Override
                public void onFailure(String message) {
                    // Passing true asks JobScheduler to reschedule under its backoff policy; no
                    // day stamp is written, so a later successful run can still notify today.
                    jobFinished(params, true); // retry later
                }
            });
        });
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks JobScheduler to reschedule the job if the system stops it before
        // jobFinished is called.
        return true;
    }

    private void postNotification(List<String> expired, List<String> expiring, int days) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Notification channels exist only from Android 8.0; creating a channel with an existing
        // ID does not add a second one, so this runs on every post.
        if (manager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(
                CHANNEL_ID, "Expiry alerts", NotificationManager.IMPORTANCE_DEFAULT));
        }

        // Examples: 2 expired and 1 expiring gives "2 expired, 1 expiring soon"; 1 expired alone
        // gives "1 product has expired"; 3 expiring with a window of 1 gives "3 products expire
        // within 1 day". The last branch relies on the caller posting only when a list is
        // non-empty.
        String title;
        if (!expired.isEmpty() && !expiring.isEmpty()) {
            title = expired.size() + " expired, " + expiring.size() + " expiring soon";
        } else if (!expired.isEmpty()) {
            title = expired.size() + (expired.size() == 1 ? " product has" : " products have") + " expired";
        } else {
            title = expiring.size() + (expiring.size() == 1 ? " product expires" : " products expire")
                + " within " + days + (days == 1 ? " day" : " days");
        }

        List<String> lines = new ArrayList<>();
        if (!expired.isEmpty()) lines.add("Expired: " + String.join(", ", expired));
        if (!expiring.isEmpty()) lines.add("Expiring: " + String.join(", ", expiring));
        String body = String.join("\n", lines);

        Intent open = new Intent(this, WelcomeActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE is required when targeting Android 12 and later; the fixed request code
        // with FLAG_UPDATE_CURRENT reuses one PendingIntent across posts.
        PendingIntent content = PendingIntent.getActivity(
            this, 0, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(content)
            .setAutoCancel(true);
        try {
            // The fixed NOTIFICATION_ID makes each post replace the previous alert instead of
            // stacking a new one.
            NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, builder.build());
        } catch (SecurityException ignored) {
            // POST_NOTIFICATIONS not granted; nothing to do.
        }
    }

    static boolean canNotify(Context context) {
        // Below Android 13 posting needs no runtime permission, so only newer versions check
        // POST_NOTIFICATIONS.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
            || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED;
    }

    private static String isoDay(Date date) {
        // SimpleDateFormat is not thread-safe, so each call builds its own instance instead of
        // sharing a static one.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }

    /** Whole days from today until {@code isoExpiryDate} (yyyy-MM-dd), or null if not parseable. */
    private static Integer daysUntil(String isoExpiryDate) {
        // Anything shorter than ten characters cannot hold yyyy-MM-dd; longer values such as a
        // timestamp with a time part are cut to their first ten characters before parsing.
        if (isoExpiryDate == null || isoExpiryDate.length() < 10) {
            return null;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // Non-lenient parsing rejects impossible values such as month 13 or day 32 instead of
            // rolling them into the next month or year.
            format.setLenient(false);
            Date expiry = format.parse(isoExpiryDate.substring(0, 10));
            Date today = format.parse(isoDay(new Date()));
            // Dividing by a day's length and rounding absorbs daylight-saving shifts: a 23-hour
            // gap gives 0.958, which rounds to 1 instead of truncating to 0.
            return (int) Math.round((expiry.getTime() - today.getTime()) / 86_400_000d);
        } catch (ParseException | NullPointerException e) {
            return null;
        }
    }
}
