package com.example.pantrygo;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Holds the open connection to the backend's change stream (GET /api/events). While
 * this is running, a change reported on the stream reloads whatever screen is showing,
 * without a reopen.
 */
public final class RealtimeClient {

    private static final int RECONNECT_DELAY_MS = 3000;
    /**
     * A stream that sends no line for this long makes readLine throw. It is then treated as
     * dropped and reopened after the reconnect delay.
     */
    private static final int READ_TIMEOUT_MS = 60_000;
    /**
     * Each new event restarts this window: three changes 100 ms apart give one reload 300 ms after
     * the last.
     */
    private static final int DEBOUNCE_MS = 300;

    // Coalesce bursts of change events into a single reload so the screen doesn't
    // fetch back-to-back.
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Posted on MAIN, so it always runs on the UI thread.
     */
    private static final Runnable NOTIFY_SCREEN = () -> {
        // A change may have been an edit to Store Customization: refresh it.
        StoreCustomization.refresh(true);
        Activity activity = PantryGoApplication.currentActivity();
        checkRestock(activity);
        // A screen that is finishing or destroyed is skipped so it doesn't refetch into dead
        // views.
        if (activity instanceof Listener && !activity.isFinishing() && !activity.isDestroyed()) {
            ((Listener) activity).onRealtimeChange();
        }
    };

    private static volatile boolean running;
    private static volatile HttpURLConnection connection;
    // Incremented on every start()/stop(). A stream loop captures the generation it was
    // started under and bails as soon as that's no longer the current one, so a
    // stop/start flip can't leave two loops both reacting to changes.
    private static volatile int generation;

    private RealtimeClient() {
    }

    /** A screen that implements this wants to reload itself when any change happens anywhere. */
    public interface Listener {
        void onRealtimeChange();
    }

    public static synchronized void start() {
        // Repeated calls are no-ops while a loop is active. Nothing starts without a login.
        if (running || !PantryGoApiClient.isLoggedIn()) {
            return;
        }
        running = true;
        // The new loop captures this value; any later start() or stop() makes it stale.
        int myGeneration = ++generation;
        new Thread(() -> run(myGeneration), "PantryGo-realtime").start();
    }

    public static synchronized void stop() {
        running = false;
        // Bumping the generation retires the current loop even if it is mid-sleep. Disconnecting
        // makes a blocked getResponseCode or readLine throw, so the loop reaches its exit check.
        generation++;
        // Copied to a local because the stream thread nulls the field concurrently.
        HttpURLConnection live = connection;
        if (live != null) {
            live.disconnect();
        }
    }

    private static boolean isCurrent(int myGeneration) {
        return running && myGeneration == generation;
    }

