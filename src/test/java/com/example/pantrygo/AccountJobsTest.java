/*
 * Robolectric tests that walk account and onboarding flows through the real screens, with
 * TestBackend.STUB answering as the server. Each test opens an activity with open(), fills and
 * clicks its views, then catches the intent that screen launched with nextStarted or awaitStarted
 * and opens the next screen with that same intent, so a whole chain runs as a user would drive it.
 * The controllers in opened and the client's static session are shared across a test; tearDown
 * destroys the screens, resets the server and signs out. Waits poll through TestBackend.await, and
 * live also advances the main looper so delayed posts run. http() acts as a second device.
 */
package com.example.pantrygo;

import static com.example.pantrygo.TestBackend.await;
import static com.example.pantrygo.TestBackend.awaitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Account and onboarding jobs, each from the screen that starts it, against the backend stand-in:
 * welcome, log in, sign up through first-run setup, forgot/change password, sign out, the central
 * session handling, store branding and live refresh.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Every controller made by open() is recorded here so tearDown can destroy the screens a test
     * left alive.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void tearDown() {
        // Screens count their open instances in static fields; every one is closed.
        for (ActivityController<?> c : opened) {
            // pause, stop, destroy is the way back from the resumed state that setup() leaves;
            // controllers whose activity is already destroyed are skipped.
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
        // The server ends the change streams first: closing a stream that is still being read
        // from the client side waits for the server's next keep-alive line (20 s).
        TestBackend.STUB.reset();
        TestBackend.signOut();
    }

    // ── Jobs ────────────────────────────────────────────────────────────────

    @Test
    public void welcomeLeadsToLoginWhichLinksToSignUpAndForgotPassword() {
        // With nobody signed in, WelcomeActivity shows its layout; signed in, it would start
        // DashboardActivity and finish instead.
        Activity welcome = open(WelcomeActivity.class, null);
        welcome.findViewById(R.id.btn_get_started).performClick();
        // getNextStartedActivity removes the intent it returns, so each later nextStarted sees
        // only the starts that came after this one.
        Intent login = nextStarted(LoginActivity.class);

        // Opening LoginActivity with the captured intent replays exactly what the welcome screen
        // asked for.
        Activity screen = open(LoginActivity.class, login);
        screen.findViewById(R.id.tvSignUp).performClick();
        nextStarted(SignUpActivity.class);
        screen.findViewById(R.id.tvForgotPassword).performClick();
        nextStarted(ForgotPasswordActivity.class);
    }

    @Test
    public void ownerLogsInToTheHomeTheStorePicks() {
        TestBackend.signInNewOwner("acct1@shop.test", "Sari Store");
        // The account stays on the server, but the client's session is dropped so the login below
        // has to sign in for real.
        PantryGoApiClient.clearSession();
        Activity login = open(LoginActivity.class, null);
        EditText identifier = login.findViewById(R.id.etUsername);
        EditText password = login.findViewById(R.id.etPassword);

        login.findViewById(R.id.btnLogin).performClick();
        // With both fields empty, the error lands on the identifier field before any request is
        // made.
        assertEquals("Please enter your email or username", String.valueOf(identifier.getError()));

        // The same padded identifier is kept for the successful attempt below, which shows the
        // surrounding spaces don't stop it from matching acct1.
        identifier.setText("  acct1 ");
        password.setText("wrong123");
        login.findViewById(R.id.btnLogin).performClick();
        awaitToast("Incorrect email/username or password.");
        // After a refused login the button is enabled again, so the user can retry.
        assertTrue(login.findViewById(R.id.btnLogin).isEnabled());

        password.setText(TestBackend.PASSWORD);
        login.findViewById(R.id.btnLogin).performClick();
        // A verified store whose owner hasn't customized it yet opens the first-run setup.
        Intent home = nextStarted(CustomizationActivity.class);
        // The "setup" extra marks first-run customization; the same extra is checked again after
        // store verification.
        assertTrue(home.getBooleanExtra("setup", false));
        assertEquals("Sari Store", PantryGoApiClient.getStoreName());
        assertTrue(PantryGoApiClient.isAdmin());
    }

    @Test
    public void staffOutsideStoreHoursIsTurnedAwayAtLoginAndMidSession() {
        TestBackend.signInNewOwner("acct2@shop.test", "Hours Store");
        TestBackend.addStaff("Clerk", "clerk2");
        // Uses the owner's session to switch on hours-only access from 08:00 to 17:00.
        saveStoreHours("08:00", "17:00");
        // TestBackend's clock is set to 20:00 today, after closing.
        TestBackend.STUB.setNow(LocalDate.now().atTime(LocalTime.of(20, 0)));
        PantryGoApiClient.clearSession();

        Activity login = open(LoginActivity.class, null);
        ((EditText) login.findViewById(R.id.etUsername)).setText("clerk2");
        ((EditText) login.findViewById(R.id.etPassword)).setText(TestBackend.PASSWORD);
        login.findViewById(R.id.btnLogin).performClick();
        // The clerk's login at 20:00 is refused with a dialog that quotes the saved hours, and no
        // session is kept.
        AlertDialog notice = awaitDialog("Not available here");
        assertEquals("PantryGo is only available during store hours (08:00 to 17:00).", message(notice));
        assertFalse(PantryGoApiClient.isLoggedIn());

        // Signed in during hours, the same session is closed once the hours are over.
        TestBackend.STUB.setNow(LocalDate.now().atTime(LocalTime.of(10, 0)));
        // Dismissing matters: awaitDialog accepts only a showing dialog, so the later wait for the
        // same title can't be met by this one.
        notice.dismiss();
        login.findViewById(R.id.btnLogin).performClick();
        nextStarted(DashboardActivity.class);
        // The clock moves past closing while the clerk is signed in; opening ProfileActivity then
        // brings up the blocking dialog and ends the session.
        TestBackend.STUB.setNow(LocalDate.now().atTime(LocalTime.of(20, 0)));
        open(ProfileActivity.class, null);
        AlertDialog blocked = awaitDialog("Not available here");
        assertFalse(PantryGoApiClient.isLoggedIn());
        blocked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // This login carries no suspendedNotice extra; with one, LoginActivity would show a second
        // notice, as the next test shows.
        assertNull(nextStarted(LoginActivity.class).getStringExtra("suspendedNotice"));
    }

    @Test
    public void loginShowsTheNoticeItWasOpenedWith() {
        // The intent is built by hand to check that LoginActivity shows the extra's text in its
        // "Can't use PantryGo" dialog.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
                .putExtra("suspendedNotice", "This account has been suspended.");
        open(LoginActivity.class, intent);
        assertEquals("This account has been suspended.", message(awaitDialog("Can't use PantryGo")));
    }

    @Test
    public void newOwnerSignsUpVerifiesSetsUpAndReachesTheDashboard() throws Exception {
        String email = "acct3@shop.test";
        Activity signUp = open(SignUpActivity.class, null);
        setText(signUp, R.id.etEmail, email);
        setText(signUp, R.id.etUsername, "acct3");
        setText(signUp, R.id.etPassword, TestBackend.PASSWORD);
        // The confirmation differs from the password; everything earlier on the form passes, so
        // the mismatch is the first problem SignUpActivity reports.
        setText(signUp, R.id.etConfirmPassword, "secret13");
        ((CheckBox) signUp.findViewById(R.id.cbTerms)).setChecked(true);
        signUp.findViewById(R.id.btnSignUp).performClick();
        assertEquals("Passwords don't match",
                String.valueOf(((EditText) signUp.findViewById(R.id.etConfirmPassword)).getError()));
        setText(signUp, R.id.etConfirmPassword, TestBackend.PASSWORD);
        signUp.findViewById(R.id.btnSignUp).performClick();
        // A successful signup starts the code screen with the email in extra_email.
        Intent verifyIntent = nextStarted(VerifyCodeActivity.class);
        assertEquals(email, verifyIntent.getStringExtra("extra_email"));

        // Code screen: a wrong code is refused; a new code can be asked for after a minute.
        Activity verify = open(VerifyCodeActivity.class, verifyIntent);
        // lastOtp gives the code the server sent; the wrong code is whichever of "000000" or
        // "111111" differs from it.
        String first = TestBackend.STUB.lastOtp(email);
        enterCode(verify, first.equals("000000") ? "111111" : "000000");
        awaitToast("That code isn't right. Check your email and try again.");
        TextView resend = verify.findViewById(R.id.tvResendCode);
        // The resend link is disabled because onCreate started the 60-second countdown.
        assertFalse(resend.isEnabled());
        // tick shows 60 at once, then one step each second, and finds zero at 60 s, which enables
        // the link; 61 s leaves a second to spare.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertTrue(resend.isEnabled());
        // With secondsLeft at zero, resend asks for a new code; on success the boxes are cleared
        // and the countdown starts again.
        resend.performClick();
        awaitToast("A new code is on its way");
        enterCode(verify, TestBackend.STUB.lastOtp(email));
        // verifyOtp succeeds, so VerifyCodeActivity starts the realtime client and opens
        // SetupProfileActivity in a new task.
        Intent setupIntent = nextStarted(SetupProfileActivity.class);
        assertTrue(PantryGoApiClient.isLoggedIn());

        // First-run profile, with a photo from the picker.
        Activity setup = open(SetupProfileActivity.class, setupIntent);
        // The upload frame launches a picker for a result, which answerPicker answers with a file.
        setup.findViewById(R.id.frameUpload).performClick();
        answerPicker(setup, imageFile("face.png"));
        awaitToast("Profile photo added");
        setText(setup, R.id.etFirstName, "Ana");
        setText(setup, R.id.etLastName, "Cruz");
        ((Spinner) setup.findViewById(R.id.spinnerGender)).setSelection(2);
        setText(setup, R.id.etContactNumber, "09171234567");
        // 1500 is out of range, but the empty store name is checked first, so the first Continue
        // reports the store name and the second reports the markup.
        setText(setup, R.id.etMarkup, "1500");
        setup.findViewById(R.id.btnContinue).performClick();
        assertEquals("Store name is required",
                String.valueOf(((EditText) setup.findViewById(R.id.etStoreName)).getError()));
        setText(setup, R.id.etStoreName, "Ana's Store");
        setup.findViewById(R.id.btnContinue).performClick();
        assertEquals("Enter a markup from 0 to 1000",
                String.valueOf(((EditText) setup.findViewById(R.id.etMarkup)).getError()));
        // 25 is in range and comes back as the default markup on the customization screen.
        setText(setup, R.id.etMarkup, "25");
        setup.findViewById(R.id.btnContinue).performClick();
        Intent verification = nextStarted(StoreVerificationActivity.class);
        assertEquals("Ana's Store", PantryGoApiClient.getStoreName());
        // /api/auth/me is read with the client's own token to confirm the profile fields reached
        // the server.
        JSONObject me = new JSONObject(http("GET", "/api/auth/me", PantryGoApiClient.currentToken(), null));
        assertEquals("09171234567", me.getString("contactNumber"));
        assertEquals("Female", me.getString("gender"));

        // Store verification: three documents from the file picker, business name and TIN.
        StoreVerificationActivity store = open(StoreVerificationActivity.class, verification);
        TextView title = store.findViewById(R.id.tvStatusTitle);
        // The screen fetches its status before showing the form; the title changes once that
        // answer arrives.
        await(() -> "Verify your store".contentEquals(title.getText()));
        String[] docs = {"DTI Certificate", "BIR Form 2303", "Business Permit"};
        for (int i = 0; i < docs.length; i++) {
            uploadChip(store, i).performClick();
            AlertDialog source = awaitDialog(docs[i]);
            // Item 1 in the source dialog is the choice that launches a picker answerPicker can
            // answer.
            source.getListView().performItemClick(null, 1, 1);
            answerPicker(store, imageFile("doc" + i + ".png"));
            awaitToast(docs[i] + " uploaded");
        }
        setText(store, R.id.etBusinessName, "Ana Cruz Trading");
        // Ten digits is refused; the error names the expected dashed form.
        setText(store, R.id.etTin, "1234567890");
        store.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Please enter a valid TIN (e.g. 123-456-789-00000)",
                String.valueOf(((EditText) store.findViewById(R.id.etTin)).getError()));
        // Typing twelve digits makes the field put in its dashes, which the next line checks.
        setText(store, R.id.etTin, "123456789000");
        assertEquals("123-456-789-000", ((EditText) store.findViewById(R.id.etTin)).getText().toString());
        store.findViewById(R.id.btnSubmit).performClick();
        await(() -> "Pending verification".contentEquals(title.getText()));

        // The platform administrator approves; the open screen hears of it and moves on.
        TestBackend.STUB.verifyStore(email);
        // awaitStarted instead of nextStarted: other starts in between are skipped, and delayed
        // main-thread work gets to run.
        Intent customize = awaitStarted(CustomizationActivity.class);
        assertTrue(customize.getBooleanExtra("setup", false));

        // First-run customization: theme, categories, logo, markup; Finish opens the dashboard.
        CustomizationActivity custom = open(CustomizationActivity.class, customize);
        // Save is enabled only once the screen has loaded the store's customization.
        await(() -> custom.findViewById(R.id.btnSave).isEnabled());
        assertEquals("25", ((EditText) custom.findViewById(R.id.etDefaultMarkup)).getText().toString());
        ((ViewGroup) custom.findViewById(R.id.gridThemes)).getChildAt(1).performClick();
        ((CheckBox) ((LinearLayout) custom.findViewById(R.id.listStandard)).getChildAt(0)).setChecked(false);
        setText(custom, R.id.etNewCategory, "Rice");
        custom.findViewById(R.id.btnAddCategory).performClick();
        custom.findViewById(R.id.btnPickLogo).performClick();
        answerPicker(custom, imageFile("logo.png"));
        awaitToast("Logo updated");
        setText(custom, R.id.etDefaultMarkup, "30");
        custom.findViewById(R.id.btnSave).performClick();
        nextStarted(DashboardActivity.class);

        // Read back from the server, not from the screen.
        JSONObject saved = customization();
        assertEquals("#0d3b66", saved.getString("primaryColor"));
        assertEquals("#1f6feb", saved.getString("accentColor"));
        assertTrue(saved.getBoolean("hasLogo"));
        assertEquals(30, saved.getJSONObject("pricing").getDouble("defaultMarkupPercent"), 0);
        assertEquals(CategoryMapper.CATEGORIES.length, saved.getJSONArray("categories").length());
        assertEquals("Rice", saved.getJSONArray("categories")
                .getJSONObject(CategoryMapper.CATEGORIES.length - 1).getString("name"));
        // The display name joins the first and last names entered on the setup screen.
        assertEquals("Ana Cruz", TestBackend.profile().displayName());
    }

    @Test
    public void changePasswordByCodeThenLogInWithTheNewOne() {
        TestBackend.signInNewOwner("acct4@shop.test", "Reset Store");
        // A signed-in owner reaches the forgot-password screen from the privacy settings row.
        Activity privacy = open(PrivacySecurityActivity.class, null);
        privacy.findViewById(R.id.rowChangePassword).performClick();
        Activity forgot = open(ForgotPasswordActivity.class, nextStarted(ForgotPasswordActivity.class));
        forgot.findViewById(R.id.btnForgotPassword).performClick();
        assertNotNull(((EditText) forgot.findViewById(R.id.etEmailOrUsername)).getError());
        // A username is accepted in place of an email.
        setText(forgot, R.id.etEmailOrUsername, "acct4");
        forgot.findViewById(R.id.btnForgotPassword).performClick();
        Intent code = nextStarted(VerifyCodeActivity.class);
        // With this flow, VerifyCodeActivity goes on to ResetPasswordActivity and doesn't call
        // verifyOtp.
        assertEquals("forgot_password", code.getStringExtra("extra_flow"));

        Activity verify = open(VerifyCodeActivity.class, code);
        enterCode(verify, TestBackend.STUB.lastOtp("acct4@shop.test"));
        Activity reset = open(ResetPasswordActivity.class, nextStarted(ResetPasswordActivity.class));
        setText(reset, R.id.etNewPassword, "fresh789");
        setText(reset, R.id.etConfirmNewPassword, "fresh780");
        reset.findViewById(R.id.btnResetPassword).performClick();
        assertEquals("Passwords don't match",
                String.valueOf(((EditText) reset.findViewById(R.id.etConfirmNewPassword)).getError()));
        setText(reset, R.id.etConfirmNewPassword, "fresh789");
        reset.findViewById(R.id.btnResetPassword).performClick();
        // After the reset the client has no session, even though the flow began from a signed-in
        // owner's settings.
        Intent loginIntent = nextStarted(LoginActivity.class);
        assertFalse(PantryGoApiClient.isLoggedIn());

        // A sign-in for acct4 through TestBackend.logIn is now refused, while the new password
        // works below.
        assertEquals("Incorrect email/username or password.", TestBackend.logIn("acct4"));
        Activity login = open(LoginActivity.class, loginIntent);
        // This time the email is used as the identifier.
        setText(login, R.id.etUsername, "acct4@shop.test");
        setText(login, R.id.etPassword, "fresh789");
        login.findViewById(R.id.btnLogin).performClick();
        nextStarted(CustomizationActivity.class);
        assertTrue(PantryGoApiClient.isLoggedIn());
    }

    @Test
    public void signOutFromProfileAndFromTheVerificationScreen() {
        TestBackend.signInNewOwner("acct5@shop.test", "Out Store");
        Activity profile = open(ProfileActivity.class, null);
        profile.findViewById(R.id.btnSignOut).performClick();
        Intent login = nextStarted(LoginActivity.class);
        // The AND keeps just those two bits, so other flags on the intent don't affect the check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                login.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertFalse(PantryGoApiClient.isLoggedIn());

        TestBackend.signInUnverifiedOwner("acct6@shop.test");
        Activity store = open(StoreVerificationActivity.class, null);
        store.findViewById(R.id.btnLogOut).performClick();
        // The verification screen asks for confirmation before signing out.
        awaitDialog("Log out?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        nextStarted(LoginActivity.class);
        assertFalse(PantryGoApiClient.isLoggedIn());
        assertTrue(store.isFinishing());
    }

    @Test
    public void aTokenTheServerNoLongerKnowsEndsTheSession() throws Exception {
        TestBackend.signInNewOwner("acct7@shop.test", "Gone Store");
        // Resetting the server makes the client's token unknown to it.
        TestBackend.STUB.reset();
        // The branding refresh is the call that meets the unknown token; it is never answered.
        StoreCustomization.refresh(true);
        nextStarted(LoginActivity.class);
        assertFalse(PantryGoApiClient.isLoggedIn());
        // The session handling clears the session, opens login and shows this toast, without the
        // branding refresh's caller being answered.
        assertEquals("Please log in again", ShadowToast.getTextOfLatestToast());

        // The next account signed in on this device still gets its own branding.
        TestBackend.signInNewOwner("acct11@shop.test", "Next Store");
        TestBackend.Outcome saved = new TestBackend.Outcome();
        PantryGoApiClient.saveCustomization(new JSONObject().put("primaryColor", "#6b1d1d")
                .put("accentColor", "#c0392b"), saved);
        // The save's outcome is read before the refresh, so the refresh reads the new colours.
        saved.get();
        StoreCustomization.refresh(true);
        // The second account's colours replace the defaults, so nothing from the ended session
        // keeps branding stuck.
        await(() -> StoreCustomization.primaryColor() == Color.parseColor("#6b1d1d"));
    }

    @Test
    public void aSuspendedAccountGetsTheBlockingDialogThenLogin() {
        TestBackend.signInNewOwner("acct8@shop.test", "Held Store");
        open(ProfileActivity.class, null);
        // The suspension is set after the screen is open, so it is met by the next call rather
        // than at login.
        TestBackend.STUB.suspendAccount("acct8@shop.test", "Unpaid subscription.");
        // The request meets the suspension; the session handling shows the dialog, and UNANSWERED
        // fails the test if the caller hears back.
        PantryGoApiClient.getStaffMembers(UNANSWERED);
        AlertDialog dialog = awaitDialog("Account suspended");
        assertEquals("Unpaid subscription.", message(dialog));
        assertFalse(PantryGoApiClient.isLoggedIn());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        nextStarted(LoginActivity.class);
    }

    @Test
    public void anUnverifiedStoreIsSentToVerification() {
        TestBackend.signInUnverifiedOwner("acct9@shop.test");
        // The redirect is held back for 3 s after the previous one (elapsed time since boot).
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // Any request is enough; the unverified store is what sends the app to
        // StoreVerificationActivity while keeping the session.
        PantryGoApiClient.getStaffMembers(UNANSWERED);
        nextStarted(StoreVerificationActivity.class);
        assertTrue(PantryGoApiClient.isLoggedIn());
    }

    @Test
    public void aChangeInAnotherSessionReloadsTheScreenAndItsBranding() throws Exception {
        TestBackend.signInNewOwner("acct10@shop.test", "Live Store");
        Activity profile = open(ProfileActivity.class, null);
        TextView name = profile.findViewById(R.id.tvProfileName);
        // The profile must be loaded first, so the later name change is a real update.
        await(() -> "Ana Cruz".contentEquals(name.getText()));
        startChangeStream();
        int blue = Color.parseColor("#0d3b66");
        // Before the rebrand, no text in the window uses the blue that the new branding sets.
        assertEquals(0, textsIn(profile.getWindow().getDecorView(), blue));

        // The owner on another device renames themself and rebrands the store.
        String other = new JSONObject(http("POST", "/api/auth/login", null,
                "{\"identifier\":\"acct10\",\"password\":\"" + TestBackend.PASSWORD + "\"}"))
                .getString("token");
        http("PUT", "/api/customization/logo", other, "{\"image\":\"" + pngBase64() + "\"}");
        http("PUT", "/api/customization", other, "{\"primaryColor\":\"#0d3b66\",\"accentColor\":\"#1f6feb\"}");
        http("POST", "/api/auth/profile", other, "{\"firstName\":\"Bea\"}");

        // live rather than await, because the change stream's updates run as delayed main-thread
        // work.
        live(() -> "Bea Cruz".contentEquals(name.getText()) && StoreCustomization.storeLogo() != null
                && textsIn(profile.getWindow().getDecorView(), blue) > 0);
        assertEquals(blue, StoreCustomization.primaryColor());
    }

    @Test
    public void aNewerLogoThatNeverArrivedIsFetchedAfterARestart() throws Exception {
        TestBackend.signInNewOwner("acct12@shop.test", "Logo Store");
        String token = PantryGoApiClient.currentToken();
        // Uploads the first logo and waits until the client has fetched it.
        http("PUT", "/api/customization/logo", token, "{\"image\":\"" + pngBase64() + "\"}");
        StoreCustomization.refresh(true);
        await(() -> StoreCustomization.storeLogo() != null);

        // A newer logo is saved with the newer branding, then the app stops before it is fetched:
        // the older logo file is still on disk.
        http("PUT", "/api/customization/logo", token, "{\"image\":\"" + pngBase64() + "\"}");
        JSONObject newer = customization();
        newer.remove("defaults");
        // The newer branding is written straight into the saved preferences, as if it had been
        // stored before the app stopped.
        RuntimeEnvironment.getApplication().getSharedPreferences("pantrygo_customization", Context.MODE_PRIVATE).edit()
                .putString("json", newer.toString()).commit();
        // init reloads from the preferences and still finds the older logo file on disk.
        StoreCustomization.init(RuntimeEnvironment.getApplication());
        Bitmap older = StoreCustomization.storeLogo();
        assertNotNull(older);
        StoreCustomization.refresh(true);
        await(() -> StoreCustomization.storeLogo() != older);
    }

    // ── Helpers ─────────────────────────────────────────────────────────────

    /** For calls the session handling takes over: their caller is never answered. */
    private static final PantryGoApiClient.StaffListCallback UNANSWERED =
            new PantryGoApiClient.StaffListCallback() {
                // Both methods throw, so any reply reaching this caller fails the test.
                @Override public void onSuccess(List<StaffMember> staff) { throw new AssertionError("answered"); }
                @Override public void onFailure(String message) { throw new AssertionError(message); }
            };

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() takes the activity through create, start and resume; a null intent gives the
        // default one.
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        opened.add(c);
        return c.get();
    }

    /** Like await, but lets delayed main-thread work (the change stream's debounce) run too. */
    private static void live(BooleanSupplier condition) {
        TestBackend.await(() -> {
            // Each poll moves the main looper's clock on by 100 ms, so posted delays come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /** Starts the change stream and waits until it is connected (it then reads the chat badge). */
    private static void startChangeStream() {
        AtomicInteger heard = new AtomicInteger();
        AdminChat.UnreadListener listener = unread -> heard.incrementAndGet();
        AdminChat.addUnreadListener(listener);
        RealtimeClient.start();
        // The wait asks for at least two unread notifications; the listener is removed afterwards
        // so it doesn't outlive this wait.
        await(() -> heard.get() > 1);
        AdminChat.removeUnreadListener(listener);
    }

    /** The next screen started (by any activity or the app), which must be {@code screen}. */
    private static Intent nextStarted(Class<? extends Activity> screen) {
        AtomicReference<Intent> next = new AtomicReference<>();
        await(() -> {
            next.set(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            return next.get() != null;
        });
        // Fails if a different screen was started first, since that start is the one taken.
        assertEquals(screen.getName(), next.get().getComponent().getClassName());
        return next.get();
    }

    /** Waits, letting delayed work run, until {@code screen} is started; other starts are skipped. */
    private static Intent awaitStarted(Class<? extends Activity> screen) {
        AtomicReference<Intent> next = new AtomicReference<>();
        live(() -> {
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Starts of other screens are taken off the list and dropped.
            if (i != null && screen.getName().equals(i.getComponent().getClassName())) next.set(i);
            return next.get() != null;
        });
        return next.get();
    }

    private static AlertDialog awaitDialog(String title) {
        AtomicReference<AlertDialog> found = new AtomicReference<>();
        await(() -> {
            // Only the latest dialog is checked, and it must be showing with a matching title.
            Dialog d = ShadowDialog.getLatestDialog();
            if (d instanceof AlertDialog && d.isShowing()) {
                // AlertDialog from AppCompat puts its title in this view.
                TextView t = d.findViewById(androidx.appcompat.R.id.alertTitle);
                if (t != null && title.contentEquals(t.getText())) found.set((AlertDialog) d);
            }
            return found.get() != null;
        });
        return found.get();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void setText(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    private static void enterCode(Activity verify, String code) {
        int[] boxes = {R.id.otp1, R.id.otp2, R.id.otp3, R.id.otp4, R.id.otp5, R.id.otp6};
        // Each box gets one character; code must have six characters, or substring throws.
        for (int i = 0; i < boxes.length; i++) setText(verify, boxes[i], code.substring(i, i + 1));
        verify.findViewById(R.id.btnVerifyCode).performClick();
    }

    /** Answers the picker the screen just opened with {@code file}, as the system would. */
    private static void answerPicker(Activity a, File file) {
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        // The same start is in the list of started screens too.
        assertEquals(request, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The file's URI is returned as the picked data, with RESULT_OK.
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private static File imageFile(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (OutputStream out = new FileOutputStream(file)) {
            // Writes the sample image as a PNG into the app's cache folder.
            image().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static Bitmap image() {
        // A new 64 by 48 single-colour bitmap on each call.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 120, 40));
        return bitmap;
    }

    private static String pngBase64() {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        image().compress(Bitmap.CompressFormat.PNG, 100, out);
        return java.util.Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /** The Upload/Replace chip of document row {@code index}. */
    private static View uploadChip(StoreVerificationActivity store, int index) {
        ViewGroup row = (ViewGroup) ((ViewGroup) store.findViewById(R.id.documentsContainer)).getChildAt(index);
        // The chip is the last child of its document row.
        return row.getChildAt(row.getChildCount() - 1);
    }

    private static int textsIn(View view, int color) {
        // Counts this view if it is a TextView with that current text colour, then adds the counts
        // of all children, recursively.
        int n = view instanceof TextView && ((TextView) view).getCurrentTextColor() == color ? 1 : 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                n += textsIn(((ViewGroup) view).getChildAt(i), color);
            }
        }
        return n;
    }

    private static void saveStoreHours(String start, String end) {
        TestBackend.Outcome result = new TestBackend.Outcome();
        try {
            // JSONObject.put throws a checked exception, which is turned into an AssertionError.
            PantryGoApiClient.saveStoreAccess(new JSONObject().put("hoursOnly", true)
                    .put("hoursStart", start).put("hoursEnd", end), result);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // "ok" is what the outcome holds when the save succeeded.
        assertEquals("ok", result.get());
    }

    private static JSONObject customization() {
        AtomicReference<JSONObject> c = new AtomicReference<>();
        // A failure fails the test; success is handed out through the reference the wait polls.
        PantryGoApiClient.getCustomization(new PantryGoApiClient.JsonCallback() {
            @Override public void onSuccess(JSONObject json) { c.set(json); }
            @Override public void onFailure(String message) { throw new AssertionError(message); }
        });
        await(() -> c.get() != null);
        return c.get();
    }

    /** A call to the stand-in as another device would make it; returns the reply body. */
    private static String http(String method, String path, String token, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(TestBackend.STUB.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        // Sent as a bearer token, the same kind of header the second device's calls need.
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        c.setRequestProperty("Content-Type", "application/json");
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Any status other than 200 fails the test before the body is read.
        assertEquals(200, c.getResponseCode());
        // The \A delimiter makes next() return the whole body; an empty body gives "".
        try (Scanner s = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }
}
