package com.example.pantrygo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stub.backend.BackendStub;

/**
 * Test support: the backend stand-in, started once for the test JVM on the port the build reserved
 * (the app's host settings point at it, see the pom), ways to wait for the app's replies, and the
 * set-up and screen reading the job tests share.
 */
final class TestBackend {

    static final BackendStub STUB = BackendStub.start(Integer.getInteger("stub.port"));
    static final String PASSWORD = "secret12";

    private TestBackend() {}

    /** Runs the main looper until the condition holds; the app's replies arrive on other threads. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A callback that records its outcome: "ok", or the failure message. */
    static final class Outcome implements PantryGoApiClient.Callback, PantryGoApiClient.ProductSaveCallback,
            PantryGoApiClient.JsonCallback, PantryGoApiClient.CheckoutCallback {
        final AtomicReference<String> result = new AtomicReference<>();

        @Override public void onSuccess() { result.set("ok"); }

        @Override public void onSuccess(String batchNumber, int quantity) { result.set("ok"); }

        @Override public void onSuccess(JSONObject json) { result.set("ok"); }

        @Override public void onSuccess(SaleResult sale) { result.set("ok"); }

        @Override public void onFailure(String message) { result.set(message); }

        @Override public void onStaffBlocked(String message) { result.set("blocked: " + message); }

        String get() {
            await(() -> result.get() != null);
            return result.get();
        }
    }

    /**
     * An owner through the app's own calls: sign up, the e-mailed code, first-run profile; then the
     * platform administrator verifies the store. The session is held when this returns.
     */
    static void signInNewOwner(String email, String storeName) {
        signInUnverifiedOwner(email);
        Outcome profile = new Outcome();
        PantryGoApiClient.completeSetupProfile(storeName, "Ana", "Cruz", "09171234567", "Female", profile);
        check("ok", profile.get());
        STUB.verifyStore(email);
    }

    /** An owner signed in through the e-mailed code, before the first-run profile; the store is not verified. */
    static void signInUnverifiedOwner(String email) {
        Outcome signup = new Outcome();
        PantryGoApiClient.signup(email, email.substring(0, email.indexOf('@')), PASSWORD, signup);
        check("ok", signup.get());
        Outcome verify = new Outcome();
        PantryGoApiClient.verifyOtp(email, STUB.lastOtp(email), verify);
        check("ok", verify.get());
    }

    /** The signed-in owner adds a staff account {@code username}@shop.test with the test password. */
    static void addStaff(String role, String username) {
        Outcome added = new Outcome();
        PantryGoApiClient.addStaffMember(role, username, username + "@shop.test", PASSWORD, added);
        check("ok", added.get());
    }

    /** Ends the session and logs in with the test password; the login's outcome. */
    static String logIn(String identifier) {
        PantryGoApiClient.clearSession();
        Outcome login = new Outcome();
        PantryGoApiClient.login(identifier, PASSWORD, login);
        return login.get();
    }

    /** The signed-in owner adds a staff account, which then signs in in the owner's place. */
    static void signInStaff(String role, String username) {
        addStaff(role, username);
        check("ok", logIn(username));
    }

    /** Stock put in through the app's stock-in call. */
    static void addStock(ProductEntity product) {
        Outcome saved = new Outcome();
        PantryGoApiClient.addStock(product, saved);
        check("ok", saved.get());
    }

    /** A product saved through the app's product save call. */
    static void saveProduct(ProductEntity product) {
        Outcome saved = new Outcome();
        PantryGoApiClient.saveProduct(product, saved);
        check("ok", saved.get());
    }

    static ProductEntity findProduct(String barcode) {
        AtomicReference<ProductEntity> found = new AtomicReference<>();
        PantryGoApiClient.findProductByBarcode(barcode, new PantryGoApiClient.ProductCallback() {
            @Override public void onFound(ProductEntity product) { found.set(product); }
            @Override public void onNotFound() { throw new AssertionError("not found: " + barcode); }
            @Override public void onError(String message) { throw new AssertionError(message); }
        });
        await(() -> found.get() != null);
        return found.get();
    }

    /** The signed-in user's profile, as the server has it. */
    static UserProfile profile() {
        AtomicReference<UserProfile> me = new AtomicReference<>();
        PantryGoApiClient.getProfile(new PantryGoApiClient.ProfileCallback() {
            @Override public void onSuccess(UserProfile profile) { me.set(profile); }
            @Override public void onFailure(String message) { throw new AssertionError(message); }
        });
        await(() -> me.get() != null);
        return me.get();
    }

    static void awaitToast(String text) {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Presses a dialog button; the dialog hands the press on through the main looper. */
    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static EditText firstEditText(Dialog dialog) {
        return firstEditText(dialog.getWindow().getDecorView());
    }

    private static EditText firstEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText field = firstEditText(((ViewGroup) view).getChildAt(i));
            if (field != null) return field;
        }
        return null;
    }

    /** Lays the list out on a tall screen and returns its row views. */
    static List<View> rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        List<View> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) out.add(list.getChildAt(i));
        return out;
    }

    static void check(String expected, String actual) {
        if (!expected.equals(actual)) throw new AssertionError("expected " + expected + " but was " + actual);
    }

    /**
     * Ends the session and the change stream, so no test leaks into the next. Calls still in flight
     * are answered first: Robolectric drops the main looper's queue between tests, and a reply lost
     * that way would leave a check (restock, branding) marked as running.
     */
    static void signOut() {
        drain();
        // The server closes the change streams first: a client-side close of a stream being read
        // waits for the next keep-alive line.
        STUB.reset();
        RealtimeClient.stop();
        PantryGoApiClient.clearSession();
        Cart.clear();
        drain();
    }

    /** Waits until the app's queue of REST calls is empty and their replies have run. */
    static void drain() {
        ExecutorService calls = ReflectionHelpers.getStaticField(PantryGoApiClient.class, "EXECUTOR");
        for (int round = 0; round < 3; round++) {
            Future<?> idle = calls.submit(() -> { });
            await(idle::isDone);
        }
    }
}