    private static void run(int myGeneration) {
        boolean connectedBefore = false;
        while (isCurrent(myGeneration)) {
            String token = PantryGoApiClient.currentToken();
            // Without a token, the loop ends instead of retrying.
            if (token == null) {
                break;
            }
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(
                        System.getProperty("pantrygo.events.url", "https://backend.example") + "/api/events").openConnection();
                // Published so stop() can disconnect a connection that is still blocked.
                connection = conn;
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(READ_TIMEOUT_MS);
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setRequestProperty("Accept", "text/event-stream");

                int status = conn.getResponseCode();
                if (status == HttpURLConnection.HTTP_OK) {
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                            conn.getInputStream(), StandardCharsets.UTF_8))) {
                        String line;
                        while (isCurrent(myGeneration) && (line = reader.readLine()) != null) {
                            if (!line.startsWith("data:")) {
                                continue;
                            }
                            // "data:" is five characters. A payload that isn't JSON throws, drops
                            // this connection and leads to a reconnect.
                            JSONObject event = new JSONObject(line.substring(5).trim());
                            String type = event.optString("type");
                            if ("connected".equals(type)) {
                                // First connect isn't a "missed event" worth reloading for
                                // - the Activity just did its own initial fetch. A
                                // *reconnect* is, though: anything that changed while the
                                // stream was down wouldn't otherwise show.
                                if (connectedBefore) {
                                    notifyScreen();
                                }
                                // connectedBefore is local to this loop, so a fresh start() treats
                                // its first "connected" as an initial connect.
                                connectedBefore = true;
                                // (Re)connected: resync the chat unread badge.
                                MAIN.post(AdminChat::refreshUnread);
                                // Likewise the restock alert.
                                MAIN.post(() -> checkRestock(PantryGoApplication.currentActivity()));
                                // (Re)register the push token.
                                MAIN.post(PantryGoMessagingService::register);
                            } else if ("changed".equals(type)) {
                                notifyScreen();
                            } else if ("chat".equals(type)) {
                                // A pushed chat message.
                                JSONObject message = event.optJSONObject("message");
                                if (message != null) {
                                    MAIN.post(() -> AdminChat.onPushed(message));
                                }
                            } else if ("suspended".equals(type)) {
                                String message = event.optString("message",
                                        "This account has been suspended");
                                MAIN.post(() -> PantryGoApiClient.handleSuspended(message));
                                // This leaves only the read loop. The outer loop still reaches the
                                // generation check and, if still current, reconnects after the
                                // delay.
                                break;
                            }
                        }
                    }
                } else {
                    // A 403 ACCOUNT_SUSPENDED or a 401 ends this loop instead of
                    // retrying forever.
                    if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        // An unauthorized stream stops without notifying any screen, whatever
                        // its body.
                        break;
                    }
                    String body = readAll(conn.getErrorStream());
                    // readAll returns "{}" for a missing or empty body, so this parses. A non-JSON
                    // body throws and falls through to the retry.
                    JSONObject json = new JSONObject(body);
                    if (status == HttpURLConnection.HTTP_FORBIDDEN && "ACCOUNT_SUSPENDED".equals(json.optString("code"))) {
                        String message = json.optString("message",
                                "This account has been suspended");
                        MAIN.post(() -> PantryGoApiClient.handleSuspended(message));
                        break;
                    }
                    // Anything else: fall through to the reconnect delay below.
                }
            } catch (Exception ignored) {
                // Dropped/aborted - retry below.
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
                // Cleared after every attempt, so stop() never disconnects a connection that has
                // already closed. A newer loop's connection is left for stop() to reach.
                if (connection == conn) {
                    connection = null;
                }
            }

            // Checked before sleeping so a stopped loop exits without waiting 3 s.
            if (!isCurrent(myGeneration)) {
                break;
            }
            try {
                Thread.sleep(RECONNECT_DELAY_MS);
            } catch (InterruptedException ignored) {
                // An interrupt ends the loop like a stop.
                break;
            }
        }
        synchronized (RealtimeClient.class) {
            // Only the current loop may clear running; otherwise an old loop exiting late would
            // mark a newer loop as stopped.
            if (myGeneration == generation) {
                running = false;
            }
        }
    }

    /** Run the restock check with the current screen's application context. */
    private static void checkRestock(Activity activity) {
        if (activity != null) {
            // The application context is passed so the check doesn't hold onto the Activity.
            RestockAlerts.check(activity.getApplicationContext(), null);
        }
    }

    /** Schedule a debounced reload of the current screen. */
    private static void notifyScreen() {
        // Removing the pending run before posting keeps at most one reload queued.
        MAIN.removeCallbacks(NOTIFY_SCREEN);
        MAIN.postDelayed(NOTIFY_SCREEN, DEBOUNCE_MS);
    }

    private static String readAll(InputStream in) throws Exception {
        if (in == null) {
            // "{}" gives the caller an empty object, so optString finds no error code.
            return "{}";
        }
        StringBuilder out = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                out.append(line);
            }
        }
        return out.length() == 0 ? "{}" : out.toString();
    }
}
