/*
 * Wraps the store backend's HTTP JSON API in static methods that call back with typed results, and
 * keeps the signed-in session (token, store name, role) in volatile statics that are mirrored to
 * SharedPreferences once init has supplied a context. Most endpoints build a JSON body and go
 * through request(), which snapshots the token, runs the call on a single-thread executor, parses
 * the reply as JSON and posts it to the main thread as a RawCallback, where a per-endpoint adapter
 * checks the success flag and maps fields with defaults. Before a reply reaches its adapter, a
 * 401, or a 403 carrying ACCOUNT_SUSPENDED, STAFF_ACCESS_BLOCKED or STORE_NOT_VERIFIED, for the
 * token still in force is diverted to handlers that clear the session or open another screen.
 * Images, the website address check and the streamed assistant reply use their own connection
 * code; the assistant runs on a second executor so a slow reply doesn't queue ahead of other
 * calls.
 */
package com.example.pantrygo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static and the class is never instantiated here, so the session fields,
 * executors and throttle timestamp are process-wide and shared by every screen that calls in.
 */
public class PantryGoApiClient {

    // ── Connection ────────────────────────────────────────────────────────────
    static final String BASE_URL = System.getProperty("pantrygo.api.url", "https://api.example");

    /**
     * Volatile because it is written on the main thread by response adapters and by clearSession,
     * and read inside executor threads when request() checks whether a 401 or 403 still belongs to
     * the current session.
     */
    private static volatile String authToken;
    /**
     * Cached store name from the last sign-in, profile save or /api/auth/me refresh; null before
     * setup and after sign-out.
     */
    private static volatile String storeName;
    /** The role bound to the current token: "Admin" | "Stockroom" | "Clerk". */
    private static volatile String role;
    /**
     * Stays null until init runs; the setters check for null, so before init they update the
     * in-memory value only and nothing survives a restart.
     */
    private static SharedPreferences prefs;

    /**
     * These key names are read by init and written by the setters; renaming one silently drops any
     * session saved under the old key.
     */
    private static final String PREFS_NAME = "pantrygo_session";
    private static final String PREF_TOKEN = "token";
    private static final String PREF_STORE_NAME = "store_name";
    private static final String PREF_ROLE = "role";

    /**
     * A second host, used only by getWebsiteSeenAddress, which sends no bearer token to it.
     */
    private static final String WEBSITE_URL = System.getProperty("pantrygo.site.url", "https://site.example");
    // Background thread for plain JSON network calls.
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    // Its OWN thread for the AI assistant. A slow reply can't sit behind other
    // requests on EXECUTOR, so the assistant never delays (or is delayed by)
    // the rest of the app.
    private static final ExecutorService ASSISTANT_EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper so postToMain can hand results to UI code that touches views; the
     * executors never call a callback directly.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    // Used to restart the app when the session expires.
    private static Context appContext;

    // Throttle for verification redirects so a burst of concurrent blocked
    // requests launches the verification screen only once.
    private static long lastNotVerifiedRedirectAt;

    // ── Session / token ──────────────────────────────────────────────────────

    // Must be called once, early on, to wire up persistent token storage and
    // app-wide error handling.
    public static void init(Context context) {
        // The application context is kept rather than the caller's context, so the static field
        // never holds on to a finished activity, and it outlives screens for the later login and
        // verification redirects.
        appContext = context.getApplicationContext();
        // MODE_PRIVATE keeps the stored token readable only by this app.
        prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Restoring the token here is what makes isLoggedIn true on a cold start without any
        // network call; nothing checks that the saved token is still accepted until a request
        // comes back 401.
        authToken = prefs.getString(PREF_TOKEN, null);
        storeName = prefs.getString(PREF_STORE_NAME, null);
        // A missing stored role reads as null, which makes isAdmin, isClerk and isStockroom all
        // false.
        role = prefs.getString(PREF_ROLE, null);
    }

    /**
     * Memory is updated before the asynchronous apply(), so a request made right after sees the
     * new token even if the disk write hasn't landed; putString with a null value removes the
     * stored key.
     */
    private static void setToken(String token) {
        authToken = token;
        if (prefs != null) prefs.edit().putString(PREF_TOKEN, token).apply();
    }

    /**
     * Same write-through pattern as setToken: memory first, then an asynchronous preferences write
     * when init has run.
     */
    private static void setStoreName(String name) {
        storeName = name;
        if (prefs != null) prefs.edit().putString(PREF_STORE_NAME, name).apply();
    }

    /**
     * May return null before the profile is set up or after sign-out; callers must handle that.
     */
    public static String getStoreName() {
        return storeName;
    }

    /**
     * Written from login, OTP verification and getProfile, so the role-gated UI follows whatever
     * the server last reported.
     */
    private static void setRole(String newRole) {
        role = newRole;
        if (prefs != null) prefs.edit().putString(PREF_ROLE, newRole).apply();
    }

    /** The role of the signed-in account ("Admin" | "Stockroom" | "Clerk"). */
    public static String getRole() {
        // Returns the raw string, which can be null or any value the server sent; the three isX
        // helpers only recognise the exact spellings.
        return role;
    }

    /**
     * Case-sensitive exact match, so a role of "admin" or null yields false.
     */
    public static boolean isAdmin() {
        return "Admin".equals(role);
    }

    /**
     * Exact match on "Clerk"; any other or null role gives false.
     */
    public static boolean isClerk() {
        return "Clerk".equals(role);
    }

    /**
     * Exact match on "Stockroom"; any other or null role gives false.
     */
    public static boolean isStockroom() {
        return "Stockroom".equals(role);
    }

    static String currentToken() {
        // Package-level accessor for the raw bearer token; null whenever no one is signed in.
        return authToken;
    }

    public static boolean isLoggedIn() {
        // Only checks that a token is held locally; a token the server has revoked still counts as
        // logged in until a response comes back 401 and handleExpiredSession clears it.
        return authToken != null;
    }

    /**
     * Called by handleExpiredSession and handleBlocked, which both return early when authToken is
     * already null, so once this has run a second concurrent 401 or 403 handler does nothing.
     */
    public static void clearSession() {
        RealtimeClient.stop(); // drop the live connection before the token goes
        PantryGoMessagingService.unregister(); // drop the device's push routing
        AdminChat.reset(); // the admin-chat unread count belongs to this session
        RestockAlerts.reset(); // a check cut off by a session handler must not block the next
        // Clearing the token after the other resets means any request started afterwards snapshots
        // a null token and goes out without an Authorization header.
        setToken(null);
        setStoreName(null);
        setRole(null);
        // The assistant chat is per account and should not outlive the session —
        // otherwise logging in as someone else would show the previous person's
        // conversation. Clear it here so this one place covers every sign-out path.
        AssistantConversation.clear();
        // Same for the cached branding — it's per store, so it must not leak
        // into the next account that signs in on this device.
        StoreCustomization.clear();
    }

    // ── Callback interfaces ──────────────────────────────────────────────────

    public interface Callback {
        /**
         * Called on the main thread for replies from request(); the early Internal error paths in
         * the public methods call onFailure synchronously on the caller's thread instead.
         */
        void onSuccess();

        /**
         * The message is the server's "message" field when present, else a fixed fallback text
         * chosen by the adapter.
         */
        void onFailure(String message);

        // A staff account turned away at sign-in. Distinct from a plain failure
        // so the login screen can show its own notice. Defaults to a plain failure.
        default void onStaffBlocked(String message) {
            // Only login's adapter ever calls this; implementers that don't override it see the
            // block as an ordinary failure.
            onFailure(message);
        }
    }

    /**
     * The low-level result of request(): onResponse receives the status and parsed body for any
     * status not diverted to a session handler, including 4xx and 5xx.
     */
    private interface RawCallback {
        void onResponse(int status, JSONObject json);

        /**
         * Raised for any exception on the executor, which covers timeouts and refused connections
         * and also a reply body that isn't valid JSON, so a server error page also reads to the
         * user as a connection problem.
         */
        void onNetworkError();
    }

    public interface ProductCallback {
        /**
         * Called with the product built by parseProduct from the "product" object of a success
         * response.
         */
        void onFound(ProductEntity product);

        /**
         * Only an HTTP 404 leads here; a non-404 reply without success goes to onError.
         */
        void onNotFound();

        void onError(String message);
    }

    public interface ProductListCallback {
        void onSuccess(List<ProductEntity> products);

        void onFailure(String message);
    }

    public interface ProductSaveCallback {
        /**
         * batchNumber is null when the reply has no batchNumber field, and quantity falls back to
         * 0 when it has no quantity field.
         */
        void onSuccess(String batchNumber, int quantity);

        void onFailure(String message);
    }

    public interface BatchNumberCallback {
        // Null when the batch number couldn't be previewed.
        void onResult(@Nullable String batchNumber);
    }

    public interface CheckoutCallback {
        /**
         * SaleResult fields default to "" or 0 for any key missing from a successful reply.
         */
        void onSuccess(SaleResult sale);

        void onFailure(String message);
    }

    public interface SalesSummaryCallback {
        void onSuccess(SalesSummary summary);

        void onFailure(String message);
    }

    public interface RecentTransactionsCallback {
        void onSuccess(List<RecentTransaction> transactions);

        void onFailure(String message);
    }

    public interface SaleDetailCallback {
        void onSuccess(SaleDetail sale);

        void onFailure(String message);
    }

    public interface RecommendedStockCallback {
        // nextMonthName like "June"; each item's quantity reads like "+50 pcs".
        void onSuccess(String nextMonthName, List<RecommendedStockItem> items);

        void onFailure(String message);
    }

    public interface SeasonalAlertCallback {
        // nextMonthName like "June"; itemNames are the top recommended products.
        void onSuccess(String nextMonthName, List<String> itemNames);

        void onFailure(String message);
    }

    public interface SalesForecastCallback {
        // Past months' actual revenue, plus next month's predicted revenue.
        void onSuccess(List<TrendPoint> history, String predictedMonthShort,
                double predictedRevenue);

        void onFailure(String message);
    }

    public interface WeekdayPatternsCallback {
        /**
         * daysOfHistory is 0 when the reply omits it; days can be empty even when hasEnoughData is
         * true, since both are read independently.
         */
        void onSuccess(boolean hasEnoughData, List<WeekdayPattern> days, int daysOfHistory);

        void onFailure(String message);
    }

    public interface ProductVelocityCallback {
        /**
         * Both lists come from parseVelocityArray, so a missing array arrives as an empty list,
         * never null.
         */
        void onSuccess(boolean hasEnoughData, List<ProductVelocity> fastMoving,
                List<ProductVelocity> slowMoving);

        void onFailure(String message);
    }

    public interface StaffListCallback {
        void onSuccess(List<StaffMember> staff);

        void onFailure(String message);
    }

    public interface NotificationListCallback {
        void onSuccess(List<NotificationItem> notifications);

        void onFailure(String message);
    }

    public interface CountCallback {
        /**
         * Shared by the notification badge (counted client-side) and the admin-chat badge (counted
         * by the server).
         */
        void onSuccess(int count);

        void onFailure(String message);
    }

    public interface SupportTicketListCallback {
        void onSuccess(List<SupportTicket> tickets);

        void onFailure(String message);
    }

    public interface StringCallback {
        /**
         * Used for the store name refresh, the server date and the assistant handoff; the value
         * may be null for the store name.
         */
        void onSuccess(String value);

        void onFailure(String message);
    }

    // ── Public API methods ───────────────────────────────────────────────────

    public static void requestOtp(String email, Callback callback) {
        // JSONObject.put declares a checked JSONException, so each builder wraps it; on that path
        // the request is never sent and onFailure runs synchronously.
        JSONObject body = new JSONObject();
        try {
            body.put("email", email);
        } catch (Exception e) {
            callback.onFailure("Internal error");
            return;
        }
        // Goes through post, which only reports success or the server message; no session data is
        // stored at this step.
        post("/api/otp/request", body, callback);
    }

