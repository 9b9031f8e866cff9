/*
 * Handles Firebase Cloud Messaging for the app. New or fetched tokens go to the backend through
 * registerPushDevice, but only while a logged-in admin is present. Incoming pushes of type
 * "restock" are accepted under the same condition. Their comma-separated keys are parsed into a
 * set, and the pushes are passed to RestockAlerts on the main thread.
 */
package com.example.pantrygo;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/** Receives FCM pushes and keeps this device's token registered. */
public class PantryGoMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        // Token rotations are forwarded straight on; sendToken does its own admin check.
        sendToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        // Any other message type is ignored.
        if (!"restock".equals(data.get("type"))) return;
        if (!PantryGoApiClient.isLoggedIn() || !PantryGoApiClient.isAdmin()) return;

        String text = data.get("text");
        String keysText = data.get("keys");
        // Keys are split on commas with no trimming, so "a, b" gives "a" and " b". A missing keys
        // value splits "" into a set that holds one empty string.
        Set<String> keys = new HashSet<>(Arrays.asList(
                (keysText == null ? "" : keysText).split(",")));
        // onMessageReceived does not run on the main thread, so the alert is posted to the main
        // looper.
        new Handler(Looper.getMainLooper()).post(() ->
                RestockAlerts.onPush(getApplicationContext(), text, keys));
    }

    /** Registers this device's token when a logged-in admin is present. */
    static void register() {
        if (!PantryGoApiClient.isLoggedIn() || !PantryGoApiClient.isAdmin()) return;
        try {
            // The token arrives asynchronously, so sendToken checks the login state again when it
            // does.
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(
                    PantryGoMessagingService::sendToken);
        } catch (IllegalStateException ignored) {
            // Firebase messaging unavailable; skip.
        }
    }

    /** Deletes this device's push token. */
    static void unregister() {
        try {
            FirebaseMessaging.getInstance().deleteToken();
        } catch (IllegalStateException ignored) {
            // Firebase messaging unavailable; skip.
        }
    }

    private static void sendToken(String token) {
        if (!PantryGoApiClient.isLoggedIn() || !PantryGoApiClient.isAdmin()) return;
        // Both outcomes are ignored, and nothing is retried from here.
        PantryGoApiClient.registerPushDevice(token, new PantryGoApiClient.JsonCallback() {
            @Override public void onSuccess(JSONObject response) {}
            @Override public void onFailure(String message) {}
        });
    }
}
