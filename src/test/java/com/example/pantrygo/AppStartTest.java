/*
 * Drives app start-up under Robolectric. Each hand-off test launches the splash screen, advances
 * the main looper and reads the Intent the splash started, so the next screen depends only on
 * whether TestBackend holds a session. The third test signs in, logs in and reads the profile,
 * then starts the realtime stream and waits for the admin-chat unread count to reach a listener.
 * tearDown signs out after every test so no session carries into the next one.
 */
package com.example.pantrygo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The start: the Application, the splash hand-off both ways, and a session against the backend. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @After
    public void tearDown() {
        // Without this, the session opened by the dashboard test would make the signed-out test
        // hand off to the dashboard as well.
        TestBackend.signOut();
    }

    private static Intent splashHandOff() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof PantryGoApplication);
        ActivityController<MainActivity> splash = Robolectric.buildActivity(MainActivity.class).setup();
        TextView tagline = splash.get().findViewById(R.id.tvSplashTagline);
        assertTrue(tagline.getText().toString().startsWith("Point-of-sale And Near-expiry"));
        // Advancing the looper 1400 ms lets the splash's delayed hand-off run; the next line
        // proves it ran by checking that the screen is finishing.
        ShadowLooper.idleMainLooper(1400, TimeUnit.MILLISECONDS);
        assertTrue(splash.get().isFinishing());
        return shadowOf(splash.get()).getNextStartedActivity();
    }

    @Test
    public void splashHandsOffToWelcomeWhenSignedOut() {
        assertEquals(WelcomeActivity.class.getName(), splashHandOff().getComponent().getClassName());
    }

    @Test
    public void splashHandsOffToDashboardWithASession() {
        TestBackend.signInNewOwner("owner1@shop.test", "Sari Store");
        assertEquals(DashboardActivity.class.getName(), splashHandOff().getComponent().getClassName());
    }

    @Test
    public void signedUpOwnerLogsInReadsProfileAndReachesTheEventStream() {
        TestBackend.signInNewOwner("owner2@shop.test", "Tindahan");
        assertEquals("ok", TestBackend.logIn("owner2"));
        assertTrue(PantryGoApiClient.isAdmin());

        UserProfile me = TestBackend.profile();
        assertEquals("owner2@shop.test", me.email);
        assertEquals("Tindahan", me.storeName);
        assertEquals("Admin", me.role);

        // "connected" makes the app read the admin-chat unread count.
        TestBackend.STUB.adminChatReply("owner2@shop.test", "Welcome to PantryGo");
        // Starts at -1 so the wait below passes only once the listener has delivered the count of
        // 1 from the single admin reply.
        AtomicInteger unread = new AtomicInteger(-1);
        AdminChat.UnreadListener listener = unread::set;
        AdminChat.addUnreadListener(listener);
        RealtimeClient.start();
        TestBackend.await(() -> unread.get() == 1);
        AdminChat.removeUnreadListener(listener);
    }
}