    public static void verifyOtp(String email, String code, Callback callback) {
        JSONObject body = new JSONObject();

        try {
            body.put("email", email);
            body.put("code", code);
        } catch (Exception e) {
            callback.onFailure("Internal error");
            return;
        }

        // Uses request directly rather than post because a success must store the session before
        // the caller is told.
        request("POST", "/api/otp/verify", body, new RawCallback() {
            @Override
            public void onResponse(int status, JSONObject json) {
                if (json.optBoolean("success", false)) {
                    // Token and store name are stored before onSuccess so any request the callback
                    // starts already carries the new token.
                    setToken(optNullableString(json, "token"));
                    setStoreName(optNullableString(json, "storeName"));
                    // An OTP sign-in is always treated as an Admin account.
                    setRole("Admin");
                    // Runs after the role is forced to Admin, so role checks inside the callback
                    // already pass.
                    callback.onSuccess();
                } else {
                    // A wrong or expired code comes back here with the server's message, or the
                    // generic fallback when it sends none.
                    callback.onFailure(json.optString("message", "Something went wrong"));
                }
            }

            @Override
            public void onNetworkError() {
                callback.onFailure("Couldn't reach the server. Check your connection.");
            }
        });
    }

    /**
     * Creates the account only; no token is stored, so a sign-in is still needed afterwards.
     */
    public static void signup(String email, String username, String password, Callback callback) {
        JSONObject body = new JSONObject();

        try {
            body.put("email", email);
            body.put("username", username);
            body.put("password", password);
        } catch (Exception e) {
            callback.onFailure("Internal error");
            return;
        }

        // A success reply moves straight to Callback.onSuccess with nothing cached.
        post("/api/auth/signup", body, callback);
    }

    /**
     * identifier is sent as given, so the server decides whether it is matched as a username or an
     * email.
     */
    public static void login(String identifier, String password, Callback callback) {
        JSONObject body = new JSONObject();

        try {
            body.put("identifier", identifier);
            body.put("password", password);
        } catch (Exception e) {
            callback.onFailure("Internal error");
            return;
        }

        request("POST", "/api/auth/login", body, new RawCallback() {
            @Override
            public void onResponse(int status, JSONObject json) {
                if (json.optBoolean("success", false)) {
                    setToken(optNullableString(json, "token"));
                    setStoreName(optNullableString(json, "storeName"));
                    // The role comes from the reply, unlike verifyOtp; if the reply has no role,
                    // isAdmin, isClerk and isStockroom all return false until getProfile sets it.
                    setRole(optNullableString(json, "role"));
                    callback.onSuccess();
                    // A staff account turned away at sign-in gets its own notice.
                } else if (status == HttpURLConnection.HTTP_FORBIDDEN
                        && "STAFF_ACCESS_BLOCKED".equals(json.optString("code"))) {
                    // Reaches here only when request() did not intercept the 403 itself, which is
                    // the case when no token was held when the login was sent, or it has changed
                    // since; with a matching token the generic blocked handler would run instead.
                    callback.onStaffBlocked(
                            json.optString("message", "PantryGo isn't available right now"));
                } else {
                    // Any other failure, including a 403 with a different code, is a plain failure
                    // with the server's message.
                    callback.onFailure(json.optString("message", "Something went wrong"));
                }
            }

            @Override
            public void onNetworkError() {
                callback.onFailure("Couldn't reach the server. Check your connection.");
            }
        });
    }

    /**
     * The code comes from requestOtp; the new password is sent only, and nothing is stored
     * locally.
     */
    public static void resetPassword(String email, String code, String newPassword, Callback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("email", email);
            body.put("code", code);
            body.put("newPassword", newPassword);
        } catch (Exception e) {
            callback.onFailure("Internal error");
            return;
        }

