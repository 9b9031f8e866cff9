package com.example.pantrygo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.robolectric.util.ReflectionHelpers;

import stub.backend.BackendStub;

/**
 * Test support: the backend stand-in, started once for the test JVM on the port the build reserved
 * (the app's host settings point at it, see the pom), and ways to wait for the app's replies.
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

    /** A Callback that records its outcome: "ok", or the failure message. */
    static final class Outcome implements PantryGoApiClient.Callback {
        final AtomicReference<String> result = new AtomicReference<>();

        @Override public void onSuccess() { result.set("ok"); }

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
        String user = email.substring(0, email.indexOf('@'));
        Outcome signup = new Outcome();
        PantryGoApiClient.signup(email, user, PASSWORD, signup);
        check("ok", signup.get());
        Outcome verify = new Outcome();
        PantryGoApiClient.verifyOtp(email, STUB.lastOtp(email), verify);
        check("ok", verify.get());
        Outcome profile = new Outcome();
        PantryGoApiClient.completeSetupProfile(storeName, "Ana", "Cruz", profile);
        check("ok", profile.get());
        STUB.verifyStore(email);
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
