/*
 * Drives the notification features end to end under Robolectric. Each test signs in through
 * TestBackend, seeds products and refill requests with the helpers below, then opens real
 * activities or services and checks what they show: the centre's list, posted system
 * notifications, toasts and started intents. Expiry dates come from day, relative to today, so the
 * expired and expiring cases hold whatever date the suite runs. Asynchronous work is waited on
 * with TestBackend.await or awaitTicking, and the expiry job is started through runJob with
 * hand-built JobParameters. tearDown waits for any running restock check to end and then signs
 * out.
 */
package com.example.pantrygo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The notification centre, the owner's restock alerts, the daily expiry job and push, run
 * against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {

    /**
     * Reads RestockAlerts' private static checking flag by reflection. The unboxing cast expects
     * the field to be a Boolean, and await keeps polling until the flag is false.
     */
    @After
    public void tearDown() {
        // A restock check left in flight would hold back the next test's checks.
        TestBackend.await(() -> !(Boolean) ReflectionHelpers.getStaticField(RestockAlerts.class, "checking"));
        // Dropping the session lets a following test start signed out, which
        // theJobEndsAtOnceWithoutASessionOrWithoutPermission expects before its own sign-in.
        TestBackend.signOut();
    }

    // ── Notification centre ──────────────────────────────────────────────────

    @Test
    public void bellOpensTheCentreWhichMarksReadOpensTargetsClearsOneAndDismissesAll() {
        // Each test signs in with its own email and store name, so announcement keys such as
        // announced:<store> in the restock_alerts prefs stay apart between tests.
        TestBackend.signInNewOwner("notif1@shop.test", "Bell Store");
        // Ten days back, so Milk is expired. The same string is reused below to build the expected
        // highlight key.
        String expired = day(-10);
        addProduct("4801", "Milk", "Dairy", expired, "On Display", 10);
        // Bread with 3 on display gives the "Restock Bread" entry, and Soap kept only in the
        // stockroom gives "Soap is low on display". With Milk's expiry, that makes the three
        // entries awaited below.
        addProduct("4802", "Bread", "Bakery", null, "On Display", 3);
        addProduct("4803", "Soap", "Household", null, "Stockroom", 10);

        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // Both entry points lead to NotificationsActivity: the dashboard's bell and the profile's
        // notifications row.
        dashboard.findViewById(R.id.ivBell).performClick();
        Intent fromBell = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(NotificationsActivity.class.getName(), fromBell.getComponent().getClassName());
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        profile.findViewById(R.id.rowNotifications).performClick();
        assertEquals(NotificationsActivity.class.getName(),
                shadowOf(profile).getNextStartedActivity().getComponent().getClassName());

        // The bell's intent is reused to start the centre, so it launches as it would from the
        // dashboard. The controller is kept to drive pause and resume later.
        ActivityController<NotificationsActivity> controller =
                Robolectric.buildActivity(NotificationsActivity.class, fromBell).setup();
        NotificationsActivity centre = controller.get();
        // Entries load asynchronously, so the count is awaited rather than read at once.
        TestBackend.await(() -> count(centre) == 3);
        View milk = card(centre, "Milk has expired");
        // New entries show the unread dot. The mark-all button stays visible while the list has
        // entries.
        assertEquals(View.VISIBLE, milk.findViewById(R.id.vUnreadDot).getVisibility());
        assertEquals(View.VISIBLE, centre.findViewById(R.id.btnMarkAllRead).getVisibility());

        // A tap marks the entry read and opens its target, as its meta says.
        milk.performClick();
        // The highlight key is the barcode and the expiry date joined by a pipe, here "4801|" plus
        // the date ten days ago.
        Intent target = shadowOf(centre).getNextStartedActivity();
        assertEquals(InventoryMonitoringActivity.class.getName(), target.getComponent().getClassName());
        assertEquals("expired", target.getStringExtra(InventoryMonitoringActivity.EXTRA_TAB));
        assertEquals("4801|" + expired, target.getStringExtra(InventoryMonitoringActivity.EXTRA_HIGHLIGHT_KEY));
        // A restock entry opens the order list. No extras are checked for it.
        card(centre, "Restock Bread").performClick();
        assertEquals(OrderListActivity.class.getName(),
                shadowOf(centre).getNextStartedActivity().getComponent().getClassName());
        // Soap's entry points at the display shelf, with location "On Display" and Soap's barcode
        // to highlight, even though the stock sits in the stockroom.
        card(centre, "Soap is low on display").performClick();
        Intent shelf = shadowOf(centre).getNextStartedActivity();
        assertEquals(CategoryDetailActivity.class.getName(), shelf.getComponent().getClassName());
        assertEquals("On Display", shelf.getStringExtra(CategoryDetailActivity.EXTRA_LOCATION));
        assertEquals("4803", shelf.getStringExtra(CategoryDetailActivity.EXTRA_HIGHLIGHT_BARCODE));

        // Coming back reloads: the server kept the read marks.
        controller.pause().resume();
        // drain runs the backend work that the resume started, so the reloaded list is in place
        // before the checks.
        TestBackend.drain();
        assertEquals(3, count(centre));
        // A read entry hides its dot as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, card(centre, "Milk has expired").findViewById(R.id.vUnreadDot).getVisibility());

        // A long press clears one entry, for good.
        card(centre, "Soap is low on display").performLongClick();
        // clickPositive checks the dialog title first, so confirming the wrong dialog fails the
        // test.
        clickPositive("Clear notification?");
        TestBackend.await(() -> count(centre) == 2);
        // The reload after the delete shows that the removal was stored on the server, not just
        // dropped from the adapter.
        controller.pause().resume();
        TestBackend.drain();
        assertEquals(2, count(centre));

        // Despite its id, this button dismisses every entry once confirmed, leaving the empty
        // state.
        centre.findViewById(R.id.btnMarkAllRead).performClick();
        clickPositive("Dismiss all notifications?");
        TextView empty = centre.findViewById(R.id.tvNotificationsEmptyState);
        TestBackend.await(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("No notifications yet", empty.getText().toString());
        // The button is GONE once nothing is left.
        assertEquals(View.GONE, centre.findViewById(R.id.btnMarkAllRead).getVisibility());
        controller.pause().resume();
        TestBackend.drain();
        // After a reload the list is still empty, so the dismissal was kept on the server.
        assertEquals(0, count(centre));
        assertEquals(View.VISIBLE, empty.getVisibility());
    }

    @Test
    public void refillRequestIsFulfilledByMovingStockOrRejectedOrRefusedWithNothingToBringOut() {
        TestBackend.signInNewOwner("notif2@shop.test", "Refill Store");
        // Juice has 20 in the stockroom and none on display, so it also raises a low-on-display
        // entry. Chips have all 10 on display already.
        addProduct("4811", "Juice", "Beverages", null, "Stockroom", 20);
        addProduct("4812", "Chips", "Snacks", null, "On Display", 10);
        // There are two Juice requests (6, then 4) and one for Chips (3). The "asked for N pcs"
        // descriptions tell their cards apart.
        requestRefill("4811", 6);
        requestRefill("4811", 4);
        requestRefill("4812", 3);

        NotificationsActivity centre = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        TestBackend.await(() -> count(centre) == 4);   // three refills and Juice low on display
        View six = card(centre, "asked for 6 pcs");
        // An owner sees the accept and decline row on refill entries. The clerk test shows the
        // same row GONE.
        assertEquals(View.VISIBLE, six.findViewById(R.id.buttonsRow).getVisibility());
        // Tapping a refill opens the category screen on the stockroom shelf that the stock would
        // come from.
        six.performClick();
        Intent target = shadowOf(centre).getNextStartedActivity();
        assertEquals(CategoryDetailActivity.class.getName(), target.getComponent().getClassName());
        assertEquals("Beverages", target.getStringExtra(CategoryDetailActivity.EXTRA_CATEGORY_NAME));
        assertEquals("Stockroom", target.getStringExtra(CategoryDetailActivity.EXTRA_LOCATION));
        assertEquals("4811", target.getStringExtra(CategoryDetailActivity.EXTRA_HIGHLIGHT_BARCODE));

        // Accepting moves the requested 6 pcs from the stockroom to the display.
        six.findViewById(R.id.btnAccept).performClick();
        TestBackend.awaitToast("Refill done");
        // The request closes, and six on display end Juice's low-stock entry.
        TestBackend.await(() -> count(centre) == 2);
        // Juice's display quantity went from 0 to exactly the 6 that were asked for.
        assertEquals(6, product("4811").displayQuantity);

        // Declining moves nothing: the display stays at 6 and only this request's entry goes.
        card(centre, "asked for 4 pcs").findViewById(R.id.btnDecline).performClick();
        TestBackend.awaitToast("Refill request rejected");
        TestBackend.await(() -> count(centre) == 1);
        assertEquals(6, product("4811").displayQuantity);

        // Chips are all on display already: the request stays open, its buttons usable again.
        View chips = card(centre, "asked for 3 pcs");
        chips.findViewById(R.id.btnAccept).performClick();
        TestBackend.awaitToast("There's nothing in the stockroom to bring out.");
        // After the refused accept the button is enabled again, so the owner can retry.
        assertTrue(chips.findViewById(R.id.btnAccept).isEnabled());
        // The failed accept left the Chips request open, so one entry remains.
        assertEquals(1, count(centre));
    }

    @Test
    public void aClerkSeesNoRefillActionsNorRestockTargetsNorAlerts() {
        // Permission is granted so that an empty notification list below comes from the clerk
        // role, not from a missing permission.
        grantNotifications();
        TestBackend.signInNewOwner("notif8@shop.test", "Clerk Store");
        addProduct("4861", "Juice", "Beverages", null, "Stockroom", 20);
        addProduct("4862", "Bread", "Bakery", null, "On Display", 3);
        // Products are added as the owner. The refill is then requested as the staff member.
        TestBackend.signInStaff("Clerk", "clerk8");
        requestRefill("4861", 5);

        NotificationsActivity centre = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        // The refill and Bread's restock entry are among the three. The other one is not checked.
        TestBackend.await(() -> count(centre) == 3);
        View refill = card(centre, "Refill Juice");
        // A clerk gets no accept or decline row.
        assertEquals(View.GONE, refill.findViewById(R.id.buttonsRow).getVisibility());
        // For a clerk, the refill opens the low-stock tab instead of the category screen. The key
        // "4861|" is the barcode followed by an empty expiry part.
        refill.performClick();
        Intent target = shadowOf(centre).getNextStartedActivity();
        assertEquals(InventoryMonitoringActivity.class.getName(), target.getComponent().getClassName());
        assertEquals("low_stock", target.getStringExtra(InventoryMonitoringActivity.EXTRA_TAB));
        assertEquals("4861|", target.getStringExtra(InventoryMonitoringActivity.EXTRA_HIGHLIGHT_KEY));
        card(centre, "Restock Bread").performClick();
        // A clerk's tap on a restock entry starts no activity.
        assertEquals(null, shadowOf(centre).getNextStartedActivity());

        // Restock alerts are the owner's: neither the check nor a push announces anything here.
        checkRestock();
        // The check runs twice because an owner's first check only notes what is due. A repeat is
        // where an announcement would come from.
        checkRestock();
        // A restock push is ignored for a clerk too.
        Robolectric.buildService(PantryGoMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("push@shop.test")
                        .addData("type", "restock").addData("text", "Bread is running low").build());
        // Idling the main looper runs work the service posted there before the assertions look.
        ShadowLooper.idleMainLooper();
        assertTrue(notifications().isEmpty());
        // No announcement mark is stored for the clerk's store, unlike the owner's first check in
        // the stream test.
        assertFalse(prefs("restock_alerts").contains("announced:Clerk Store"));
    }

    // ── Restock alerts ───────────────────────────────────────────────────────

    @Test
    public void aChangeOnTheStreamAnnouncesNewRestockEntriesOnlyInOneNotification() {
        grantNotifications();
        TestBackend.signInNewOwner("notif3@shop.test", "Stream Store");
        addProduct("4821", "Eggs", "Dairy", null, "On Display", 30);
        Robolectric.buildActivity(NotificationsActivity.class).setup();
        // Starting the stream triggers a restock check on connect.
        RealtimeClient.start();
        // The first check on connect only notes what is due; it announces nothing.
        TestBackend.await(() -> prefs("restock_alerts").contains("announced:Stream Store"));
        assertTrue(notifications().isEmpty());

        addProduct("4822", "Ham", "Deli", day(-5), "On Display", 12);    // expired, not a restock
        addProduct("4821", "Eggs", "Dairy", null, "On Display", 2);      // down to the reorder point
        // Ham's expiry is not a restock case, so Eggs alone produces the single notification
        // checked next.
        awaitTicking(() -> !notifications().isEmpty());
        assertEquals(1, notifications().size());
        Notification posted = notifications().get(0);
        assertEquals("Restock needed", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The text carries the count left (2) and the reorder point, built into one sentence for a
        // single product.
        assertEquals("Eggs is running low: 2 pcs left (reorder at 5).",
                posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The tap opens two activities, the dashboard beneath the order list, so Back from the
        // orders lands on the dashboard.
        Intent[] tap = shadowOf(posted.contentIntent).getSavedIntents();
        assertEquals(2, tap.length);
        assertEquals(DashboardActivity.class.getName(), tap[0].getComponent().getClassName());
        assertEquals(OrderListActivity.class.getName(), tap[1].getComponent().getClassName());
    }

    @Test
    public void aPushedRestockIsNotAnnouncedAgainWhileSeveralNewOnesAreSummed() {
        grantNotifications();
        TestBackend.signInNewOwner("notif4@shop.test", "Push Store");
        addProduct("4831", "Rice", "Grains", null, "On Display", 30);
        addProduct("4832", "Oil", "Pantry", null, "On Display", 30);
        addProduct("4833", "Salt", "Pantry", null, "On Display", 30);
        // A first run while all three are at 30 records what is due without announcing anything.
        assertTrue(runJob());

        addProduct("4831", "Rice", "Grains", null, "On Display", 1);
        PantryGoMessagingService service = Robolectric.buildService(PantryGoMessagingService.class).create().get();
        // The keys field names the restock entries that the push covers. Recording them lets a
        // later check treat Rice as already announced.
        service.onMessageReceived(new RemoteMessage.Builder("push@shop.test")
                .addData("type", "restock").addData("text", "Rice is running low")
                .addData("keys", "restock:4831:30").build());
        ShadowLooper.idleMainLooper();
        // With permission granted, the push posts a notification whose text is the pushed text
        // itself.
        assertEquals(1, notifications().size());
        assertEquals("Rice is running low",
                notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Cleared so the next assertion sees only what the job posts.
        notificationManager().cancelAll();

        // The job's check knows Rice from the push; Oil and Salt are new.
        addProduct("4832", "Oil", "Pantry", null, "On Display", 2);
        addProduct("4833", "Salt", "Pantry", null, "On Display", 2);
        assertTrue(runJob());
        assertEquals(1, notifications().size());
        // With two new entries the text becomes a count and a comma list, instead of one
        // running-low line per product.
        assertEquals("2 products need restocking: Oil, Salt.",
                notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    // ── Daily expiry job ─────────────────────────────────────────────────────

    @Test
    public void theScheduledDailyJobPostsExpiredAndExpiringOnceADay() {
        // The app schedules the job at start-up, so it is already pending under id 4201 before
        // anyone signs in.
        JobInfo job = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class).getPendingJob(4201);
        assertNotNull("the app schedules the expiry job when it starts", job);
        assertEquals(ExpiryAlertJobService.class.getName(), job.getService().getClassName());
        assertTrue(job.isPeriodic());
        // The job runs every 30 minutes, yet only the first run of a day posts, as the end of this
        // test shows.
        assertEquals(TimeUnit.MINUTES.toMillis(30), job.getIntervalMillis());

        grantNotifications();
        TestBackend.signInNewOwner("notif5@shop.test", "Expiry Store");
        addProduct("4841", "Milk", "Dairy", day(-3), "On Display", 10);
        // Yogurt two days out falls inside the window, and Rice sixty days out is far beyond it.
        addProduct("4842", "Yogurt", "Dairy", day(2), "On Display", 10);
        addProduct("4843", "Cheese", "Dairy", day(4), "On Display", 10);   // past the 3-day window
        addProduct("4844", "Rice", "Grains", day(60), "On Display", 10);

        assertTrue(runJob());
        assertEquals(1, notifications().size());
        Notification posted = notifications().get(0);
        // The title counts Milk as expired and Yogurt as expiring soon. Cheese and Rice are left
        // out.
        assertEquals("1 expired, 1 expiring soon", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Expiring items carry their days left, so Yogurt at day(2) shows as "(2d)".
        assertEquals("Expired: Milk\nExpiring: Yogurt (2d)",
                posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // A tap goes through WelcomeActivity, which forwards the signed-in owner to the dashboard.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(WelcomeActivity.class.getName(), tap.getComponent().getClassName());
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, tap).setup().get();
        assertEquals(DashboardActivity.class.getName(),
                shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());

        // Later runs the same day post nothing.
        notificationManager().cancelAll();
        // The run still finishes without asking for a retry, but it posts nothing the second time
        // that day.
        assertTrue(runJob());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void theJobEndsAtOnceWithoutASessionOrWithoutPermission() {
        // onStartJob is called directly so its false return, meaning no background work was
        // started, can be checked.
        ExpiryAlertJobService service = Robolectric.buildService(ExpiryAlertJobService.class).create().get();
        assertFalse(service.onStartJob(jobParameters()));   // nobody signed in

        TestBackend.signInNewOwner("notif6@shop.test", "Quiet Store");
        addProduct("4851", "Milk", "Dairy", day(-3), "On Display", 10);
        assertFalse(service.onStartJob(jobParameters()));   // notifications not allowed
        // Queued main-thread work is let run, and still nothing is posted.
        ShadowLooper.idleMainLooper();
        assertTrue(notifications().isEmpty());
    }

    // ── Push ─────────────────────────────────────────────────────────────────

    @Test
    public void aNewTokenIsRegisteredForTheOwnerAndOnlyRestockPushesShow() {
        TestBackend.signInNewOwner("notif7@shop.test", "Token Store");
        PantryGoMessagingService service = Robolectric.buildService(PantryGoMessagingService.class).create().get();
        // The token is sent for the signed-in owner. await polls the stored tokens for that email
        // until it appears.
        service.onNewToken("device-token-1");
        TestBackend.await(() -> TestBackend.STUB.pushTokens("notif7@shop.test").contains("device-token-1"));

        // On (re)connect the app asks Firebase for the token: with no FirebaseApp here that is
        // skipped quietly, and the stream carries on.
        AtomicReference<Integer> unread = new AtomicReference<>();
        AdminChat.UnreadListener listener = unread::set;
        AdminChat.addUnreadListener(listener);
        RealtimeClient.start();
        TestBackend.await(() -> unread.get() != null);
        ShadowLooper.idleMainLooper();
        // Removed so the listener doesn't outlive this test.
        AdminChat.removeUnreadListener(listener);
        // Still exactly one token: the reconnect registered nothing more.
        assertEquals(List.of("device-token-1"), TestBackend.STUB.pushTokens("notif7@shop.test"));

        // An activity is kept in front so the toast has a screen. The push must not finish it.
        NotificationsActivity front = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        service.onMessageReceived(new RemoteMessage.Builder("push@shop.test")
                .addData("type", "chat").addData("text", "Hello").build());
        ShadowLooper.idleMainLooper();
        // A chat push shows nothing, not even a toast.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        // Notifications not allowed: the restock push shows as a toast on the screen in front.
        service.onMessageReceived(new RemoteMessage.Builder("push@shop.test")
                .addData("type", "restock").addData("text", "Bread is running low").build());
        ShadowLooper.idleMainLooper();
        // The toast puts "Restock needed: " before the pushed text.
        assertEquals("Restock needed: Bread is running low", ShadowToast.getTextOfLatestToast());
        assertTrue(notifications().isEmpty());
        assertFalse(front.isFinishing());
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private static String day(int fromToday) {
        // Gives an ISO date string (yyyy-MM-dd) offset from today, so day(-3) is three days ago.
        return LocalDate.now().plusDays(fromToday).toString();
    }

    private static void addProduct(String barcode, String name, String category, String expiry,
                                   String location, int quantity) {
        // Tests call this again with a barcode already used to change its stock, as with Eggs
        // going from 30 to 2. They rely on the new values taking effect.
        TestBackend.saveProduct(new ProductEntity(barcode, name, category, "pcs", "25.00", "20.00",
                quantity, expiry, location, quantity, null));
    }

    private static void requestRefill(String barcode, int quantity) {
        TestBackend.Outcome outcome = new TestBackend.Outcome();
        PantryGoApiClient.requestRefill(barcode, quantity, "A1", "S2", outcome);
        // check fails the test unless the outcome is "ok", so a refused request stops the test
        // here.
        TestBackend.check("ok", outcome.get());
    }

    private static ProductEntity product(String barcode) {
        // listProducts answers asynchronously. The match is kept in an AtomicReference and
        // awaited. A failure throws, and a barcode never listed leaves found null, so await keeps
        // waiting.
        AtomicReference<ProductEntity> found = new AtomicReference<>();
        PantryGoApiClient.listProducts(null, null, new PantryGoApiClient.ProductListCallback() {
            @Override public void onSuccess(List<ProductEntity> products) {
                for (ProductEntity p : products) {
                    // If the barcode appears more than once, the last match wins.
                    if (barcode.equals(p.barcode)) found.set(p);
                }
            }
            @Override public void onFailure(String message) { throw new AssertionError(message); }
        });
        TestBackend.await(() -> found.get() != null);
        return found.get();
    }

    private static int count(NotificationsActivity centre) {
        RecyclerView list = centre.findViewById(R.id.rvNotifications);
        // This counts adapter items rather than laid-out rows, so entries scrolled off screen
        // still count.
        return list.getAdapter().getItemCount();
    }

    /** The card whose title is, or whose description holds, the text. */
    private static View card(NotificationsActivity centre, String text) {
        // Cards are searched in row order and the first match is returned. The title must match
        // exactly, while the description only has to contain the text, for example "asked for 6
        // pcs".
        for (View card : TestBackend.rows(centre.findViewById(R.id.rvNotifications))) {
            String title = TestBackend.text(card, R.id.tvItemTitle);
            String description = TestBackend.text(card, R.id.tvItemDescription);
            if (title.equals(text) || description.contains(text)) return card;
        }
        throw new AssertionError("no card for " + text);
    }

    private static void clickPositive(String title) {
        // Always takes the latest dialog shown, so it must be called right after the action that
        // opened it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Like TestBackend.await, letting the main looper's clock run (the stream's reload is debounced). */
    private static void awaitTicking(BooleanSupplier condition) {
        TestBackend.await(() -> {
            // Each poll moves the main looper's clock on by 100 ms, so delayed work comes due
            // between checks.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
    }

    private static void checkRestock() {
        AtomicBoolean done = new AtomicBoolean();
        // The completion callback sets the flag, so the caller waits until this check has ended
        // before its next step.
        RestockAlerts.check(RuntimeEnvironment.getApplication(), () -> done.set(true));
        TestBackend.await(done::get);
    }

    private static void grantNotifications() {
        // Only POST_NOTIFICATIONS is granted. Tests that skip this see toasts or nothing instead
        // of notifications.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    private static android.content.SharedPreferences prefs(String name) {
        // Reads the app's private SharedPreferences file by name, such as restock_alerts.
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static NotificationManager notificationManager() {
        Application app = RuntimeEnvironment.getApplication();
        return app.getSystemService(NotificationManager.class);
    }

    private static List<Notification> notifications() {
        // Copied into a new ArrayList so each caller gets a list of its own.
        return new ArrayList<>(shadowOf(notificationManager()).getAllNotifications());
    }

    /** Runs the expiry job as the scheduler would; true when it finished without asking for a retry. */
    private static boolean runJob() {
        ExpiryAlertJobService service = Robolectric.buildService(ExpiryAlertJobService.class).create().get();
        // onStartJob must return true, meaning the work goes on in the background. The test then
        // waits for jobFinished.
        assertTrue(service.onStartJob(jobParameters()));
        TestBackend.await(() -> shadowOf(service).getIsJobFinished());
        // The reschedule flag is the one passed to jobFinished, so false here means the run
        // finished without asking for a retry.
        return !shadowOf(service).getIsRescheduleNeeded();
    }

    /** The parameters the system hands a started job (its constructor is hidden). */
    private static JobParameters jobParameters() {
        // The arguments follow the hidden constructor's parameter list in order: job id 4201 as
        // scheduled, empty extras bundles, and null or false for the rest. A list that doesn't
        // match the platform level under test makes callConstructor fail.
        return ReflectionHelpers.callConstructor(JobParameters.class,
                ClassParameter.from(IBinder.class, null),
                ClassParameter.from(String.class, null),
                ClassParameter.from(int.class, 4201),
                ClassParameter.from(PersistableBundle.class, new PersistableBundle()),
                ClassParameter.from(Bundle.class, new Bundle()),
                ClassParameter.from(ClipData.class, null),
                ClassParameter.from(int.class, 0),
                ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false),
                ClassParameter.from(Uri[].class, null),
                ClassParameter.from(String[].class, null),
                ClassParameter.from(Network.class, null));
    }
}
