/*
 * Drives the account screens end to end in Robolectric against a local stub backend: profile
 * editing, staff users, privacy and security, staff access rules, help tickets, and supplier
 * ordering. Each test signs in a new owner with its own email, opens screens through Robolectric,
 * and performs clicks and dialog answers as a user would. Server work runs asynchronously, so
 * every check that depends on it first waits through TestBackend.await or awaitToast. Where a
 * result lives on the server, the test checks it by reopening the screen, by calling the API
 * client, or by asking the stub directly. Some tests also move the stub's clock to test rules that
 * depend on the time of day.
 */
package com.example.pantrygo;

import static com.example.pantrygo.TestBackend.addStaff;
import static com.example.pantrygo.TestBackend.awaitToast;
import static com.example.pantrygo.TestBackend.logIn;
import static com.example.pantrygo.TestBackend.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.LocalDate;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Profile, staff users, privacy &amp; security, staff access, help &amp; support and the order list. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    @After
    public void tearDown() {
        // Every test signs in, so the session is ended after each test, whether it passed or
        // failed.
        TestBackend.signOut();
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private static <T extends Activity> T open(Class<T> screen) {
        // setup() runs the activity through create, start and resume, so its views are laid out
        // and its first loads have begun when it is returned.
        return Robolectric.buildActivity(screen).setup().get();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The first TextView under root whose text is exactly {@code value}, or null. */
    private static TextView find(View root, String value) {
        // The tree is searched depth first with the root checked before its children, so when
        // several views share a label the one earliest in layout order is returned.
        if (root instanceof TextView && value.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView hit = find(((ViewGroup) root).getChildAt(i), value);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /** Presses the positive button of a framework or AppCompat alert dialog. */
    private static void positive(Dialog dialog) {
        // button1 is the framework id of the positive button.
        dialog.findViewById(android.R.id.button1).performClick();
    }

    /** Answers the latest time picker with the given time. */
    private static void pickTime(int hour, int minute) {
        // The cast fails if the latest dialog is not a time picker, so a call must directly follow
        // the click that opens the picker.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        positive(picker);
    }

    /** The HTTP status the backend answers GET {@code path} with, under {@code token}. */
    private static int statusOf(String path, String token) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(TestBackend.STUB.baseUrl() + path).openConnection();
        conn.setRequestProperty("Authorization", "Bearer " + token);
        // HttpURLConnection returns 401 here as a status code instead of throwing, which lets the
        // removal test compare codes.
        return conn.getResponseCode();
    }

    // ── Profile ──────────────────────────────────────────────────────────────

    @Test
    public void ownerEditsStoreInformationWithPhoneFormatAndHourPickers() {
        TestBackend.signInNewOwner("prof1@shop.test", "Sari Store");
        ProfileActivity profile = open(ProfileActivity.class);
        // The role label is filled in only after the profile loads, so waiting for it keeps the
        // checks below from running too early.
        TestBackend.await(() -> "Owner".equals(text(profile, R.id.tvProfileRole)));
        assertEquals("Ana Cruz", text(profile, R.id.tvProfileName));
        assertEquals("prof1@shop.test", text(profile, R.id.tvProfileEmail));
        // The store id is expected as PG- followed by exactly four digits.
        assertTrue(text(profile, R.id.etStoreId).matches("PG-\\d{4}"));
        assertEquals("Sari Store", text(profile, R.id.etProfileStoreName));

        EditText name = profile.findViewById(R.id.etProfileStoreName);
        EditText phone = profile.findViewById(R.id.etProfilePhone);
        EditText hours = profile.findViewById(R.id.etProfileHours);
        // The store fields stay locked until the edit row is tapped, and saving locks them again.
        assertFalse(name.isEnabled());
        profile.findViewById(R.id.rowEditStoreInfo).performClick();
        assertTrue(name.isEnabled() && phone.isEnabled());

        name.setText("Sari-Sari Corner");
        ((EditText) profile.findViewById(R.id.etProfileAddress)).setText("12 Rizal St, Quezon City");
        // As you type: each key regroups the digits, and the cursor stays after the last one.
        for (char c : "09171234567890".toCharArray()) phone.getText().insert(phone.getSelectionEnd(), "" + c);
        // Fourteen digits were typed, but only eleven are kept, grouped 4-3-4.
        assertEquals("0917 123 4567", phone.getText().toString());
        assertEquals(phone.length(), phone.getSelectionEnd());

        // Opening time, then closing time; a closing time not after the opening one is refused.
        hours.performClick();
        // The first pick sets the opening time and the second sets the closing time. Here 8:00 is
        // not after 9:00, so the pair is dropped and the field stays empty.
        pickTime(9, 0);
        pickTime(8, 0);
        assertEquals("Closing time must be later than opening time", toast());
        assertEquals("", hours.getText().toString());
        hours.performClick();
        pickTime(8, 30);
        pickTime(20, 0);
        // A whole hour is shown without minutes: 20:00 becomes "8 PM", while 8:30 keeps its
        // minutes.
        assertEquals("8:30 AM - 8 PM", hours.getText().toString());

        profile.findViewById(R.id.btnSaveChanges).performClick();
        awaitToast("Saved");
        assertFalse(name.isEnabled());

        // A fresh screen proves the values were stored on the server and not just left in the old
        // views.
        ProfileActivity again = open(ProfileActivity.class);
        TestBackend.await(() -> "Sari-Sari Corner".equals(text(again, R.id.etProfileStoreName)));
        assertEquals("0917 123 4567", text(again, R.id.etProfilePhone));
        assertEquals("12 Rizal St, Quezon City", text(again, R.id.etProfileAddress));
        assertEquals("8:30 AM - 8 PM", text(again, R.id.etProfileHours));
        // The API client's cached store name is updated by the save as well.
        assertEquals("Sari-Sari Corner", PantryGoApiClient.getStoreName());
    }

    @Test
    public void storeInformationChecksNameAndMobileNumberBeforeSaving() {
        TestBackend.signInNewOwner("prof2@shop.test", "Sari Store");
        ProfileActivity profile = open(ProfileActivity.class);
        TestBackend.await(() -> "Owner".equals(text(profile, R.id.tvProfileRole)));
        profile.findViewById(R.id.rowEditStoreInfo).performClick();
        EditText name = profile.findViewById(R.id.etProfileStoreName);
        EditText phone = profile.findViewById(R.id.etProfilePhone);

        // A name made only of spaces counts as missing.
        name.setText("  ");
        profile.findViewById(R.id.btnSaveChanges).performClick();
        assertEquals("Store name is required", name.getError().toString());

        name.setText("Sari Store");
        // This number has eleven digits, but it starts with 08 instead of 09.
        phone.setText("0817 123 4567");
        profile.findViewById(R.id.btnSaveChanges).performClick();
        assertEquals("Enter an 11-digit PH mobile number starting with 09", phone.getError().toString());
        phone.setText("0917 123");
        profile.findViewById(R.id.btnSaveChanges).performClick();
        assertNotNull(phone.getError());
        // A failed check leaves the button enabled and shows no toast, which shows nothing was
        // sent.
        assertTrue(profile.findViewById(R.id.btnSaveChanges).isEnabled());
        assertNull(toast());
    }

    @Test
    public void ownerProfileLeadsToItsScreensAndReplacesThePhotoFromThePicker() throws Exception {
        TestBackend.signInNewOwner("prof3@shop.test", "Sari Store");
        ProfileActivity profile = open(ProfileActivity.class);
        TestBackend.await(() -> "Owner".equals(text(profile, R.id.tvProfileRole)));
        assertEquals("PantryGo version 1.0", text(profile, R.id.tvAppVersion));
        int[] rows = {R.id.rowUsersManagement, R.id.rowOrderList, R.id.rowCustomization, R.id.rowNotifications,
                R.id.rowPrivacySecurity, R.id.rowHelpSupport};
        Class<?>[] screens = {UserManagementActivity.class, OrderListActivity.class, CustomizationActivity.class,
                NotificationsActivity.class, PrivacySecurityActivity.class, HelpSupportActivity.class};
        // rows and screens are paired by index, so a new profile row needs an entry at the same
        // position in both arrays.
        for (int i = 0; i < rows.length; i++) {
            profile.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        }

        // A 900 × 600 solid-colour PNG is written to the cache so the picker's result can point to
        // it with a file URI.
        Bitmap picture = Bitmap.createBitmap(900, 600, Bitmap.Config.ARGB_8888);
        new Canvas(picture).drawColor(Color.rgb(30, 140, 60));
        File file = new File(profile.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        profile.findViewById(R.id.ivProfilePhoto).performClick();
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // This feeds the picked file back as if the image picker had returned it.
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        awaitToast("Profile photo updated");

        ProfileActivity again = open(ProfileActivity.class);
        // The photo loads asynchronously; the plain placeholder is replaced by a
        // RoundedBitmapDrawable once the saved image arrives.
        TestBackend.await(() -> ((android.widget.ImageView) again.findViewById(R.id.ivProfilePhoto))
                .getDrawable() instanceof RoundedBitmapDrawable);
        RoundedBitmapDrawable shown = (RoundedBitmapDrawable) ((android.widget.ImageView)
                again.findViewById(R.id.ivProfilePhoto)).getDrawable();
        assertTrue(shown.isCircular());

    }

    @Test
    public void staffSeeTheirRoleAndNoOwnerScreens() {
        TestBackend.signInNewOwner("prof4@shop.test", "Sari Store");
        addStaff("Clerk", "clerk4");
        // logIn switches the session to the clerk, so every screen opened below sees a staff role.
        assertEquals("ok", logIn("clerk4"));

        ProfileActivity profile = open(ProfileActivity.class);
        TestBackend.await(() -> "Clerk".equals(text(profile, R.id.tvProfileRole)));
        assertEquals(View.GONE, profile.findViewById(R.id.rowOrderList).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.rowCustomization).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.btnSaveChanges).getVisibility());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.tvStoreInfoOwnerOnly).getVisibility());
        profile.findViewById(R.id.rowUsersManagement).performClick();
        assertEquals("Only the store owner can manage users", toast());

        PrivacySecurityActivity privacy = open(PrivacySecurityActivity.class);
        assertEquals(View.GONE, privacy.findViewById(R.id.rowStaffAccess).getVisibility());
        assertEquals(View.GONE, privacy.findViewById(R.id.rowDeleteAccount).getVisibility());
        // Owner-only screens finish themselves when opened by staff. The latest toast comes from
        // the order list's refusal.
        assertTrue(open(StaffAccessActivity.class).isFinishing());
        assertTrue(open(OrderListActivity.class).isFinishing());
        assertEquals("Only the store owner can send orders", toast());
    }

    // ── Users management ─────────────────────────────────────────────────────

    @Test
    public void ownerAddsAStockroomAccountAndRemovingItEndsItsSession() throws Exception {
        TestBackend.signInNewOwner("prof5@shop.test", "Sari Store");
        UserManagementActivity users = open(UserManagementActivity.class);
        TestBackend.await(() -> text(users, R.id.tvUmStoreId).startsWith("PG-"));
        LinearLayout list = users.findViewById(R.id.containerStaff);
        TestBackend.await(() -> list.getChildCount() == 1);
        // The signed-in owner is listed first and marked "(You)". Their remove button is INVISIBLE
        // rather than GONE, so the row keeps its layout.
        assertEquals("prof5 (You)", ((TextView) list.getChildAt(0).findViewById(R.id.tvStaffUsername)).getText());
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.btnRemoveStaff).getVisibility());

        users.findViewById(R.id.btnAddStaff).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText password = dialog.findViewById(R.id.etStaffPassword);
        View toggle = dialog.findViewById(R.id.ivToggleStaffPassword);
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        toggle.performClick();
        assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);

        View create = dialog.findViewById(R.id.btnCreateStaffAccount);
        EditText username = dialog.findViewById(R.id.etStaffUsername);
        EditText email = dialog.findViewById(R.id.etStaffEmail);
        // With every field empty, only the username error is shown, because the fields are checked
        // in order.
        create.performClick();
        assertEquals("Username is required", username.getError().toString());
        username.setText("stock5");
        email.setText("stock5.shop.test");
        create.performClick();
        assertEquals("A valid email is required", email.getError().toString());
        email.setText("stock5@shop.test");
        // "abcdefg" is long enough but has no digit, and "ab12" has a digit but only four
        // characters; each breaks one half of the rule and gets the same message.
        for (String weak : new String[] {"abcdefg", "ab12"}) {
            password.setText(weak);
            create.performClick();
            assertEquals("At least 6 characters, with a number", password.getError().toString());
        }
        password.setText(TestBackend.PASSWORD);
        dialog.findViewById(R.id.cardRoleStockroom).performClick();
        create.performClick();
        // A second row appearing means the account was created; the dialog is expected to be
        // closed by then.
        TestBackend.await(() -> list.getChildCount() == 2);
        assertFalse(dialog.isShowing());
        View row = list.getChildAt(1);
        assertEquals("stock5", ((TextView) row.findViewById(R.id.tvStaffUsername)).getText());
        assertEquals("Stockroom", ((TextView) row.findViewById(R.id.tvStaffRole)).getText());

        // The new account signs in elsewhere; once removed, its session answers 401.
        HttpURLConnection login = (HttpURLConnection) new URL(TestBackend.STUB.baseUrl() + "/api/auth/login").openConnection();
        // setDoOutput turns the request into a POST carrying the JSON body.
        login.setDoOutput(true);
        login.setRequestProperty("Content-Type", "application/json");
        login.getOutputStream().write(("{\"identifier\":\"stock5\",\"password\":\"" + TestBackend.PASSWORD + "\"}").getBytes());
        String token = new JSONObject(new String(login.getInputStream().readAllBytes())).getString("token");
        assertEquals(200, statusOf("/api/auth/me", token));

        row.findViewById(R.id.btnRemoveStaff).performClick();
        positive(ShadowDialog.getLatestDialog());
        TestBackend.await(() -> list.getChildCount() == 1);
        assertEquals("Removed", toast());
        // After removal the token signed in before is refused with 401, and the username can no
        // longer sign in.
        assertEquals(401, statusOf("/api/auth/me", token));
        assertEquals("Incorrect email/username or password.", logIn("stock5"));
    }

    // ── Privacy & security ───────────────────────────────────────────────────

    @Test
    public void privacyScreenLeadsToPasswordChangePolicyStaffAccessAndDeletionRequest() {
        TestBackend.signInNewOwner("prof6@shop.test", "Corner Shop");
        PrivacySecurityActivity privacy = open(PrivacySecurityActivity.class);

        // Change password (the forgot-password flow) is followed in AccountJobsTest.
        privacy.findViewById(R.id.rowViewPolicy).performClick();
        Intent policy = shadowOf(privacy).getNextStartedActivity();
        // The policy screen is opened read-only, which hides its bottom action area.
        assertTrue(policy.getBooleanExtra("view_only", false));
        PrivacyPolicyActivity reader = Robolectric.buildActivity(PrivacyPolicyActivity.class, policy).setup().get();
        assertEquals(View.GONE, reader.findViewById(R.id.bottomActionArea).getVisibility());

        privacy.findViewById(R.id.rowStaffAccess).performClick();
        assertEquals(StaffAccessActivity.class.getName(),
                shadowOf(privacy).getNextStartedActivity().getComponent().getClassName());

        privacy.findViewById(R.id.rowDeleteAccount).performClick();
        // Confirming the deletion dialog files a support ticket instead of deleting anything. The
        // ticket's message quotes the store name.
        positive(ShadowDialog.getLatestDialog());
        TestBackend.await(() -> toast() != null);
        assertEquals("Your request was sent to the PantryGo administrator for review.", toast());
        List<SupportTicket> tickets = myTickets();
        assertEquals(1, tickets.size());
        assertEquals("Account & Store Deletion Request", tickets.get(0).subject);
        assertEquals("Account and Login", tickets.get(0).category);
        assertTrue(tickets.get(0).message.contains("(\"Corner Shop\")"));
    }

    private static List<SupportTicket> myTickets() {
        // Turns the callback into a return value by waiting until the list arrives; a failure
        // raises AssertionError from within the callback.
        AtomicReference<List<SupportTicket>> out = new AtomicReference<>();
        PantryGoApiClient.getMyTickets(new PantryGoApiClient.SupportTicketListCallback() {
            @Override public void onSuccess(List<SupportTicket> tickets) { out.set(tickets); }
            @Override public void onFailure(String message) { throw new AssertionError(message); }
        });
        TestBackend.await(() -> out.get() != null);
        return out.get();
    }

    // ── Staff access ─────────────────────────────────────────────────────────

    @Test
    public void staffAccessSavesThisConnectionAndHoursAndRefusesStaffOutsideThem() throws Exception {
        TestBackend.signInNewOwner("prof7@shop.test", "Sari Store");
        addStaff("Clerk", "clerk7");
        // The stub's clock is set to 10:00, inside the 9:00–17:30 window saved below, so the
        // clerk's first login falls within store hours.
        TestBackend.STUB.setNow(LocalDate.now().atTime(10, 0));
        StaffAccessActivity access = open(StaffAccessActivity.class);
        View use = access.findViewById(R.id.btnUseConnection);
        // The button is enabled once the current settings have loaded.
        TestBackend.await(use::isEnabled);
        assertTrue(text(access, R.id.tvSavedConnection).startsWith("Saved store connection: None yet"));
        // A server whose hours were never set answers them as JSON null: the defaults show.
        ReflectionHelpers.callInstanceMethod(access, "show", ReflectionHelpers.ClassParameter.from(JSONObject.class,
                new JSONObject().put("hoursStart", JSONObject.NULL).put("hoursEnd", JSONObject.NULL)));
        assertEquals("8:00 AM", text(access, R.id.tvHoursStart));
        assertEquals("9:00 PM", text(access, R.id.tvHoursEnd));

        use.performClick();
        TestBackend.await(() -> use.isEnabled() && text(access, R.id.tvSavedConnection).contains("127.0.0.1"));
        // Saving a connection also turns the network-only switch on and hides the connection
        // warning.
        assertTrue(((SwitchCompat) access.findViewById(R.id.switchNetworkOnly)).isChecked());
        assertEquals("ON: staff are limited to the saved connection.", text(access, R.id.tvNetworkStatus));
        assertEquals(View.GONE, access.findViewById(R.id.tvConnectionWarning).getVisibility());

        ((SwitchCompat) access.findViewById(R.id.switchHoursOnly)).setChecked(true);
        access.findViewById(R.id.tvHoursStart).performClick();
        pickTime(9, 0);
        access.findViewById(R.id.tvHoursEnd).performClick();
        pickTime(17, 30);
        assertEquals("5:30 PM", text(access, R.id.tvHoursEnd));
        access.findViewById(R.id.btnSaveAccess).performClick();
        awaitToast("Staff access saved.");

        // On the saved connection and inside the hours the clerk gets in; after hours, not.
        assertEquals("ok", logIn("clerk7"));
        TestBackend.STUB.setNow(LocalDate.now().atTime(18, 0));
        // At 18:00, after the 17:30 close, login is refused. The message shows the hours in
        // 24-hour form.
        assertEquals("blocked: PantryGo is only available during store hours (09:00 to 17:30).", logIn("clerk7"));
        // A refused login leaves no session behind.
        assertFalse(PantryGoApiClient.isLoggedIn());
    }

    // ── Help & support ───────────────────────────────────────────────────────

    @Test
    public void feedbackTicketIsSentAndItsReplyShows() {
        TestBackend.signInNewOwner("prof8@shop.test", "Sari Store");
        HelpSupportActivity help = open(HelpSupportActivity.class);
        // The empty-list label only appears after the ticket list has loaded, and it starts empty.
        TestBackend.await(() -> help.findViewById(R.id.tvNoTickets).getVisibility() == View.VISIBLE);

        help.findViewById(R.id.rbFeedback).performClick();
        ((Spinner) help.findViewById(R.id.spinnerCategory)).setSelection(5);
        EditText subject = help.findViewById(R.id.etSupportSubject);
        EditText message = help.findViewById(R.id.etSupportMessage);
        View send = help.findViewById(R.id.btnSubmitTicket);
        message.setText("The scanner is slow at night");
        // The message is long enough, so the missing subject is the only error.
        send.performClick();
        assertEquals("Please enter a subject", subject.getError().toString());
        subject.setText("Scanner speed");
        // Trimmed, this is 8 characters, under the 10 required; with its spaces it would be 14, so
        // the check must trim first.
        message.setText("   too slow   ");
        send.performClick();
        assertEquals("Please describe your concern in at least 10 characters", message.getError().toString());
        message.setText("The scanner is slow at night");
        send.performClick();

        LinearLayout tickets = help.findViewById(R.id.ticketsContainer);
        TestBackend.await(() -> tickets.getChildCount() == 1);
        assertEquals("Your message was sent to the PantryGo administrator.", toast());
        // A successful send clears the form.
        assertEquals("", subject.getText().toString());
        View row = tickets.getChildAt(0);
        assertEquals("Scanner speed", ((TextView) row.findViewById(R.id.tvTicketSubject)).getText());
        assertTrue(((TextView) row.findViewById(R.id.tvTicketMeta)).getText().toString()
                .startsWith("Feedback · Mobile App · "));
        assertEquals("Open", ((TextView) row.findViewById(R.id.tvTicketStatus)).getText());
        // A new ticket is Open, and its reply area stays hidden until an answer exists.
        assertEquals(View.GONE, row.findViewById(R.id.replyContainer).getVisibility());
        assertEquals(View.GONE, help.findViewById(R.id.tvNoTickets).getVisibility());

        // The stub answers the ticket directly; a freshly opened screen then shows it as Resolved
        // with the reply.
        TestBackend.STUB.answerTicket("prof8@shop.test", "Fixed in the next update.");
        HelpSupportActivity later = open(HelpSupportActivity.class);
        LinearLayout again = later.findViewById(R.id.ticketsContainer);
        TestBackend.await(() -> again.getChildCount() == 1);
        View answered = again.getChildAt(0);
        assertEquals("Resolved", ((TextView) answered.findViewById(R.id.tvTicketStatus)).getText());
        assertEquals(View.VISIBLE, answered.findViewById(R.id.replyContainer).getVisibility());
        assertEquals("Fixed in the next update.", ((TextView) answered.findViewById(R.id.tvTicketReply)).getText());
    }

    // ── Order list ───────────────────────────────────────────────────────────

    /** Stocks a product on display; {@code sold} of it are then sold. */
    private static void stockAndSell(String barcode, String name, String category, int quantity, int sold) {
        // The quantity is passed twice, and the status is "On Display", so the whole stock is on
        // display.
        TestBackend.saveProduct(new ProductEntity(barcode, name, category, "pcs", "20", "15", quantity,
                null, "On Display", quantity, null));
        // Nothing sold means no checkout, so the product has no sales history.
        if (sold == 0) return;
        TestBackend.Outcome sale = new TestBackend.Outcome();
        // Each item costs 20 and 1000 is handed over in cash, which covers any small sale here.
        PantryGoApiClient.checkout(List.of(new CartItem(barcode, name, 20, sold)), "Cash", 1000, sale);
        assertEquals("ok", sale.get());
    }

    /** Opens the supplier form from {@code button} and saves it with the given fields. */
    private static void fillSupplierForm(ViewGroup container, String button, String name, String email) {
        find(container, button).performClick();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        // The form's inputs are found by their position in its view, so a reordered form layout
        // breaks this helper. The child at index 2 is left blank.
        ViewGroup fields = (ViewGroup) shadowOf(form).getView();
        ((EditText) fields.getChildAt(0)).setText(name);
        ((EditText) fields.getChildAt(1)).setText("Mang Jose");
        ((EditText) fields.getChildAt(3)).setText(email);
        positive(form);
    }

    @Test
    public void ownerOrdersFromASupplierByEmailAndSharesTheSlipAsPdf() throws Exception {
        TestBackend.signInNewOwner("prof9@shop.test", "Sari Store");
        // Stocking 10 and selling 8 leaves 2 Chips; Cola is stocked with 3 and never sold.
        stockAndSell("4800001", "Chips", "Snacks", 10, 8);
        stockAndSell("4800002", "Cola", "Snacks", 3, 0);
        OrderListActivity orders = open(OrderListActivity.class);
        ViewGroup list = orders.findViewById(R.id.orderContainer);
        // The category has no supplier yet, and the empty supplier list shows its first-time hint.
        TestBackend.await(() -> find(list, "No supplier for this category yet") != null);
        assertNotNull(find(list, "No suppliers yet. Add your first one."));

        // No supplier yet: choosing one opens the form; then the category is assigned to it.
        fillSupplierForm(list, "Choose a Supplier", "Fresh Co", "orders@fresh.test");
        TestBackend.await(() -> find(list, "orders@fresh.test") != null);
        find(list, "Choose a Supplier").performClick();
        // The only supplier is the first item in the chooser.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        TestBackend.await(() -> find(list, "Send to Supplier") != null);
        assertNull(find(list, "No supplier for this category yet"));

        // 8 sold in 30 days, 2 left: enough for 19 days is 6, so 4 are suggested; Cola has no sales.
        EditText chips = list.findViewWithTag("qty:4800001");
        EditText cola = list.findViewWithTag("qty:4800002");
        assertEquals("4", chips.getText().toString());
        // Cola has no sales to base a suggestion on, so its quantity is left empty. Sending is
        // refused while it is still ticked.
        assertEquals("", cola.getText().toString());
        find(list, "Send to Supplier").performClick();
        assertEquals("Enter a quantity for Cola, or untick it", toast());
        ArrayList<View> colaBox = new ArrayList<>();
        // The tick box is found by its content description, since it has no visible label.
        list.findViewsWithText(colaBox, "Include Cola", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        ((CheckBox) colaBox.get(0)).setChecked(false);

        find(list, "Share PDF").performClick();
        // The share is prepared asynchronously, so the test waits with peek and then takes the
        // started intent.
        TestBackend.await(() -> shadowOf(orders).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(orders).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("application/pdf", share.getType());
        Uri slip = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", slip.getScheme());
        // The PDF is shared through the app's FileProvider as a content URI, not as a raw file
        // path.
        assertEquals("com.example.pantrygo.fileprovider", slip.getAuthority());
        // The file name is built from the supplier name, lower-cased with its space turned into a
        // hyphen.
        File pdf = new File(orders.getCacheDir(), "order_slips/order-slip-fresh-co.pdf");
        // ISO-8859-1 maps each byte to one character, so the PDF's text strings can be searched as
        // plain text.
        String written = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(written.startsWith("%PDF"));
        // PDF text is written inside parentheses, and any parentheses inside the text are escaped
        // with backslashes, as in the total line.
        for (String shown : new String[] {"(Sari Store)", "(Fresh Co)", "(orders@fresh.test)", "(Chips)", "(4)",
                "(Total \\(1 ticked item\\))"}) {
            assertTrue(shown, written.contains(shown));
        }
        // A second share in the same run writes its slip again.
        TestBackend.await(() -> find(list, "Share PDF") != null);
        // Deleting the slip first makes sure the second share writes the file again instead of
        // reusing it.
        assertTrue(pdf.delete());
        find(list, "Share PDF").performClick();
        TestBackend.await(() -> shadowOf(orders).peekNextStartedActivity() != null);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(orders).getNextStartedActivity().getAction());
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));

        TestBackend.await(() -> find(list, "Send to Supplier") != null);
        find(list, "Send to Supplier").performClick();
        // Sending asks for confirmation, and the stub keeps the email it would have sent.
        positive(ShadowDialog.getLatestDialog());
        TestBackend.await(() -> TestBackend.STUB.lastOrderEmail() != null);
        String mail = TestBackend.STUB.lastOrderEmail();
        // The email is numbered PO-00003, after the two PDF shares; the later share is listed as
        // PO-00002. Only ticked items are included, so Cola is left out.
        assertTrue(mail, mail.startsWith("To: orders@fresh.test\nSubject: Purchase order PO-00003 from Sari Store"));
        assertTrue(mail, mail.contains("  - Chips (4800001): 4 pcs\n"));
        assertFalse(mail, mail.contains("Cola"));
        TestBackend.await(() -> find(list, "PO-00003 · Fresh Co · 1 item · Emailed") != null);
        assertNotNull(find(list, "PO-00002 · Fresh Co · 1 item · PDF"));
    }

    @Test
    public void suppliersAreEditedAndRemovedAndTheirCategoriesFreed() {
        TestBackend.signInNewOwner("prof10@shop.test", "Sari Store");
        stockAndSell("4800003", "Soap", "Household", 2, 0);
        OrderListActivity orders = open(OrderListActivity.class);
        ViewGroup list = orders.findViewById(R.id.orderContainer);
        // The add button appears once the supplier list has loaded.
        TestBackend.await(() -> find(list, "Add a Supplier") != null);

        fillSupplierForm(list, "Add a Supplier", "Clean Co", "sales@clean.test");
        TestBackend.await(() -> find(list, "Clean Co") != null);
        assertNotNull(find(list, "Mang Jose"));
        find(list, "Choose a Supplier").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The category's card shows the assigned supplier's email after it is chosen.
        TestBackend.await(() -> find(list, "Email: sales@clean.test") != null);

        // Editing reuses the same form, and the new email replaces the old one on the card.
        fillSupplierForm(list, "Edit", "Clean Co", "new@clean.test");
        TestBackend.await(() -> find(list, "Email: new@clean.test") != null);

        find(list, "Remove").performClick();
        positive(ShadowDialog.getLatestDialog());
        // Removing the only supplier empties the supplier list and leaves the category with no
        // supplier again.
        TestBackend.await(() -> find(list, "No suppliers yet. Add your first one.") != null);
        assertNotNull(find(list, "No supplier for this category yet"));
        assertNull(find(list, "Clean Co"));
    }
}