        post("/api/auth/reset-password", body, callback);
    }

    /**
     * Reads /api/auth/me and keeps only the store name from it.
     */
    public static void refreshStoreName(StringCallback callback) {
        get("/api/auth/me", new RawCallback() {
            @Override
            public void onResponse(int status, JSONObject json) {
                if (json.optBoolean("success", false)) {
                    String name = optNullableString(json, "storeName");
                    // The server's value is stored even when it is null, which clears a cached
                    // name if the store no longer has one.
                    setStoreName(name);
                    callback.onSuccess(name);
                } else {
                    callback.onFailure(json.optString("message", "Something went wrong"));
                }
            }

            @Override
            public void onNetworkError() {
                callback.onFailure("Couldn't reach the server. Check your connection.");
            }
        });
    }

    /**
     * Both profile forms post to the same endpoint through submitProfile; only the keys in the
     * body differ.
     */
    public static void completeSetupProfile(String storeName, String firstName, String lastName,
                                            String contactNumber, String gender, Callback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("storeName", storeName);
            body.put("firstName", firstName);
            body.put("lastName", lastName);
            body.put("contactNumber", contactNumber);
            body.put("gender", gender);
        } catch (Exception e) {
            callback.onFailure("Internal error");
            return;
        }
        // storeName is passed separately so submitProfile can cache it once the server accepts the
        // save.
        submitProfile(body, storeName, callback);
    }

    /**
     * Sends store contact details; keys with null values are left out by JSONObject.put, which
     * removes a mapping given null.
     */
    public static void updateStoreProfile(String storeName, String address, String phone, String hours, Callback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("storeName", storeName);
            body.put("address", address);
            body.put("phone", phone);
            body.put("hours", hours);
        } catch (Exception e) {
            callback.onFailure("Internal error");
            return;
        }
        // Shares submitProfile with completeSetupProfile, so both refresh the cached store name on
        // success.
        submitProfile(body, storeName, callback);
    }

    /**
     * On success caches the store name the caller sent rather than one echoed by the server, so
     * the local value is whatever the form held.
     */
    private static void submitProfile(JSONObject body, String storeName, Callback callback) {
        request("POST", "/api/auth/profile", body, new RawCallback() {
            @Override
            public void onResponse(int status, JSONObject json) {
                if (json.optBoolean("success", false)) {
                    // Runs on the main thread, so screens reading getStoreName after onSuccess see
                    // the new name.
                    setStoreName(storeName);
                    callback.onSuccess();
                } else {
                    callback.onFailure(json.optString("message", "Something went wrong"));
                }
            }

            @Override
            public void onNetworkError() {
                callback.onFailure("Couldn't reach the server. Check your connection.");
            }
        });
    }

    /**
     * The photo travels as a base64 string inside JSON with the default 8 second read timeout from
     * request().
     */
    public static void uploadProfilePhoto(String base64Photo, String mimeType, Callback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("photo", base64Photo);
            body.put("mimeType", mimeType);
        } catch (Exception e) {
            callback.onFailure("Internal error");
            return;
        }

        // PUT to the same path that getProfilePhoto reads with GET.
        request("PUT", "/api/auth/profile-photo", body, new RawCallback() {
            @Override
            public void onResponse(int status, JSONObject json) {
                if (json.optBoolean("success", false)) {
                    callback.onSuccess();
                } else {
                    // Failure text differs from the generic one so the user knows the photo in
                    // particular was not saved.
                    callback.onFailure(json.optString("message", "Couldn't save the photo"));
                }
            }

            @Override
            public void onNetworkError() {
                callback.onFailure("Couldn't reach the server. Check your connection.");
            }
        });
    }

    // ── Customization API ────────────────────────────────────────────────────

    // Callback for endpoints that hand back JSON.
    public interface JsonCallback {
        /**
         * requestJson hands over the whole response object, while getCustomization passes only its
         * nested "customization" object; callers need to know which shape they are getting.
         */
        void onSuccess(JSONObject json);

        void onFailure(String message);
    }

    public interface PhotoCallback {
        // Null when there is no image or it couldn't be loaded.
        void onResult(@Nullable Bitmap photo);
    }

    // The user's own profile photo as a Bitmap (GET /api/auth/profile-photo).
    // onResult(null) means no photo has been uploaded, or it couldn't be loaded.
    public static void getProfilePhoto(PhotoCallback callback) {
        // Goes through getImage rather than request, so a 401 here is not sent to the session
        // handler.
        getImage("/api/auth/profile-photo", callback);
    }

    // Shared loader for the binary (image) endpoints; the download carries the
    // bearer token.
    private static void getImage(String path, final PhotoCallback callback) {
        // The token is read on the caller's thread before queuing, so the download uses the
        // session that was current when it was asked for, even if sign-out happens while it waits.
        final String token = authToken;
        // Shares the single EXECUTOR with the JSON calls, so an image download waits behind any
        // queued request and delays those after it.
        EXECUTOR.execute(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(BASE_URL + path);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                // Both timeouts are 8 seconds, the same defaults request() uses.
                conn.setConnectTimeout(8_000);
                conn.setReadTimeout(8_000);
                if (token != null) {
                    conn.setRequestProperty("Authorization", "Bearer " + token);
                }
                Bitmap bitmap = null;
                // Every status other than 200 is reported as no image; the reply is not parsed as
                // JSON and no session handling happens on this path.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // BitmapFactory returns null when the bytes can't be decoded as an image,
                    // which the caller receives as "no photo".
                    bitmap = BitmapFactory.decodeStream(conn.getInputStream());
                }
                final Bitmap result = bitmap;
                // The effectively-final copy is needed for the lambda that runs on the main
                // thread.
                postToMain(() -> callback.onResult(result));
            } catch (Exception e) {
                // Treat any failure as "no image to show".
                postToMain(() -> callback.onResult(null));
            } finally {
                // Disconnect runs on every path, including the failure path after a partial read.
                if (conn != null) conn.disconnect();
            }
        });
    }

    /**
     * A success reply without a "customization" object is treated as a failure, so onSuccess
     * always receives a non-null object.
     */
    public static void getCustomization(JsonCallback callback) {
        get("/api/customization", new RawCallback() {
            @Override
            public void onResponse(int status, JSONObject json) {
                JSONObject customization = json.optJSONObject("customization");
                if (json.optBoolean("success", false) && customization != null) {
                    callback.onSuccess(customization);
                } else {
                    callback.onFailure(json.optString("message", "Something went wrong"));
                }
            }

            @Override
            public void onNetworkError() {
                callback.onFailure("Couldn't reach the server. Check your connection.");
            }
        });
    }

    /**
     * The caller builds the whole body; it is sent unchanged with the 20 second read timeout of
     * requestJson.
     */
    public static void saveCustomization(JSONObject body, JsonCallback callback) {
        requestJson("PUT", "/api/customization", body, callback);
    }

    /**
     * The image travels as base64 JSON, like the profile photo, but through requestJson and its
     * longer read timeout.
     */
    public static void uploadCustomizationLogo(String base64, String mimeType, JsonCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("image", base64);
            body.put("mimeType", mimeType);
        } catch (Exception ignored) {
            // The body is sent as built so far.
        }
        // A success hands the whole reply to the callback, so the caller can read any fields the
        // server returns about the new logo.
        requestJson("PUT", "/api/customization/logo", body, callback);
    }

    public static void removeCustomizationLogo(JsonCallback callback) {
        // A null body means request() sets no Content-Type and opens no output stream for the
        // DELETE.
        requestJson("DELETE", "/api/customization/logo", null, callback);
    }

    // Shared transport for the customization endpoints. Uses a longer read
    // timeout than other calls.
    private static void requestJson(String method, String path, @Nullable JSONObject body,
                                    JsonCallback callback) {
        // Adapts a RawCallback to JsonCallback on EXECUTOR with a 20 second read timeout; success
        // passes the entire reply, failure passes the server message or the generic fallback.
        request(method, path, body, new RawCallback() {
            @Override
            public void onResponse(int status, JSONObject json) {
                if (json.optBoolean("success", false)) {
                    callback.onSuccess(json);
                } else {
                    callback.onFailure(json.optString("message", "Something went wrong"));
                }
            }

            @Override
            public void onNetworkError() {
                callback.onFailure("Couldn't reach the server. Check your connection.");
            }
        }, EXECUTOR, 20_000);
    }

    // Marks the first-time setup wizard as finished on the account.
    public static void finishCustomizationSetup(JsonCallback callback) {
        // Sent with no body, like the other bodiless POSTs that go through requestJson.
        requestJson("POST", "/api/customization/setup-done", null, callback);
    }

    // ── Store access ─────────────────────────────────────────────────────────

    public static void getStoreAccess(JsonCallback callback) {
        // Even this GET goes through requestJson, so it gets the 20 second read timeout and the
        // full reply object.
        requestJson("GET", "/api/store-access", null, callback);
    }

    public static void saveStoreAccess(JSONObject body, JsonCallback callback) {
        // The body shape is left to the caller; the whole reply comes back on success.
        requestJson("PUT", "/api/store-access", body, callback);
    }

    // The address the website sees this device connect from. Null if the
    // check itself couldn't run.
    public interface AddressCallback {
        /**
         * Null covers an unreachable website, a non-200 status, an unreadable body and a reply
         * whose "address" is missing or JSON null.
         */
        void onResult(@Nullable String address);
    }

    /**
     * Runs its own connection on EXECUTOR without a bearer token and with shorter 5 second
     * timeouts; every outcome ends in one onResult on the main thread.
     */
    public static void getWebsiteSeenAddress(AddressCallback callback) {
        EXECUTOR.execute(() -> {
            String address = null;
            HttpURLConnection conn = null;
            try {
                URL url = new URL(WEBSITE_URL + "/api/connection-address");
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(5_000);
                conn.setReadTimeout(5_000);
                // Any status other than 200 leaves address null and skips reading the body.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // The "\\A" delimiter matches only at the start of input, so next() returns
                    // the whole body as one token.
                    try (java.util.Scanner s = new java.util.Scanner(conn.getInputStream(), "UTF-8")
                            .useDelimiter("\\A")) {
                        // An empty body becomes "{}", and isNull is true for a key that is absent,
                        // so that case also yields null.
                        JSONObject json = new JSONObject(s.hasNext() ? s.next() : "{}");
                        address = json.isNull("address") ? null : json.optString("address");
                    }
                }
            } catch (Exception ignored) {
                // Unreachable website → caller gets null.
            } finally {
                if (conn != null) conn.disconnect();
            }
            // Copied into a final local so the lambda can capture it after the try block has
            // assigned it.
            final String result = address;
            postToMain(() -> callback.onResult(result));
        });
    }

    public static void getCustomizationLogo(PhotoCallback callback) {
        // Same loader as the profile photo; a store without a logo gets onResult(null).
        getImage("/api/customization/logo", callback);
    }

    // ── Profile ──────────────────────────────────────────────────────────────

    // Everything the account screen needs, read fresh from /api/auth/me.
    public interface ProfileCallback {
        /**
         * Built from one /api/auth/me reply; storeId, email and username default to "" while the
         * other fields can be null.
         */
        void onSuccess(UserProfile profile);

        void onFailure(String message);
    }

    /**
     * Unlike refreshStoreName, this reads the whole profile and refreshes only the cached role,
     * not the cached store name.
     */
    public static void getProfile(ProfileCallback callback) {
        get("/api/auth/me", new RawCallback() {
            @Override
            public void onResponse(int status, JSONObject json) {
                if (!json.optBoolean("success", false)) {
                    callback.onFailure(json.optString("message", "Something went wrong"));
                    return;
                }
                UserProfile profile = new UserProfile(
                        json.optString("storeId", ""),
                        optNullableString(json, "storeName"),
                        json.optString("email", ""),
                        json.optString("username", ""),
                        optNullableString(json, "firstName"),
                        optNullableString(json, "lastName"),
                        optNullableString(json, "role"),
                        optNullableString(json, "address"),
                        optNullableString(json, "phone"),
                        optNullableString(json, "hours"),
                        optNullableString(json, "tin"));
                // A reply without a role sets the cached role to null, so the role checks turn
                // false until a later reply brings one.
                setRole(profile.role); // keep the role fresh for the role-gated UI
                callback.onSuccess(profile);
            }

            @Override
            public void onNetworkError() {
                callback.onFailure("Couldn't reach the server. Check your connection.");
            }
        });
    }

    // The server's current date, so client-side "what's expiring today / soon"
    // calculations use the server's day.
    public static void getServerDate(StringCallback callback) {
        get("/api/time", new RawCallback() {
            @Override
            public void onResponse(int status, JSONObject json) {
                if (json.optBoolean("success", false)) {
                    // optString without a default gives "" when "today" is absent, so callers must
                    // handle an empty date on success.
                    callback.onSuccess(json.optString("today"));
                } else {
                    callback.onFailure(json.optString("message", "Something went wrong"));
                }
            }

            @Override
            public void onNetworkError() {
                callback.onFailure("Couldn't reach the server. Check your connection.");
            }
        });
    }

    /**
     * Uri.encode percent-escapes characters such as "/" so a barcode always stays a single path
     * segment.
     */
    public static void findProductByBarcode(String barcode, ProductCallback callback) {
        get("/api/products/" + android.net.Uri.encode(barcode), new RawCallback() {
            @Override
            public void onResponse(int status, JSONObject json) {
                // Checked before the success flag, so a 404 body that lacks success:true still
                // counts as not found rather than an error.
                if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                    callback.onNotFound();
                    return;
                }
                if (!json.optBoolean("success", false)) {
                    callback.onError(json.optString("message", "Something went wrong"));
                    return;
                }
                try {
                    // getJSONObject throws when "product" is absent or not an object, and that
                    // lands in the Bad response branch.
                    callback.onFound(parseProduct(json.getJSONObject("product")));
                } catch (Exception e) {
                    callback.onError("Bad response from server");
                }
            }

            @Override
            public void onNetworkError() {
                callback.onError("Couldn't reach the server. Check your connection.");
            }
        });
    }

    /**
     * Either filter may be null and is then left out of the query string.
     */
    public static void listProducts(@Nullable String category, @Nullable String location, ProductListCallback callback) {
        StringBuilder path = new StringBuilder("/api/products");
        // The first filter appended gets "?" and any later one "&"; for category "Canned Goods"
        // and location "Back Room" the path becomes
        // /api/products?category=Canned+Goods&location=Back+Room, since URLEncoder writes spaces
        // as "+".
        String sep = "?";
        // Percent-encoded so names with spaces don't corrupt the query string.
        try {
            if (category != null) {
                path.append(sep).append("category=").append(java.net.URLEncoder.encode(category, "UTF-8"));
                sep = "&";
            }
            if (location != null) {
                path.append(sep).append("location=").append(java.net.URLEncoder.encode(location, "UTF-8"));
            }
        } catch (Exception ignored) {
            // UTF-8 is always supported on Android; the fallback can't be reached.
        }

        get(path.toString(), new RawCallback() {
            @Override
            public void onResponse(int status, JSONObject json) {
                if (!json.optBoolean("success", false)) {
                    callback.onFailure(json.optString("message", "Something went wrong"));
                    return;
                }
                try {
                    // getJSONArray is strict, so a success reply without a "products" array is
                    // reported as a bad response rather than an empty list.
                    JSONArray array = json.getJSONArray("products");
                    List<ProductEntity> products = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        // One malformed element fails the whole list through the catch below; no
                        // partial list is delivered.
                        products.add(parseProduct(array.getJSONObject(i)));
                    }
                    callback.onSuccess(products);
                } catch (Exception e) {
                    callback.onFailure("Bad response from server");
                }
            }

            @Override
            public void onNetworkError() {
                callback.onFailure("Couldn't reach the server. Check your connection.");
            }
        });
    }

    // Saves the product, sending its quantity as "quantity".
    public static void saveProduct(ProductEntity product, ProductSaveCallback callback) {
        // Both saveProduct and addStock post the same product fields to the same endpoint; only
        // the key carrying the quantity tells the server which operation is meant.
        sendProduct(product, "quantity", callback);
    }

    // Adds stock to an existing product. Same body as saveProduct; only the
    // quantity field name differs.
    public static void addStock(ProductEntity product, ProductSaveCallback callback) {
        // For example a product with quantity 12 is sent as "addQuantity": 12 here and "quantity":
        // 12 through saveProduct.
        sendProduct(product, "addQuantity", callback);
    }

    /**
     * Builds the body from the product's fields and the chosen quantity key, then parses the batch
     * number and resulting quantity from the reply.
     */
    private static void sendProduct(ProductEntity product, String quantityField,
                                    ProductSaveCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("barcode", product.barcode);
            body.put("name", product.name);
            body.put("category", product.category);
            body.put("unit", product.unit);
            body.put("size", product.size);
            body.put("sellingPrice", product.sellingPrice);
            body.put("costPrice", product.costPrice);
            body.put("expiryDate", product.expiryDate);
            body.put("location", product.location);
            // The quantity field name is the only variable key in the body.
            body.put(quantityField, product.quantity);
        } catch (Exception e) {
            callback.onFailure("Internal error");
            return;
        }

        request("POST", "/api/products", body, new RawCallback() {
            @Override
            public void onResponse(int status, JSONObject json) {
                // optString with a null fallback lets a reply without batchNumber pass null to
                // onSuccess instead of an empty string.
                if (json.optBoolean("success", false)) {
                    // Backend returns the batch number and the quantity.
                    callback.onSuccess(json.optString("batchNumber", null), json.optInt("quantity", 0));
                } else {
                    callback.onFailure(json.optString("message", "Something went wrong"));
                }
            }

            @Override
            public void onNetworkError() {
                callback.onFailure("Couldn't reach the server. Check your connection.");
            }
        });
    }

    // The notification list as raw JSON, for features that read it themselves.
    public static void getNotificationsJson(JsonCallback callback) {
        // Same endpoint as getNotifications, but the reply is passed through unparsed with
        // requestJson's 20 second read timeout.
        requestJson("GET", "/api/notifications", null, callback);
    }

    public interface BarcodeCallback {
        /**
         * barcode is the code to stock against; isBox tells whether the scan matched a box rather
         * than a single item.
         */
        void onResult(String barcode, boolean isBox);
    }

    // Resolves a barcode scanned during stock-in: a box barcode hands back its
    // product's barcode with isBox=true. Any failure falls back to the plain
    // scanned barcode, so a network hiccup never blocks stocking.
    public static void resolveStockBarcode(String scanned, BarcodeCallback callback) {
        // A failure of any kind, whether network, server refusal or an unknown code, ends in
        // onResult(scanned, false).
        getPackaging(scanned, new JsonCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                // When matchedPack is true the product's barcode replaces the scanned one, falling
                // back to the scanned code if the reply lacks it; for example scanning a box code
                // that maps to item code X yields onResult("X", true).
                boolean isBox = json.optBoolean("matchedPack", false);
                callback.onResult(isBox ? json.optString("barcode", scanned) : scanned, isBox);
            }

            @Override
            public void onFailure(String message) {
                callback.onResult(scanned, false);
            }
        });
    }

    // Registers this device with the signed-in account (POST /api/push/device).
    public static void registerPushDevice(String fcmToken, JsonCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("token", fcmToken);
        } catch (Exception ignored) {
            return;
        }
        // Goes through requestJson, so the 20 second read timeout applies and the whole reply
        // reaches onSuccess.
        requestJson("POST", "/api/push/device", body, callback);
    }

    // Packaging (box) layout for a product line.
    public static void getPackaging(String barcode, JsonCallback callback) {
        // The barcode is percent-escaped as one path segment, as in findProductByBarcode.
        requestJson("GET", "/api/product-packaging/" + android.net.Uri.encode(barcode), null, callback);
    }

    // Saves the layout. Passing a null packUnit clears the box setup.
    public static void savePackaging(String barcode, @Nullable String packUnit, int unitsPerPack,
                                     String packBarcode, JsonCallback callback) {
        // A null packUnit sends JSON null for both the unit and the count, whatever unitsPerPack
        // holds.
        JSONObject body = new JSONObject();
        try {
            body.put("packUnit", packUnit == null ? JSONObject.NULL : packUnit);
            body.put("unitsPerPack", packUnit == null ? JSONObject.NULL : unitsPerPack);
            // An empty packBarcode is sent as JSON null; for example savePackaging("123", null,
            // 12, "", cb) sends packUnit, unitsPerPack and packBarcode all as null.
            body.put("packBarcode", packBarcode.isEmpty() ? JSONObject.NULL : packBarcode);
        } catch (Exception ignored) {
            return;
        }
        requestJson("PUT", "/api/product-packaging/" + android.net.Uri.encode(barcode), body, callback);
    }

    // Calls a reorder endpoint; pathTail is appended to /api/reorder.
    public static void reorderRequest(String method, String pathTail, @Nullable JSONObject body,
                                      JsonCallback callback) {
        // pathTail is concatenated as is, so it carries its own leading slash or query string; an
        // empty tail targets /api/reorder itself.
        requestJson(method, "/api/reorder" + pathTail, body, callback);
    }

    // Sends parsed spreadsheet rows to POST /api/products/import. The body is
    // parsed on any status.
    public static void importProducts(JSONArray rows, JsonCallback callback) {
        // Uses request directly with the default 8 second read timeout, not requestJson; on
        // success the whole reply, including any per-row results the server sends, goes to
        // onSuccess.
        JSONObject body = new JSONObject();
        try {
            body.put("rows", rows);
        } catch (Exception e) {
            callback.onFailure("Internal error");
            return;
        }

        request("POST", "/api/products/import", body, new RawCallback() {
            @Override
            public void onResponse(int status, JSONObject json) {
                if (json.optBoolean("success", false)) {
                    callback.onSuccess(json);
                } else {
                    callback.onFailure(json.optString("message", "Something went wrong"));
                }
            }

            @Override
            public void onNetworkError() {
                callback.onFailure("Couldn't reach the server. Check your connection.");
            }
        });
    }

    /**
     * The new location and quantity go in the body; the barcode goes in the path, percent-escaped.
     */
    public static void updateLocation(String barcode, String location, int quantity, Callback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("location", location);
            body.put("quantity", quantity);
        } catch (Exception e) {
            callback.onFailure("Internal error");
            return;
        }
        post("/api/products/" + android.net.Uri.encode(barcode) + "/location", body, callback);
    }

    /**
     * amountReceived is the tendered amount; the change is computed by the server and read back
     * from the reply.
     */
    public static void checkout(List<CartItem> items, String paymentMethod,
                                double amountReceived, CheckoutCallback callback) {
        JSONObject body = new JSONObject();
        try {
            JSONArray itemsArray = new JSONArray();
            // Each cart line becomes one object with barcode, name, unit price and quantity; an
            // empty cart sends an empty array and the server decides whether to accept it.
            for (CartItem item : items) {
                JSONObject itemJson = new JSONObject();
                itemJson.put("barcode", item.barcode);
                itemJson.put("name", item.name);
                itemJson.put("unitPrice", item.unitPrice);
                itemJson.put("quantity", item.quantity);
                itemsArray.put(itemJson);
            }
            body.put("items", itemsArray);
            body.put("paymentMethod", paymentMethod);
            body.put("amountReceived", amountReceived);
        } catch (Exception e) {
            callback.onFailure("Internal error");
            return;
        }

        request("POST", "/api/sales", body, new RawCallback() {
            @Override
            public void onResponse(int status, JSONObject json) {
                if (json.optBoolean("success", false)) {
                    // Each receipt field falls back to "" or 0 when missing, so a successful reply
                    // lacking fields shows zero totals rather than failing.
                    SaleResult sale = new SaleResult(
                            json.optString("receiptNumber", ""),
                            json.optDouble("subtotal", 0),
                            json.optDouble("discount", 0),
                            json.optDouble("total", 0),
                            json.optString("paymentMethod", ""),
                            json.optDouble("amountReceived", 0),
                            json.optDouble("change", 0));
                    callback.onSuccess(sale);
                } else {
                    callback.onFailure(json.optString("message", "Something went wrong"));
                }
            }

            @Override
            public void onNetworkError() {
                callback.onFailure("Couldn't reach the server. Check your connection.");
            }
        });
    }

    public static void getSalesSummary(String period, SalesSummaryCallback callback) {
        get("/api/sales/summary?period=" + period, new RawCallback() {
            @Override
            public void onResponse(int status, JSONObject json) {
                if (!json.optBoolean("success", false)) {
                    callback.onFailure(json.optString("message", "Couldn't load the sales report"));
                    return;
                }

                // Trend and top-product lists default to empty when their arrays are absent;
                // entries that are not objects are skipped.
                List<TrendPoint> trend = new ArrayList<>();
                JSONArray trendArray = json.optJSONArray("trend");
                if (trendArray != null) {
                    for (int i = 0; i < trendArray.length(); i++) {
                        JSONObject t = trendArray.optJSONObject(i);
                        if (t != null) {
                            trend.add(new TrendPoint(
                                    t.optString("label", ""),
                                    t.optDouble("value", 0),
                                    t.optInt("count", -1))); // -1 when absent
                        }
                    }
                }

                List<TopProduct> topProducts = new ArrayList<>();
                JSONArray topArray = json.optJSONArray("topProducts");
                if (topArray != null) {
                    for (int i = 0; i < topArray.length(); i++) {
                        JSONObject p = topArray.optJSONObject(i);
                        if (p != null) {
                            topProducts.add(new TopProduct(
                                    p.optString("name", ""),
                                    p.optInt("quantity", 0),
                                    p.optDouble("revenue", 0)));
                        }
                    }
                }

                // Scalar totals default to 0 and comparisonLabel to "", so a success reply with no
                // figures still renders as an empty report.
                SalesSummary summary = new SalesSummary(json.optDouble("revenue", 0),
                        json.optInt("transactionCount", 0), json.optDouble("avgSale", 0),
                        json.optDouble("percentChange", 0),
                        json.optString("comparisonLabel", ""), trend, topProducts);
                callback.onSuccess(summary);
            }

            @Override
            public void onNetworkError() {
                callback.onFailure("Couldn't reach the server. Check your connection.");
            }
        });
    }

    public static void getRecentTransactions(int limit, RecentTransactionsCallback callback) {
        // Equivalent to the first page: offset 0.
        getRecentTransactions(limit, 0, callback);
    }

    // Paged — offset lets a list append older entries as the user scrolls.
    public static void getRecentTransactions(int limit, int offset, RecentTransactionsCallback callback) {
        get("/api/sales/recent?limit=" + limit + "&offset=" + offset, new RawCallback() {
            @Override
            public void onResponse(int status, JSONObject json) {
                if (!json.optBoolean("success", false)) {
                    callback.onFailure(json.optString("message", "Couldn't load recent transactions"));
                    return;
                }

                List<RecentTransaction> transactions = new ArrayList<>();
                JSONArray array = json.optJSONArray("transactions");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject t = array.optJSONObject(i);
                        if (t != null) {
                            transactions.add(new RecentTransaction(
                                    t.optInt("id", 0),
                                    t.optString("receiptNumber", ""),
                                    t.optDouble("total", 0),
                                    t.optString("paymentMethod", ""),
                                    t.optString("createdAt", ""),
                                    t.optInt("itemCount", 0),
                                    t.optString("cashierName", "")));
                        }
                    }
                }
                // An empty list is a valid success, which a paging list can take as the end of the
                // history.
                callback.onSuccess(transactions);
            }

            @Override
            public void onNetworkError() {
                callback.onFailure("Couldn't reach the server. Check your connection.");
            }
        });
    }

    // Loads the full receipt: header plus every line item.
    public static void getSaleDetail(int saleId, SaleDetailCallback callback) {
        get("/api/sales/" + saleId, new RawCallback() {
            @Override
            public void onResponse(int status, JSONObject json) {
                // The header sits in a nested "sale" object; a success reply without it is treated
                // as a failure.
                JSONObject sale = json.optJSONObject("sale");
                if (json.optBoolean("success", false) && sale != null) {
                    List<SaleDetail.Line> lines = new ArrayList<>();
                    JSONArray array = json.optJSONArray("items");
                    if (array != null) {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject l = array.optJSONObject(i);
                            if (l != null) {
                                lines.add(new SaleDetail.Line(
                                        l.optString("name", ""),
                                        l.optDouble("unitPrice", 0),
                                        l.optInt("quantity", 0),
                                        l.optDouble("lineTotal", 0)));
                            }
                        }
                    }
                    // The change here is read from "changeAmount", whereas checkout reads
                    // "change"; each key has to match its own endpoint.
                    callback.onSuccess(new SaleDetail(
                            sale.optString("receiptNumber", ""),
                            sale.optDouble("subtotal", 0),
                            sale.optDouble("discount", 0),
                            sale.optDouble("total", 0),
                            sale.optString("paymentMethod", ""),
                            sale.optDouble("amountReceived", 0),
                            sale.optDouble("changeAmount", 0),
                            sale.optString("createdAt", ""),
                            sale.optString("cashierName", ""),
                            sale.optString("cashierRole", ""),
                            lines));
                } else {
                    callback.onFailure(json.optString("message", "Couldn't load the receipt"));
                }
            }

            @Override
            public void onNetworkError() {
                callback.onFailure("Couldn't reach the server. Check your connection.");
            }
        });
    }

    // Picks the items with a positive recommended_stock, highest first, up to
    // limit. An empty list when none are recommended.
    public static void getRecommendedStock(int limit, RecommendedStockCallback callback) {
        get("/api/predictive/categories", new RawCallback() {
            @Override
            public void onResponse(int status, JSONObject json) {
                if (!json.optBoolean("success", false)) {
                    callback.onFailure(json.optString("message", "Couldn't load stock recommendations"));
                    return;
                }

                JSONObject data = json.optJSONObject("data");
                // A reply without a data object still succeeds with an empty month name and an
                // empty list.
                String nextMonth = data != null ? data.optString("next_month", "") : "";

                // Flatten every category's items that have a positive
                // recommended_stock.
                List<JSONObject> flat = new ArrayList<>();
                JSONArray categories = data != null ? data.optJSONArray("categories") : null;
                if (categories != null) {
                    for (int i = 0; i < categories.length(); i++) {
                        JSONObject cat = categories.optJSONObject(i);
                        JSONArray items = cat != null ? cat.optJSONArray("items") : null;
                        if (items == null) continue;
                        for (int j = 0; j < items.length(); j++) {
                            JSONObject item = items.optJSONObject(j);
                            // Items with zero, negative or missing recommended_stock are dropped
                            // before sorting.
                            if (item != null && item.optInt("recommended_stock", 0) > 0) {
                                flat.add(item);
                            }
                        }
                    }
                }

                // Biggest need first.
                java.util.Collections.sort(flat,
                        (a, b) -> Integer.compare(b.optInt("recommended_stock", 0),
                                a.optInt("recommended_stock", 0)));

                List<RecommendedStockItem> result = new ArrayList<>();
                // Math.min bounds the loop, and a limit of zero or less gives an empty list; with
                // recommended values 50, 20 and 5 and limit 2, the items are "+50 pcs" and "+20
                // pcs" when no unit is given.
                for (int i = 0; i < Math.min(limit, flat.size()); i++) {
                    JSONObject item = flat.get(i);
                    // The unit falls back to "pcs" only when the item has no "unit" key.
                    String qty = "+" + item.optInt("recommended_stock", 0)
                            + " " + item.optString("unit", "pcs");
                    result.add(new RecommendedStockItem(item.optString("product_name", ""), qty));
                }
                callback.onSuccess(nextMonth, result);
            }

            @Override
            public void onNetworkError() {
                callback.onFailure("Couldn't reach the server. Check your connection.");
            }
        });
    }

    // Average revenue per weekday, with whether there's enough history yet.
    public static void getWeekdayPatterns(WeekdayPatternsCallback callback) {
        get("/api/insights/weekday-patterns", new RawCallback() {
            @Override
            public void onResponse(int status, JSONObject json) {
                if (!json.optBoolean("success", false)) {
                    callback.onFailure(json.optString("message", "Couldn't analyze weekday patterns"));
                    return;
                }

                // hasEnoughData and the days list are read independently, so the screen decides
                // what to show when they disagree.
                boolean hasEnoughData = json.optBoolean("hasEnoughData", false);

                List<WeekdayPattern> days = new ArrayList<>();
                JSONArray array = json.optJSONArray("days");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject d = array.optJSONObject(i);
                        if (d != null) {
                            days.add(new WeekdayPattern(
                                    d.optString("label", ""),
                                    d.optDouble("avgRevenue", 0),
                                    d.optInt("occurrences", 0),
                                    d.optInt("totalTransactions", 0)));
                        }
                    }
                }
                // daysOfHistory falls back to 0 when absent.
                callback.onSuccess(hasEnoughData, days, json.optInt("daysOfHistory", 0));
            }

            @Override
            public void onNetworkError() {
                callback.onFailure("Couldn't reach the server. Check your connection.");
            }
        });
    }

    // Fast/slow movers over the last `days` days.
    public static void getProductVelocity(int days, ProductVelocityCallback callback) {
        get("/api/insights/product-velocity?days=" + days, new RawCallback() {
            @Override
            public void onResponse(int status, JSONObject json) {
                if (!json.optBoolean("success", false)) {
                    callback.onFailure(json.optString("message", "Couldn't analyze product movement"));
                    return;
                }

                boolean hasEnoughData = json.optBoolean("hasEnoughData", false);
                // Fast and slow lists come from separate arrays; either missing array becomes an
                // empty list.
                callback.onSuccess(hasEnoughData,
                        parseVelocityArray(json.optJSONArray("fastMoving")),
                        parseVelocityArray(json.optJSONArray("slowMoving")));
            }

            @Override
            public void onNetworkError() {
                callback.onFailure("Couldn't reach the server. Check your connection.");
            }
        });
    }

    /**
     * Shared by both velocity lists; null input gives an empty list and non-object entries are
     * skipped.
     */
    private static List<ProductVelocity> parseVelocityArray(@Nullable JSONArray array) {
        List<ProductVelocity> out = new ArrayList<>();
        if (array == null) return out;
        for (int i = 0; i < array.length(); i++) {
            JSONObject p = array.optJSONObject(i);
            if (p != null) {
                out.add(new ProductVelocity(
                        p.optString("barcode", ""),
                        p.optString("name", ""),
                        p.optString("category", ""),
                        p.optInt("quantitySold", 0)));
            }
        }
        return out;
    }

    // Historical revenue per month (with predicted_to_date where present) plus
    // next month's predicted revenue.
    public static void getSalesForecast(SalesForecastCallback callback) {
        get("/api/predictive/sales", new RawCallback() {
            @Override
            public void onResponse(int status, JSONObject json) {
                if (!json.optBoolean("success", false)) {
                    callback.onFailure(json.optString("message", "Couldn't load the revenue forecast"));
                    return;
                }

                JSONObject data = json.optJSONObject("data");

                List<TrendPoint> history = new ArrayList<>();
                JSONArray historyArray = data != null ? data.optJSONArray("history") : null;
                if (historyArray != null) {
                    for (int i = 0; i < historyArray.length(); i++) {
                        JSONObject h = historyArray.optJSONObject(i);
                        if (h != null) {
                            // isNull is true for an absent key too, so both a missing and a
                            // JSON-null predicted_to_date become NaN; for example
                            // {"label":"May","revenue":1200} gives a point with value 1200 and
                            // predicted NaN.
                            double predicted = h.isNull("predicted_to_date")
                                    ? Double.NaN : h.optDouble("predicted_to_date", Double.NaN);
                            // The four-argument form carries the predicted value; the count is -1
                            // because monthly history has none.
                            history.add(new TrendPoint(
                                    h.optString("label", ""),
                                    h.optDouble("revenue", 0),
                                    -1, // no count
                                    predicted));
                        }
                    }
                }

                JSONObject forecast = data != null ? data.optJSONObject("forecast") : null;
                String predictedMonth = forecast != null ? forecast.optString("next_month_short", "") : "";
                // Missing forecast gives an empty month label and a predicted revenue of 0, still
                // reported as success.
                double predicted = forecast != null ? forecast.optDouble("predicted_revenue", 0) : 0;
                callback.onSuccess(history, predictedMonth, predicted);
            }

            @Override
            public void onNetworkError() {
                callback.onFailure("Couldn't reach the server. Check your connection.");
            }
        });
    }

    // Names of the products with the largest positive recommended_stock for
    // the next month, up to itemLimit. Empty list when nothing is recommended.
    public static void getSeasonalAlert(int itemLimit, SeasonalAlertCallback callback) {
        get("/api/predictive/categories", new RawCallback() {
            @Override
            public void onResponse(int status, JSONObject json) {
                if (!json.optBoolean("success", false)) {
                    callback.onFailure(json.optString("message", "Couldn't load seasonal predictions"));
                    return;
                }

                JSONObject data = json.optJSONObject("data");
                String nextMonth = data != null ? data.optString("next_month", "") : "";

                // Mapped independently of getRecommendedStock (same endpoint,
                // same data) so each one's null/empty guard stays local.
                List<JSONObject> flat = new ArrayList<>();
                JSONArray categories = data != null ? data.optJSONArray("categories") : null;
                if (categories != null) {
                    for (int i = 0; i < categories.length(); i++) {
                        JSONObject cat = categories.optJSONObject(i);
                        JSONArray items = cat != null ? cat.optJSONArray("items") : null;
                        if (items == null) continue;
                        for (int j = 0; j < items.length(); j++) {
                            JSONObject item = items.optJSONObject(j);
                            if (item != null && item.optInt("recommended_stock", 0) > 0) {
                                flat.add(item);
                            }
                        }
                    }
                }

                java.util.Collections.sort(flat,
                        (a, b) -> Integer.compare(b.optInt("recommended_stock", 0),
                                a.optInt("recommended_stock", 0)));

                List<String> names = new ArrayList<>();
                for (int i = 0; i < Math.min(itemLimit, flat.size()); i++) {
                    // Names fall back to "" when product_name is absent, so the list can hold
                    // empty strings.
                    names.add(flat.get(i).optString("product_name", ""));
                }
                callback.onSuccess(nextMonth, names);
            }

            @Override
            public void onNetworkError() {
                callback.onFailure("Couldn't reach the server. Check your connection.");
            }
        });
    }

    // ── Admin & Settings ────────────────────────────────────────────────────────

    public static void getStaffMembers(StaffListCallback callback) {
        get("/api/auth/staff", new RawCallback() {
            @Override
            public void onResponse(int status, JSONObject json) {
                if (!json.optBoolean("success", false)) {
                    callback.onFailure(json.optString("message", "Couldn't load users"));
                    return;
                }
                List<StaffMember> staff = new ArrayList<>();
                JSONArray array = json.optJSONArray("staff");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject s = array.optJSONObject(i);
                        if (s != null) {
                            // optInt without a default yields 0 when the id is missing.
                            staff.add(new StaffMember(
                                    s.optInt("id"),
                                    s.optString("username", ""),
                                    s.optString("email", ""),
                                    s.optString("role", ""),
                                    s.optBoolean("isYou", false)));
                        }
                    }
                }
                callback.onSuccess(staff);
            }

            @Override
            public void onNetworkError() {
                callback.onFailure("Couldn't reach the server. Check your connection.");
            }
        });
    }

    /**
     * The temporary password is sent under the key "password".
     */
    public static void addStaffMember(String role, String username, String email, String temporaryPassword,
                                      Callback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("role", role);
            body.put("username", username);
            body.put("email", email);
            body.put("password", temporaryPassword);
        } catch (Exception e) {
            callback.onFailure("Internal error");
            return;
        }
        // The reply's success flag is all the caller sees; the new member's details are not read
        // back.
        post("/api/auth/staff", body, callback);
    }

    // Removes a staff account by id.
    public static void removeStaffMember(int staffId, Callback callback) {
        // DELETE with a null body, so no Content-Type is set and nothing is written.
        request("DELETE", "/api/auth/staff/" + staffId, null, new RawCallback() {
            @Override
            public void onResponse(int status, JSONObject json) {
                if (json.optBoolean("success", false)) {
                    callback.onSuccess();
                } else {
                    callback.onFailure(json.optString("message", "Something went wrong"));
                }
            }

            @Override
            public void onNetworkError() {
                callback.onFailure("Couldn't reach the server. Check your connection.");
            }
        });
    }

    public static void getNotifications(NotificationListCallback callback) {
        get("/api/notifications", new RawCallback() {
            @Override
            public void onResponse(int status, JSONObject json) {
                if (!json.optBoolean("success", false)) {
                    callback.onFailure(json.optString("message", "Couldn't load notifications"));
                    return;
                }

                List<NotificationItem> notifications = new ArrayList<>();
                JSONArray array = json.optJSONArray("notifications");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject n = array.optJSONObject(i);
                        if (n != null) {
                            NotificationItem.Type type;
                            try {
                                // The type string must equal an enum constant name exactly; a
                                // missing type becomes RESTOCK by default and an unknown one
                                // throws IllegalArgumentException, which also falls back to
                                // RESTOCK.
                                type = NotificationItem.Type.valueOf(n.optString("type", NotificationItem.Type.RESTOCK.name()));
                            } catch (IllegalArgumentException e) {
                                type = NotificationItem.Type.RESTOCK;
                            }
                            // Without a meta object every target and place field is null and the
                            // refill id is 0.
                            JSONObject meta = n.optJSONObject("meta");
                            notifications.add(new NotificationItem(
                                    n.optString("categoryHeader", ""),
                                    n.optString("title", ""),
                                    n.optString("description", ""),
                                    optNullableString(n, "extraInfo"),
                                    n.optString("source", ""),
                                    n.optString("timestamp", ""),
                                    type,
                                    n.optBoolean("read", false))
                                    // The notification's key, used to clear it or mark it read.
                                    .withKey(optNullableString(n, "key"))
                                    // Structured target from meta.
                                    .withTarget(
                                            meta != null ? optNullableString(meta, "kind") : null,
                                            meta != null ? optNullableString(meta, "barcode") : null,
                                            meta != null ? optNullableString(meta, "expiryDate") : null)
                                    // Refill-request id and its place (category, destination).
                                    .withRefillId(meta != null ? meta.optInt("id", 0) : 0)
                                    .withPlace(
                                            meta != null ? optNullableString(meta, "category") : null,
                                            meta != null ? optNullableString(meta, "to") : null));
                        }
                    }
                }
                // Notifications keep the server's order.
                callback.onSuccess(notifications);
            }

            @Override
            public void onNetworkError() {
                callback.onFailure("Couldn't reach the server. Check your connection.");
            }
        });
    }

    // Reads the owner's expiry-alert toggle + window from the notification
    // preferences. Always reports something (on / 3 days) on any failure.
    public interface ExpiryAlertSettingsCallback {
        /**
         * Always called exactly once, with defaults on failure.
         */
        void onResult(boolean enabled, int daysBefore);
    }

    public static void getExpiryAlertSettings(ExpiryAlertSettingsCallback callback) {
        get("/api/notifications/preferences", new RawCallback() {
            @Override
            public void onResponse(int status, JSONObject json) {
                // This local prefs shadows the static SharedPreferences field inside the callback.
                JSONObject prefs = json.optJSONObject("preferences");
                if (!json.optBoolean("success", false) || prefs == null) {
                    // A refusal, a reply without preferences and a network error all report
                    // enabled with a 3 day window.
                    callback.onResult(true, 3);
                    return;
                }
                // Only expiry_alerts equal to 1 counts as enabled, and an absent value defaults to
                // 1; negative day counts are clamped, so
                // {"expiry_alerts":0,"alert_days_before":-2} gives (false, 0).
                callback.onResult(
                        prefs.optInt("expiry_alerts", 1) == 1,
                        Math.max(0, prefs.optInt("alert_days_before", 3)));
            }

            @Override
            public void onNetworkError() {
                callback.onResult(true, 3);
            }
        });
    }

    public static void dismissAllNotifications(Callback callback) {
        // An empty object is sent so the POST still carries a JSON body and Content-Type.
        post("/api/notifications/dismiss-all", new JSONObject(), callback);
    }

    // Clears ONE notification by its key.
    public static void clearNotification(String key, Callback callback) {
        // key is the value attached to the notification through withKey in getNotifications.
        JSONObject body = new JSONObject();
        try {
            body.put("key", key);
        } catch (Exception e) {
            callback.onFailure("Internal error");
            return;
        }
        post("/api/notifications/clear", body, callback);
    }

    /**
     * Uses the same key as clearNotification but a different endpoint; nothing is updated locally,
     * so the list must be refetched to show the change.
     */
    public static void markNotificationRead(String key, Callback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("key", key);
        } catch (Exception e) {
            callback.onFailure("Internal error");
            return;
        }
        post("/api/notifications/read", body, callback);
    }

    // Previews the batch number a product would be assigned. `expiry` may be
    // null. Null on any failure.
    public static void previewBatchNumber(String category, String barcode,
                                          @Nullable String expiry, BatchNumberCallback callback) {
        // Null arguments are sent as empty parameters; for category "Dairy", barcode "123" and
        // expiry null the query is ?category=Dairy&barcode=123&expiry=.
        String path;
        try {
            path = "/api/products/batch-number/preview?category="
                    + java.net.URLEncoder.encode(category == null ? "" : category, "UTF-8")
                    + "&barcode="
                    + java.net.URLEncoder.encode(barcode == null ? "" : barcode, "UTF-8")
                    + "&expiry="
                    + java.net.URLEncoder.encode(expiry != null ? expiry : "", "UTF-8");
        } catch (Exception e) {
            // URLEncoder's checked exception is the only way to reach this, and the callback then
            // runs synchronously with null.
            callback.onResult(null);
            return;
        }

        get(path, new RawCallback() {
            @Override
            public void onResponse(int status, JSONObject json) {
                // Any reply without success, or without a batchNumber, gives null.
                callback.onResult(json.optBoolean("success", false)
                        ? optNullableString(json, "batchNumber") : null);
            }

            @Override
            public void onNetworkError() {
                callback.onResult(null);
            }
        });
    }

    // Convenience for the badge — fetches the full notification list and
    // counts unread entries client-side.
    public static void getUnreadNotificationCount(CountCallback callback) {
        // Reuses getNotifications, so each badge refresh downloads and parses the whole list, and
        // a failure passes through with its message unchanged.
        getNotifications(new NotificationListCallback() {
            @Override
            public void onSuccess(List<NotificationItem> notifications) {
                int count = 0;
                for (NotificationItem n : notifications) {
                    if (!n.isRead()) count++;
                }
                callback.onSuccess(count);
            }

            @Override
            public void onFailure(String message) {
                callback.onFailure(message);
            }
        });
    }

    /**
     * The body uses snake_case keys, unlike most other endpoints here.
     */
    public static void submitSupportTicket(String ticketType, String category, String subject,
                                           String message, Callback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("ticket_type", ticketType);
            body.put("category", category);
            body.put("subject", subject);
            body.put("message", message);
        } catch (Exception e) {
            callback.onFailure("Internal error");
            return;
        }
        post("/api/support", body, callback);
    }

    public static void getMyTickets(SupportTicketListCallback callback) {
        get("/api/support/my", new RawCallback() {
            @Override
            public void onResponse(int status, JSONObject json) {
                if (!json.optBoolean("success", false)) {
                    callback.onFailure(json.optString("message", "Couldn't load your messages"));
                    return;
                }
                List<SupportTicket> tickets = new ArrayList<>();
                JSONArray array = json.optJSONArray("data");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject t = array.optJSONObject(i);
                        if (t != null) {
                            // Status defaults to "Open" and the admin reply to null when the
                            // server omits them.
                            tickets.add(new SupportTicket(
                                    t.optString("ticket_type", ""),
                                    optNullableString(t, "category"),
                                    t.optString("subject", ""),
                                    t.optString("message", ""),
                                    t.optString("status", "Open"),
                                    optNullableString(t, "admin_reply"),
                                    t.optString("created_at", "")));
                        }
                    }
                }
                callback.onSuccess(tickets);
            }

            @Override
            public void onNetworkError() {
                callback.onFailure("Couldn't reach the server. Check your connection.");
            }
        });
    }

    // ── PantryGo Assistant API ───────────────────────────────────────────────

    public interface AssistantReplyCallback {
        // offerAdmin mirrors the backend's decision to surface the "talk to a
        // real person?" prompt.
        void onSuccess(String reply, boolean offerAdmin);

        /**
         * The message is the server's text, or a fallback asking the user to retry.
         */
        void onFailure(String message);
    }

    public interface AssistantStreamCallback {
        // Called repeatedly with the text accumulated so far while the reply
        // streams in.
        void onPartial(String textSoFar);

        // The final reply.
        void onDone(String fullText, boolean offerAdmin);

        // Failed before OR partway through a reply; textSoFar is what had
        // arrived by then.
        void onFailure(String message, String textSoFar);
    }

    public interface AdminChatCallback {
        void onSuccess(List<AdminChatMessage> messages);

        void onFailure(String message);
    }

    public interface AdminChatSendCallback {
        void onSuccess(AdminChatMessage message);

        void onFailure(String message);
    }

    /**
     * Immutable value type for one admin-chat entry, built by fromJson from both the thread list
     * and the send reply.
     */
    public static class AdminChatMessage {
        public final int id;
        /**
         * Any value other than "admin" is treated as the user by isFromAdmin.
         */
        public final String sender; // "user" | "admin"
        public final String text;
        public final String createdAt;

        public AdminChatMessage(int id, String sender, String text, String createdAt) {
            this.id = id;
            this.sender = sender;
            this.text = text;
            this.createdAt = createdAt;
        }

        public boolean isFromAdmin() {
            // Exact match, so null or differently cased senders count as user messages.
            return "admin".equals(sender);
        }

        /**
         * Missing id becomes 0 and missing sender "user"; createdAt may be null.
         */
        public static AdminChatMessage fromJson(JSONObject o) {
            return new AdminChatMessage(
                    o.optInt("id"),
                    o.optString("sender", "user"),
                    o.optString("text", ""),
                    optNullableString(o, "createdAt"));
        }
    }

    // Request body: the conversation turns plus the platform.
    private static JSONObject assistantBody(List<AssistantConversation.Message> messages)
            throws Exception {
        // Only entries that pass isConversation are sent; the rest of the list stays on the
        // device.
        JSONArray array = new JSONArray();
        for (AssistantConversation.Message m : messages) {
            if (m.isConversation()) {
                array.put(new JSONObject().put("role", m.role).put("text", m.text));
            }
        }
        // "platform" is always "app" from this client.
        return new JSONObject().put("messages", array).put("platform", "app");
    }

    public static void askAssistant(List<AssistantConversation.Message> messages,
                                    @Nullable String page, AssistantReplyCallback callback) {
        JSONObject body;
        try {
            // JSONObject.put with a null value removes the mapping, so a null page is simply left
            // out of the body.
            body = assistantBody(messages).put("page", page);
        } catch (Exception e) {
            callback.onFailure("Internal error");
            return;
        }

        // The assistant runs on its own thread with a long read timeout.
        request("POST", "/api/assistant/chat", body, new RawCallback() {
            @Override
            public void onResponse(int status, JSONObject json) {
                // The reply falls back to "" and offerAdmin to false when absent.
                if (json.optBoolean("success", false)) {
                    callback.onSuccess(json.optString("reply", ""),
                            json.optBoolean("offerAdmin", false));
                } else {
                    callback.onFailure(json.optString("message",
                            "The assistant couldn't answer right now. Please try again."));
                }
            }

            @Override
            public void onNetworkError() {
                callback.onFailure("Couldn't reach the assistant. Check your connection and try again.");
            }
        }, ASSISTANT_EXECUTOR, 45_000);
    }

    // Escalates the conversation to a human (POST /api/assistant/handoff).
    public static void sendAssistantHandoff(List<AssistantConversation.Message> messages,
                                            StringCallback callback) {
        JSONObject body;
        try {
            // Same messages payload as the chat, without page or stream flags.
            body = assistantBody(messages);
        } catch (Exception e) {
            callback.onFailure("Internal error");
            return;
        }

        request("POST", "/api/assistant/handoff", body, new RawCallback() {
            @Override
            public void onResponse(int status, JSONObject json) {
                if (json.optBoolean("success", false)) {
                    // The server's message is passed to onSuccess as the confirmation text, with a
                    // fixed fallback.
                    callback.onSuccess(json.optString("message",
                            "Sent to the PantryGo administrator."));
                } else {
                    callback.onFailure(json.optString("message",
                            "Couldn't send it to the administrator. Please try again."));
                }
            }

            @Override
            public void onNetworkError() {
                callback.onFailure("Couldn't reach the server. Check your connection.");
            }
        });
    }

    // Streams a reply (POST /api/assistant/chat with stream:true) and delivers
    // callbacks on the main thread. Runs on ASSISTANT_EXECUTOR; a stream that
    // ends without a done or error event is reported as a dropped connection.
    public static void streamAssistant(List<AssistantConversation.Message> messages,
                                       @Nullable String page, AssistantStreamCallback callback) {
        JSONObject body;
        try {
            // stream:true asks for server-sent events; page is left out when null, as in
            // askAssistant.
            body = assistantBody(messages).put("page", page).put("stream", true);
        } catch (Exception e) {
            callback.onFailure("Internal error", "");
            return;
        }
        // Snapshot taken before queuing, as in request().
        final String token = authToken;
        // ASSISTANT_EXECUTOR has one thread, so a second stream or an askAssistant call waits
        // until this one returns.
        ASSISTANT_EXECUTOR.execute(() -> {
            HttpURLConnection conn = null;
            StringBuilder accumulated = new StringBuilder();
            try {
                conn = (HttpURLConnection) new URL(BASE_URL + "/api/assistant/chat").openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(8_000);
                // The read timeout applies to each blocking read, so a long reply stays open as
                // long as some data arrives within 45 seconds.
                conn.setReadTimeout(45_000);
                if (token != null) conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Accept", "text/event-stream");
                conn.setDoOutput(true);
                // Closing the output stream finishes the request body before the status is read.
                try (DataOutputStream out = new DataOutputStream(conn.getOutputStream())) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }

                int status = conn.getResponseCode();
                String contentType = conn.getContentType();
                // Only a 200 with an event-stream content type is read as events; a 200 with JSON
                // falls through to the plain JSON path below.
                if (status == HttpURLConnection.HTTP_OK && contentType != null && contentType.startsWith("text/event-stream")) {
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                            conn.getInputStream(), StandardCharsets.UTF_8))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            // Lines without the "data:" prefix, including blank separators and
                            // comments, are skipped.
                            if (!line.startsWith("data:")) continue; // other SSE lines and keep-alives
                            // substring(5) strips "data:"; a payload that isn't JSON throws and
                            // ends in onFailure with the text gathered so far.
                            JSONObject event = new JSONObject(line.substring(5).trim());
                            String type = event.optString("type");
                            if ("delta".equals(type)) {
                                accumulated.append(event.optString("text", ""));
                                // A fresh string per delta, so each posted lambda shows the text
                                // as it was at that event.
                                String soFar = accumulated.toString();
                                postToMain(() -> callback.onPartial(soFar));
                            } else if ("done".equals(type)) {
                                // The done event's reply wins over the accumulated text; if it
                                // lacks one, deltas "Hel" and "lo" give onDone("Hello", false).
                                final String full = event.optString("reply", accumulated.toString());
                                final boolean offerAdmin = event.optBoolean("offerAdmin", false);
                                postToMain(() -> callback.onDone(full, offerAdmin));
                                // Returning here closes the reader through try-with-resources and
                                // disconnects in finally.
                                return;
                            } else if ("error".equals(type)) {
                                String message = event.optString("message",
                                        "The assistant couldn't answer right now. Please try again.");
                                String soFar = accumulated.toString();
                                postToMain(() -> callback.onFailure(message, soFar));
                                return;
                            }
                        }
                    }
                    // The connection ended without a terminal event — dropped.
                    String soFar = accumulated.toString();
                    postToMain(() -> callback.onFailure(
                            "The connection dropped. Please try again.", soFar));
                    return;
                }

                // A non-stream response arrives as the normal JSON shape.
                InputStream stream = (status >= 200 && status < 300)
                        ? conn.getInputStream() : conn.getErrorStream();
                // A null error stream reads as "{}", which then takes the failure branch with the
                // fallback message.
                JSONObject json = new JSONObject(readStream(stream));
                // Only the suspended-account code is diverted here; unlike request(), a 401 or
                // another 403 code goes to onFailure, and the token is not compared with the
                // current one.
                if (status == HttpURLConnection.HTTP_FORBIDDEN && "ACCOUNT_SUSPENDED".equals(json.optString("code"))) {
                    postToMain(() -> handleSuspended(json.optString("message",
                            "This account has been suspended")));
                    return;
                }
                if (json.optBoolean("success", false)) {
                    String reply = json.optString("reply", "");
                    boolean offerAdmin = json.optBoolean("offerAdmin", false);
                    postToMain(() -> callback.onDone(reply, offerAdmin));
                } else {
                    String message = json.optString("message",
                            "The assistant couldn't answer right now. Please try again.");
                    // textSoFar is empty because nothing streamed on this path.
                    postToMain(() -> callback.onFailure(message, ""));
                }
            } catch (Exception e) {
                // Any exception, including a dropped socket, a timeout or a bad event, reports
                // whatever text had arrived.
                String soFar = accumulated.toString();
                postToMain(() -> callback.onFailure(
                        "Couldn't reach the assistant. Check your connection and try again.", soFar));
            } finally {
                if (conn != null) conn.disconnect();
            }
        });
    }

    // The admin-chat thread (GET /api/assistant/admin-chat).
    public static void getAdminChat(AdminChatCallback callback) {
        get("/api/assistant/admin-chat", new RawCallback() {
            @Override
            public void onResponse(int status, JSONObject json) {
                if (!json.optBoolean("success", false)) {
                    callback.onFailure(json.optString("message", "Couldn't load the chat"));
                    return;
                }
                List<AdminChatMessage> messages = new ArrayList<>();
                JSONArray array = json.optJSONArray("messages");
                // The null check in the loop condition makes a missing array an empty list.
                for (int i = 0; array != null && i < array.length(); i++) {
                    JSONObject m = array.optJSONObject(i);
                    if (m != null) messages.add(AdminChatMessage.fromJson(m));
                }
                callback.onSuccess(messages);
            }

            @Override
            public void onNetworkError() {
                callback.onFailure("Couldn't reach the server. Check your connection.");
            }
        });
    }

    // Sends one message to the admin thread (POST /api/assistant/admin-chat).
    public static void sendAdminChat(String text, AdminChatSendCallback callback) {
        JSONObject body;
        try {
            body = new JSONObject().put("text", text);
        } catch (Exception e) {
            callback.onFailure("Internal error");
            return;
        }

        request("POST", "/api/assistant/admin-chat", body, new RawCallback() {
            @Override
            public void onResponse(int status, JSONObject json) {
                // On success "message" holds the saved message object; on failure the same key is
                // read as the error text.
                JSONObject saved = json.optJSONObject("message");
                if (json.optBoolean("success", false) && saved != null) {
                    callback.onSuccess(AdminChatMessage.fromJson(saved));
                } else {
                    callback.onFailure(json.optString("message",
                            "Couldn't send the message. Please try again."));
                }
            }

            @Override
            public void onNetworkError() {
                callback.onFailure("Couldn't reach the server. Check your connection.");
            }
        });
    }

    // The unread badge count for the admin chat.
    public static void getAdminChatUnread(CountCallback callback) {
        get("/api/assistant/admin-chat/unread", new RawCallback() {
            @Override
            public void onResponse(int status, JSONObject json) {
                if (json.optBoolean("success", false)) {
                    // unread falls back to 0 when absent.
                    callback.onSuccess(json.optInt("unread", 0));
                } else {
                    callback.onFailure(json.optString("message", "Couldn't load the chat"));
                }
            }

            @Override
            public void onNetworkError() {
                // A shorter text than the other network-error messages, suited to a badge that
                // refreshes quietly.
                callback.onFailure("Couldn't reach the server.");
            }
        });
    }

    /**
     * Maps one product or batch object; prices and dates stay nullable strings, and the location
     * falls back to "On Display".
     */
    private static ProductEntity parseProduct(JSONObject json) {
        // The stocked quantity falls back to "quantity" and then 0, so {"quantity":5} fills both
        // the stocked and the current quantity with 5.
        ProductEntity product = new ProductEntity(
                json.optString("barcode", ""),
                json.optString("name", ""),
                optNullableString(json, "category"),
                optNullableString(json, "unit"),
                optNullableString(json, "selling_price"),
                optNullableString(json, "cost_price"),
                json.optInt("stocked_quantity", json.optInt("quantity", 0)),
                optNullableString(json, "expiry_date"),
                json.optString("location", "On Display"),
                json.optInt("quantity", 0),
                optNullableString(json, "batch_number")
        );
        product.id = json.optInt("id", 0);
        product.displayQuantity = json.optInt("display_quantity", 0);
        // A batch count of zero, negative or absent is raised to 1.
        product.batchCount = Math.max(1, json.optInt("batchCount", 1));
        product.reorderPoint = json.optInt("reorder_point", 0);
        return product;
    }

    public interface BatchListCallback {
        void onSuccess(List<ProductEntity> batches);

        void onFailure(String message);
    }

    // Every batch of one product line, read from the "batches" array of
    // GET /api/products/:barcode.
    public static void listBatches(String barcode, BatchListCallback callback) {
        get("/api/products/" + android.net.Uri.encode(barcode), new RawCallback() {
            @Override
            public void onResponse(int status, JSONObject json) {
                if (!json.optBoolean("success", false)) {
                    callback.onFailure(json.optString("message", "Couldn't load batches"));
                    return;
                }
                try {
                    // Strict read: a success reply without "batches" is reported as a bad
                    // response.
                    JSONArray array = json.getJSONArray("batches");
                    List<ProductEntity> batches = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        batches.add(parseProduct(array.getJSONObject(i)));
                    }
                    callback.onSuccess(batches);
                } catch (Exception e) {
                    callback.onFailure("Bad response from server");
                }
            }

            @Override
            public void onNetworkError() {
                callback.onFailure("Couldn't reach the server. Check your connection.");
            }
        });
    }

    // ── Verification ─────────────────────────────────────────────────────────

    // The store's verification record, straight off the API.
    public static class VerificationStatus {
        public final String status;           // unsubmitted | pending | verified | rejected
        @Nullable public final String reason; // the rejection note, when rejected
        @Nullable public final String tin;
        @Nullable public final String businessName;
        @Nullable public final String submittedAt;
        // Whether the signed-in account is the store owner.
        public final boolean isOwner;
        /**
         * Read from the data object; false when absent.
         */
        public final boolean customizationPending;
        // One entry per uploaded document: doc_type → file name.
        public final java.util.Map<String, String> documents;

        /**
         * Without a data object, status falls back to "unsubmitted" with null details and no
         * documents; isOwner comes from the top-level reply, not from data.
         */
        VerificationStatus(JSONObject json) {
            JSONObject data = json.optJSONObject("data");
            if (data == null) data = new JSONObject();
            status = data.optString("status", "unsubmitted");
            reason = optNullableString(data, "reason");
            tin = optNullableString(data, "tin");
            businessName = optNullableString(data, "businessName");
            submittedAt = optNullableString(data, "submittedAt");
            isOwner = json.optBoolean("isOwner", false);
            customizationPending = data.optBoolean("customizationPending", false);
            documents = new java.util.HashMap<>();
            JSONArray docs = data.optJSONArray("documents");
            for (int i = 0; docs != null && i < docs.length(); i++) {
                JSONObject doc = docs.optJSONObject(i);
                // A repeated doc_type overwrites the earlier entry, so the map holds one file per
                // type.
                if (doc != null) documents.put(doc.optString("doc_type"), doc.optString("file_name"));
            }
        }

        public boolean isVerified() {
            // Only the exact "verified" status counts.
            return "verified".equals(status);
        }

        /**
         * "pending", "verified" and any unrecognised status are read-only.
         */
        public boolean isEditable() {
            // "rejected" returns to the editable state.
            return "unsubmitted".equals(status) || "rejected".equals(status);
        }
    }

    public interface VerificationCallback {
        /**
         * message is the server's optional note and can be null on success.
         */
        void onSuccess(VerificationStatus status, @Nullable String message);

        void onFailure(String message);
    }

    // GET /api/verification — the store's verification record.
    public static void getVerificationStatus(VerificationCallback callback) {
        get("/api/verification", verificationResponse(callback,
                "Couldn't load your verification status"));
    }

    // POST /api/verification/documents — one file at a time as base64 JSON,
    // with an extended read timeout.
    public static void uploadVerificationDocument(String docType, String fileName, String mimeType,
                                                  String base64Data, VerificationCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("docType", docType);
            body.put("fileName", fileName);
            body.put("mimeType", mimeType);
            body.put("data", base64Data);
        } catch (Exception e) {
            callback.onFailure("Internal error");
            return;
        }
        // The same adapter as the other verification calls, but with a 60 second read timeout for
        // the upload on EXECUTOR.
        request("POST", "/api/verification/documents", body,
                verificationResponse(callback, "Couldn't upload the file. Please try again."),
                EXECUTOR, 60_000);
    }

    // POST /api/verification/submit — starts the review.
    public static void submitVerification(String tin, String businessName,
                                          VerificationCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("tin", tin);
            body.put("businessName", businessName);
        } catch (Exception e) {
            callback.onFailure("Internal error");
            return;
        }
        // Default 8 second timeout; the reply carries the updated record.
        request("POST", "/api/verification/submit", body,
                verificationResponse(callback, "Couldn't submit your documents. Please try again."));
    }

    /**
     * Shared adapter that turns a success into a VerificationStatus built from the whole reply and
     * passes the caller's fallback text on failure.
     */
    private static RawCallback verificationResponse(VerificationCallback callback, String fallback) {
        return new RawCallback() {
            @Override
            public void onResponse(int status, JSONObject json) {
                if (json.optBoolean("success", false)) {
                    callback.onSuccess(new VerificationStatus(json),
                            optNullableString(json, "message"));
                } else {
                    callback.onFailure(json.optString("message", fallback));
                }
            }

            @Override
            public void onNetworkError() {
                callback.onFailure("Couldn't reach the server. Check your connection.");
            }
        };
    }

    // Null when the key is absent or a JSON null, rather than optString's
    // "" or "null".
    @Nullable
    private static String optNullableString(JSONObject json, String key) {
        // A present non-null value is coerced to text, so {"a":5} gives "5"; {"a":null} and {}
        // give null.
        return json.has(key) && !json.isNull(key) ? json.optString(key) : null;
    }

    // Asks for a quantity of a product to be refilled at the given aisle/shelf.
    public static void requestRefill(String barcode, int quantity, String aisle, String shelf,
                                     Callback callback) {
        // The quantity goes under "requestedQuantity"; aisle and shelf are sent as given.
        JSONObject body = new JSONObject();
        try {
            body.put("barcode", barcode);
            body.put("requestedQuantity", quantity);
            body.put("aisle", aisle);
            body.put("shelf", shelf);
        } catch (Exception e) {
            callback.onFailure("Internal error");
            return;
        }
        post("/api/products/refill-requests", body, callback);
    }

    // Fulfills or rejects a pending refill request.
    public static void resolveRefill(int requestId, boolean fulfilled, Callback callback) {
        // For example requestId 7 with fulfilled true posts to
        // /api/products/refill-requests/7/fulfill, and with false to .../7/reject.
        post("/api/products/refill-requests/" + requestId
                + (fulfilled ? "/fulfill" : "/reject"), new JSONObject(), callback);
    }

    // Marks an expired batch as disposed.
    public static void disposeExpiredBatch(int batchId, Callback callback) {
        // An empty body is sent, so the batch id in the path is the only input.
        post("/api/products/batch/" + batchId + "/dispose", new JSONObject(), callback);
    }

    // Removes a batch outright (DELETE).
    public static void removeExpiredBatch(int batchId, Callback callback) {
        // DELETE with no body; unlike disposeExpiredBatch this does not go through post, but it
        // maps the reply the same way.
        request("DELETE", "/api/products/batch/" + batchId, null, new RawCallback() {
            @Override
            public void onResponse(int status, JSONObject json) {
                if (json.optBoolean("success", false)) {
                    callback.onSuccess();
                } else {
                    callback.onFailure(json.optString("message", "Something went wrong"));
                }
            }

            @Override
            public void onNetworkError() {
                callback.onFailure("Couldn't reach the server. Check your connection.");
            }
        });
    }

    /**
     * Adapter for writes whose only result is success or a message; a 4xx with a JSON body lands
     * in onFailure with the server's text.
     */
    private static void post(String path, JSONObject body, Callback callback) {
        request("POST", path, body, new RawCallback() {
            @Override
            public void onResponse(int status, JSONObject json) {
                if (json.optBoolean("success", false)) {
                    callback.onSuccess();
                } else {
                    callback.onFailure(json.optString("message", "Something went wrong"));
                }
            }

            @Override
            public void onNetworkError() {
                callback.onFailure("Couldn't reach the server. Check your connection.");
            }
        });
    }

    // ── HTTP ─────────────────────────────────────────────────────────────────

    private static void get(String path, RawCallback callback) {
        // GETs never send a body, so no Content-Type header is set.
        request("GET", path, null, callback);
    }

    private static void request(String method, String path, @Nullable JSONObject body, RawCallback callback) {
        // Default lane for most calls: the shared EXECUTOR with an 8 second read timeout.
        request(method, path, body, callback, EXECUTOR, 8_000);
    }

    private static void request(String method, String path, @Nullable JSONObject body,
                                RawCallback callback, ExecutorService executor,
                                int readTimeoutMs) {
        // Read on the caller's thread at enqueue time; the same value is sent and later compared
        // with authToken to decide whether an error still belongs to the current session.
        final String token = authToken;
        // Calls on one executor run one at a time in the order they were queued.
        executor.execute(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(BASE_URL + path);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod(method);
                // The connect timeout is fixed at 8 s for every call. Only the read timeout
                // varies: 8 s by default, 20 s through requestJson, 45 s for the assistant
                // and 60 s for document uploads.
                conn.setConnectTimeout(8_000);
                conn.setReadTimeout(readTimeoutMs);
                if (token != null) {
                    conn.setRequestProperty("Authorization", "Bearer " + token);
                }
                if (body != null) {
                    // Content-Type is set only when there is a body.
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setDoOutput(true);
                    // Closing the stream completes the body before getResponseCode reads the
                    // reply.
                    try (DataOutputStream out = new DataOutputStream(conn.getOutputStream())) {
                        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    }
                }

                // getResponseCode performs the exchange; connection failures and timeouts throw
                // here into the catch.
                int status = conn.getResponseCode();
                // The error stream can be null for an error with no body; readStream then yields
                // "{}", so a bare 500 reaches the adapter as an empty object and shows its
                // fallback message.
                InputStream stream = (status >= 200 && status < 300)
                        ? conn.getInputStream()
                        : conn.getErrorStream();

                // A body that isn't JSON, such as an HTML error page, throws here and is reported
                // as a network error.
                JSONObject json = new JSONObject(readStream(stream));
                // The equality check means a 401 for a token that has since been cleared or
                // replaced goes to the callback instead of signing out the new session; a request
                // sent without a token, such as a failed login, also goes to the callback.
                if (status == HttpURLConnection.HTTP_UNAUTHORIZED && token != null && token.equals(authToken)) {
                    // Posted to the main thread because clearing the session, the toast and
                    // starting an activity run there.
                    postToMain(() -> handleExpiredSession(json.optString("message", "Please log in again")));
                    return;
                }
                // 403 ACCOUNT_SUSPENDED = the signed-in account can't be used.
                // Block the app and send it back to a fresh login.
                if (status == HttpURLConnection.HTTP_FORBIDDEN && "ACCOUNT_SUSPENDED".equals(json.optString("code"))
                        && token != null && token.equals(authToken)) {
                    // Suspended accounts get a blocking dialog instead of a toast, via
                    // handleBlocked.
                    postToMain(() -> handleSuspended(json.optString("message", "This account has been suspended")));
                    return;
                }
                // 403 STAFF_ACCESS_BLOCKED = staff sign-in isn't available for this
                // store right now. Force sign-out so the gate can't be bypassed
                // with an already-loaded session.
                if (status == HttpURLConnection.HTTP_FORBIDDEN && "STAFF_ACCESS_BLOCKED".equals(json.optString("code"))
                        && token != null && token.equals(authToken)) {
                    // The heading is passed here, while handleSuspended supplies its own.
                    postToMain(() -> handleBlocked(json.optString("message", "PantryGo isn't available right now"),
                            "Not available here"));
                    return;
                }
                // 403 STORE_NOT_VERIFIED = business verification isn't done yet.
                // Send the account to the verification screen instead of a toast.
                if (status == HttpURLConnection.HTTP_FORBIDDEN && "STORE_NOT_VERIFIED".equals(json.optString("code"))
                        && token != null && token.equals(authToken)) {
                    // No message is passed; the verification screen explains itself.
                    postToMain(PantryGoApiClient::handleStoreNotVerified);
                    return;
                }
                // Every status not diverted above, success or failure, reaches the adapter with
                // its parsed body.
                postToMain(() -> callback.onResponse(status, json));

            } catch (Exception e) {
                // Any exception, not only I/O errors, is collapsed into onNetworkError.
                postToMain(callback::onNetworkError);
            } finally {
                // Disconnect runs on every path, including the early returns above.
                if (conn != null) conn.disconnect();
            }
        });
    }

    /**
     * Lines are joined without separators, which JSON parsing tolerates because newlines are only
     * whitespace; a null stream returns "{}".
     */
    static String readStream(InputStream stream) throws Exception {
        if (stream == null) return "{}";
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        }
        return sb.toString();
    }

    // Wipes the session and restarts the app at the login screen.
    private static void handleExpiredSession(String message) {
        // The null-token check makes this run at most once per session when several 401s arrive
        // together; the null-context check covers a client used before init.
        if (authToken == null || appContext == null) return;
        clearSession();
        // Safe to show from here only because handleExpiredSession is reached through postToMain.
        Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
        Intent intent = new Intent(appContext, LoginActivity.class);
        // NEW_TASK is needed to start from the application context, and CLEAR_TASK drops the back
        // stack so the user can't return to signed-in screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        appContext.startActivity(intent);
    }

    // A suspended account: show a blocking dialog, then return to login.
    static void handleSuspended(String message) {
        // Uses the generic blocked flow with the suspension heading.
        handleBlocked(message, "Account suspended");
    }

    // Generic "you can't use the app here" — used both for a suspended account and
    // for a blocked staff account. Shows a dialog then returns to login, with a
    // configurable headline.
    private static void handleBlocked(String message, String heading) {
        // Same once-per-session guard as handleExpiredSession.
        if (authToken == null || appContext == null) return;
        // The session is cleared before the dialog appears, so the app is already signed out while
        // the dialog is up.
        clearSession();
        Activity top = PantryGoApplication.currentActivity();
        // The androidx AlertDialog needs an AppCompat activity that is still alive; otherwise the
        // message goes to the login screen instead.
        if (top instanceof AppCompatActivity && !top.isFinishing() && !top.isDestroyed()) {
            // Not cancelable, so OK is the only way out, and it opens login without a notice
            // because the dialog has already shown it.
            new AlertDialog.Builder(top)
                    .setTitle(heading)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton("OK", (dialog, which) -> openLogin(null))
                    .show();
        } else {
            // No live dialog host — pass the message on to the login screen.
            openLogin(message);
        }
    }

    // Sends the user to the verification screen after a 403 STORE_NOT_VERIFIED.
    // Guarded against firing while the verification, setup-profile or
    // customization screens are in use.
    private static void handleStoreNotVerified() {
        // No redirect when signed out, before init, or while the verification, setup-profile or
        // customization screens report themselves in use, so those flows aren't interrupted by
        // their own blocked calls.
        if (authToken == null || appContext == null
                || StoreVerificationActivity.isOpen()
                || SetupProfileActivity.isFillingIn()
                || CustomizationActivity.isSettingUp()) return;
        // Never back-to-back: several concurrent requests can all come back
        // blocked, and one redirect is enough.
        long now = android.os.SystemClock.elapsedRealtime();
        // A three second window: blocked replies at 10,000, 10,400 and 13,500 ms of uptime
        // redirect on the first and third only; the field is touched only on the main thread,
        // through postToMain.
        if (now - lastNotVerifiedRedirectAt < 3_000) return;
        lastNotVerifiedRedirectAt = now;
        Intent intent = new Intent(appContext, StoreVerificationActivity.class);
        // Clears the back stack, so returning to the blocked screen needs a fresh navigation.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        appContext.startActivity(intent);
    }

    // Lands on the login screen, with an optional notice.
    private static void openLogin(@Nullable String message) {
        // Relies on appContext having been set by init; it is reached only from handleBlocked
        // after that method's guard.
        Intent intent = new Intent(appContext, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The notice travels as the "suspendedNotice" extra, and only when no dialog could show
        // it.
        if (message != null) intent.putExtra("suspendedNotice", message);
        appContext.startActivity(intent);
    }

    private static void postToMain(Runnable runnable) {
        // Results are queued in posting order, so the callbacks of one executor reach the main
        // thread in the order their requests finished.
        MAIN_HANDLER.post(runnable);
    }
}
