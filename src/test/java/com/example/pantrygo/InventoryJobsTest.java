/*
 * Tests the dashboard, inventory monitoring, the inventory and category screens, product editing
 * and list import by building each screen with Robolectric, clicking its views and reading back
 * texts, backgrounds, dialogs, toasts and started Intents. Data is set up through TestBackend:
 * stockIn adds batches at set prices, STUB.setNow sets the server's clock, and day builds dates
 * relative to the device's date. Asynchronous loads are waited on with await, and helpers such as
 * click, find and answerPicker turn screen actions into Intents, view lists or picker answers.
 * tearDown restores the device time zone, signs out and clears the server clock after each test.
 */
package com.example.pantrygo;

import static com.example.pantrygo.TestBackend.STUB;
import static com.example.pantrygo.TestBackend.addStock;
import static com.example.pantrygo.TestBackend.await;
import static com.example.pantrygo.TestBackend.awaitToast;
import static com.example.pantrygo.TestBackend.findProduct;
import static com.example.pantrygo.TestBackend.firstEditText;
import static com.example.pantrygo.TestBackend.press;
import static com.example.pantrygo.TestBackend.rows;
import static com.example.pantrygo.TestBackend.signInNewOwner;
import static com.example.pantrygo.TestBackend.signInStaff;
import static com.example.pantrygo.TestBackend.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineDataSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Dashboard, inventory monitoring, inventory and category detail, product edit and list import,
 * each from its screen's Intent against the backend stand-in; products are stocked in through the
 * app's own stock-in call.
 */
@RunWith(RobolectricTestRunner.class)
public class InventoryJobsTest {

    /**
     * Captured once when the class loads, before any test changes the zone, so tearDown can put it
     * back.
     */
    private static final TimeZone DEVICE_ZONE = TimeZone.getDefault();
    /**
     * Taken once at class load in the device zone; day counts from it, so every date in a run
     * shares one base even if the clock passes midnight.
     */
    private static final LocalDate TODAY = LocalDate.now();

    @After
    public void tearDown() {
        TimeZone.setDefault(DEVICE_ZONE);
        TestBackend.signOut();
        // Null clears the time set by setNow, so a set time does not carry into the next test.
        STUB.setClock(null);
    }

    @Test
    public void dashboardShowsTheDaySalesInventoryCardsAndAlertsOnce() throws Exception {
        // The day after clocks went forward in a daylight-saving zone: yesterday lasted 23 hours
        // and must still count as a day gone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        // 9:30 on Monday 9 March 2026 places the sale in hour 9 of the chart and puts the stocked
        // expiries on both sides of today.
        STUB.setNow(LocalDateTime.of(2026, 3, 9, 9, 30));
        signInNewOwner("inv2dash@shop.test", "Aling Nena Store");
        // The dates and quantities feed the cards: sardines expired one day ago, chips expire in 2
        // days and juice in 20, crackers months away; juice has 3 units, and the chips drop from
        // 20 to 18 after the sale.
        stockIn("4800000000101", "Sardines", "Canned Goods", "2026-03-08", "Stockroom", 10);
        stockIn("4800000000102", "Potato Chips", "Snacks", "2026-03-11", "On Display", 20);
        stockIn("4800000000103", "Mango Juice", "Beverages", "2026-03-29", "On Display", 3);
        stockIn("4800000000104", "Rice Crackers", "Snacks", "2026-10-01", "On Display", 30);
        AtomicReference<SaleResult> sale = new AtomicReference<>();
        // One cart line of 2 × 25.0 paid with 50.0 in cash gives the 50.00 revenue and the single
        // transaction that the dashboard must show.
        PantryGoApiClient.checkout(Collections.singletonList(new CartItem("4800000000102", "Potato Chips", 25.0, 2)),
                "Cash", 50.0, new PantryGoApiClient.CheckoutCallback() {
                    @Override public void onSuccess(SaleResult result) { sale.set(result); }
                    @Override public void onFailure(String message) { }
                });
        await(() -> sale.get() != null);

        // The popup shows once per app process; this test is a fresh start of the app.
        Field shown = DashboardActivity.class.getDeclaredField("inventoryAlertShownThisSession");
        shown.setAccessible(true);
        // The field is static, so null is passed as the target; setting it false undoes any popup
        // already shown by an earlier test in this process.
        shown.setBoolean(null, false);
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).setup();
        DashboardActivity dash = controller.get();
        // The conditions cover every asynchronous load (product count, today's sales, the bell
        // badge and the date), so the assertions below don't read half-loaded cards.
        await(() -> "4".equals(text(dash, R.id.tvTotalProductsCount))
                && text(dash, R.id.tvDashboardTodayTxnCount).startsWith("1 ")
                && dash.findViewById(R.id.tvBellBadge).getVisibility() == View.VISIBLE
                && text(dash, R.id.tvDate).startsWith("Monday"));

        assertEquals("Aling Nena Store", text(dash, R.id.tvStoreName));
        assertEquals("Monday, March 09, 2026", text(dash, R.id.tvDate));
        assertEquals("\u20B150.00", text(dash, R.id.tvDashboardTodayRevenue));
        assertEquals("1 transactions", text(dash, R.id.tvDashboardTodayTxnCount));
        LineChart chart = dash.findViewById(R.id.lineChart);
        LineDataSet hours = (LineDataSet) chart.getData().getDataSetByIndex(0);
        // Entry index 9 is the 9 AM hour and holds the whole 50.00.
        assertEquals(50f, hours.getEntryForIndex(9).getY(), 0.001f);
        // tapChartUntil gives the chart a size first, since taps need a laid-out chart to select a
        // point.
        tapChartUntil(chart, () -> text(dash, R.id.tvChartSelection).startsWith("9 AM"));
        assertEquals("9 AM: \u20B150.00 \u00b7 1 transaction", text(dash, R.id.tvChartSelection));

        // Sardines expired yesterday; chips (2 days) and juice (20 days) expire soon; juice is low.
        assertEquals("2", text(dash, R.id.tvExpiringSoonCount));
        assertEquals("1", text(dash, R.id.tvExpiredCount));
        assertEquals("1", text(dash, R.id.tvLowStocksCount));
        // The bell badge 4 is the sum of 2 expiring soon, 1 expired and 1 low stock.
        assertEquals("4", text(dash, R.id.tvBellBadge));
        assertTrue(text(dash, R.id.tvSeasonalTitle).startsWith("SEASONAL ALERT"));

        // Each alert card opens monitoring on its own tab, while the total-products card opens the
        // inventory screen instead.
        assertMonitoringTab(click(dash, dash.findViewById(R.id.cardExpired)), "expired");
        assertMonitoringTab(click(dash, dash.findViewById(R.id.cardExpiringSoon)), "expiring");
        assertMonitoringTab(click(dash, dash.findViewById(R.id.cardLowStocks)), "low_stock");
        assertStarts(InventoryActivity.class, click(dash, dash.findViewById(R.id.cardTotalProducts)));
        assertStarts(NotificationsActivity.class, click(dash, dash.findViewById(R.id.ivBell)));
        assertEquals(View.VISIBLE, dash.findViewById(R.id.bottomNavigationView).getVisibility());
        // The assistant bubble has no id here, so it is found by its content description.
        Intent assistant = click(dash, find(dash.getWindow().getDecorView(), "Open the PantryGo Assistant").get(0));
        assertStarts(AssistantActivity.class, assistant);
        assertEquals("Dashboard", assistant.getStringExtra("page"));

        // The popup: expired, expiring within the 3-day alert window, low stock.
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        assertEquals("1", text(popup, R.id.tvExpiredStatCount));
        // Only the chips fall inside the 3-day window; the juice's 20 days count on the dashboard
        // card but not in the popup.
        assertEquals("1", text(popup, R.id.tvExpiringStatCount));
        assertEquals("1", text(popup, R.id.tvLowStockStatCount));
        View chips = rows(popup.findViewById(R.id.rvExpiringItems)).get(0);
        assertEquals("Potato Chips", text(chips, R.id.tvRowName));
        Intent row = click(dash, chips);
        // Clicking a popup row both dismisses the popup and opens monitoring.
        assertFalse(popup.isShowing());
        assertMonitoringTab(row, "expiring");
        // The highlight key joins barcode and expiry date with "|", naming one batch.
        assertEquals("4800000000102|2026-03-11", row.getStringExtra("highlight_key"));
        // The Go to Monitoring button opens the screen with no tab extra, hence the expected null.
        assertMonitoringTab(click(dash, popup.findViewById(R.id.btnGoToMonitoring)), null);

        // Coming back reloads the cards but shows no second popup.
        ((TextView) dash.findViewById(R.id.tvTotalProductsCount)).setText("");
        // The count was blanked just before, so the wait below can tell that the resume really
        // reloaded it.
        controller.pause().resume();
        await(() -> "4".equals(text(dash, R.id.tvTotalProductsCount)));
        // The latest dialog is still the same object, so resuming showed no second popup.
        assertSame(popup, ShadowDialog.getLatestDialog());
    }

    @Test
    public void stockroomDashboardHasNoSeasonalBanner() {
        signInNewOwner("inv2roles@shop.test", "Staff Store");
        signInStaff("Stockroom", "inv2stock");
        // The session now belongs to the staff account, so the role reads Stockroom.
        assertEquals("Stockroom", PantryGoApiClient.getRole());
        DashboardActivity dash = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        assertEquals(View.GONE, dash.findViewById(R.id.bannerSeasonal).getVisibility());
    }

    @Test
    public void monitoringTabsHighlightAndRowActionsByRole() {
        // With today at 9 March 2026, the milk's 12 March is 3 days left, the cheese's 3 April is
        // 25 days, and the corned beef batches of 1 and 5 March are 8 and 4 days ago.
        STUB.setNow(LocalDateTime.of(2026, 3, 9, 9, 0));
        signInNewOwner("inv2mon@shop.test", "Monitor Store");
        stockIn("4800000000201", "Corned Beef", "Canned Goods", "2026-03-01", "Stockroom", 4);
        stockIn("4800000000201", "Corned Beef", "Canned Goods", "2026-03-05", "On Display", 6);
        stockIn("4800000000202", "Fresh Milk", "Dairy", "2026-03-12", "On Display", 2);
        stockIn("4800000000203", "Cheese", "Dairy", "2026-04-03", "On Display", 20);

        // The highlight key names the cheese batch, so its row gets the highlight background while
        // the milk row stays white.
        InventoryMonitoringActivity monitor = monitoring("expiring", "4800000000203|2026-04-03");
        RecyclerView list = monitor.findViewById(R.id.rvMonitoring);
        // Two expiring rows, milk and cheese; both corned beef batches are already expired and
        // belong to another tab.
        await(() -> list.getAdapter().getItemCount() == 2);
        List<View> expiring = rows(list);
        assertEquals("Fresh Milk", text(expiring.get(0), R.id.tvRowName));
        // Milk, with fewer days left than the cheese, comes first.
        assertEquals("3d left", text(expiring.get(0), R.id.tvRowBadge));
        assertEquals(R.drawable.bg_white_card, shadowOf(expiring.get(0).getBackground()).getCreatedFromResId());
        assertEquals("25d left", text(expiring.get(1), R.id.tvRowBadge));
        assertEquals(R.drawable.bg_card_highlight, shadowOf(expiring.get(1).getBackground()).getCreatedFromResId());
        // For the owner, clicking a row opens the product editor for that product.
        Intent edit = click(monitor, expiring.get(0));
        assertStarts(EditProductActivity.class, edit);
        assertEquals("Fresh Milk", edit.getStringExtra("extra_name"));

        monitor.findViewById(R.id.tabLowStocks).performClick();
        // Milk's 2 units put it first on the Low stock tab.
        assertEquals("2 left", text(rows(list).get(0), R.id.tvRowBadge));

        // The owner disposes the older expired batch, then removes the other one.
        monitor.findViewById(R.id.tabExpired).performClick();
        // The older expired batch, 8 days ago, is listed first.
        assertEquals("8d ago", text(rows(list).get(0), R.id.tvRowBadge));
        rows(list).get(0).performClick();
        // The batch dialog shows two Dispose buttons, one per expired batch; the first is the
        // older one, as the remaining "4d ago" row confirms.
        clickInLatestDialog("Dispose", 2);
        // Disposing asks for confirmation in a follow-up dialog.
        press((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        await(() -> list.getAdapter().getItemCount() == 1
                && "4d ago".equals(text(rows(list).get(0), R.id.tvRowBadge)));
        assertEquals("Batch disposed", ShadowToast.getTextOfLatestToast());
        rows(list).get(0).performClick();
        clickInLatestDialog("Remove", 1);
        press((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        await(() -> monitor.findViewById(R.id.tvEmptyState).getVisibility() == View.VISIBLE);
        List<ProductEntity> left = batches("4800000000201");  // the disposed batch stays on record
        // Joined into one string so a wrong count or batch shows in a single assertion message:
        // only the disposed 1 March batch remains, at quantity 0.
        assertEquals("2026-03-01 0", left.size() == 1 ? left.get(0).expiryDate + " " + left.get(0).quantity : "");

        // A clerk on Low stock asks for a refill instead of editing, and has no stock screens.
        signInStaff("Clerk", "inv2monclerk");
        assertEquals("Clerk", PantryGoApiClient.getRole());
        // Each stock screen finishes right after setup for a clerk, with the toast checked next.
        assertTrue(Robolectric.buildActivity(InventoryActivity.class).setup().get().isFinishing());
        assertEquals("Inventory isn't available for your account", ShadowToast.getTextOfLatestToast());
        assertTrue(Robolectric.buildActivity(ImportProductsActivity.class).setup().get().isFinishing());
        InventoryMonitoringActivity clerkView = monitoring("low_stock", null);
        RecyclerView clerkList = clerkView.findViewById(R.id.rvMonitoring);
        // The clerk sees two low-stock rows; the test picks Fresh Milk by name, not by position.
        await(() -> clerkList.getAdapter().getItemCount() == 2);
        // For a clerk, a row opens a refill dialog rather than the editor.
        rowNamed(clerkList, "Fresh Milk").performClick();
        AlertDialog refill = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Request Refill: Fresh Milk", shadowOf(refill).getTitle().toString());
        EditText quantity = firstEditText(refill);
        // With an empty quantity, pressing the positive button sets an error on the field and the
        // dialog stays open for a second try.
        press(refill, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Enter a quantity above 0", quantity.getError().toString());
        quantity.setText("4");
        press(refill, AlertDialog.BUTTON_POSITIVE);
        awaitToast("Refill request sent");
        assertFalse(refill.isShowing());
        // The refill request starts no other screen.
        assertEquals(null, shadowOf(clerkView).getNextStartedActivity());
    }

    @Test
    public void inventoryTogglesLocationsOpensCategoriesSearchesAndMovesToDisplay() throws Exception {
        signInNewOwner("inv2inv@shop.test", "Inventory Store");
        JSONArray categories = new JSONArray();
        // The list sent holds the built-in categories, each marked builtIn, as well as the new
        // custom one with its color.
        for (String name : CategoryMapper.CATEGORIES) {
            categories.put(new JSONObject().put("name", name).put("builtIn", true));
        }
        categories.put(new JSONObject().put("name", "Rice & Grains").put("color", "#8D6E63"));
        TestBackend.Outcome saved = new TestBackend.Outcome();
        PantryGoApiClient.saveCustomization(new JSONObject().put("categories", categories), saved);
        assertEquals("ok", saved.get());
        // refresh(true) reloads the store's customization; the wait makes sure the new category is
        // known before products are stocked into it.
        StoreCustomization.refresh(true);
        await(() -> StoreCustomization.sells("Rice & Grains"));
        // Corned beef goes to the Stockroom in two batches, 10 and 60 days out; cola goes on
        // display 200 days out, and the rice goes on display already 2 days past expiry.
        stockIn("4800000000301", "Corned Beef", "Canned Goods", day(10), "Stockroom", 6);
        stockIn("4800000000301", "Corned Beef", "Canned Goods", day(60), "Stockroom", 4);
        stockIn("4800000000302", "Cola", "Beverages", day(200), "On Display", 12);
        stockIn("4800000000303", "Jasmine Rice", "Rice & Grains", day(-2), "On Display", 5);

        InventoryActivity inv = Robolectric.buildActivity(InventoryActivity.class).setup().get();
        // The custom category's card has no fixed id, so it is reached as the grandparent of the
        // view that shows its name.
        View riceCard = (View) find(inv.findViewById(R.id.categoriesContainer), "Rice & Grains").get(0)
                .getParent().getParent();
        // The screen opens on On Display: one beverage, one rice item, no canned goods.
        await(() -> "1 Item".equals(text(inv, R.id.tvCountBeverages)) && find(riceCard, "1 Item").size() == 1);
        assertEquals("0 Items", text(inv, R.id.tvCountCanned));
        inv.findViewById(R.id.btnStockroom).performClick();
        // One product with two batches still counts as 1 Item.
        await(() -> "1 Item".equals(text(inv, R.id.tvCountCanned)));
        assertEquals("0 Items", text(inv, R.id.tvCountBeverages));
        Intent detail = click(inv, inv.findViewById(R.id.cardCategoryCanned));
        assertEquals("Canned Goods", detail.getStringExtra("extra_category_name"));
        // The count and location passed on are those of the location shown when the card was
        // clicked.
        assertEquals(1, detail.getIntExtra("extra_item_count", -1));
        assertEquals("Stockroom", detail.getStringExtra("extra_location"));
        assertEquals("Rice & Grains", click(inv, riceCard).getStringExtra("extra_category_name"));

        // Search in the Stockroom: two batches behind one row, and the row can go on display.
        RecyclerView results = inv.findViewById(R.id.rvSearchResults);
        ((EditText) inv.findViewById(R.id.etSearch)).setText("corned");
        // Typing in the search box swaps the category cards for a result list.
        await(() -> results.getAdapter().getItemCount() == 1);
        assertEquals(View.GONE, inv.findViewById(R.id.categoriesScroll).getVisibility());
        View corned = rows(results).get(0);
        // The single row sums both batches, 6 + 4 = 10, in the unit stockIn gives every product.
        assertEquals("Qty: 10 Piece", text(corned, R.id.tvQuantity));
        assertEquals("2 batches \u00b7 tap to view", text(corned, R.id.tvBatchBadge));
        corned.findViewById(R.id.tvBatchBadge).performClick();
        Dialog batchList = ShadowDialog.getLatestDialog();
        View batchRows = batchList.getWindow().getDecorView();
        // The batch dates load after the dialog opens, so the test waits for one of them before
        // checking the other.
        await(() -> find(batchRows, "Expires " + day(60)).size() == 1);
        assertEquals(1, find(batchRows, "Expires " + day(10)).size());
        batchList.dismiss();

        View move = corned.findViewById(R.id.btnMoveToDisplay);
        assertEquals(View.VISIBLE, move.getVisibility());
        move.performClick();
        Dialog stepper = ShadowDialog.getLatestDialog();
        // The stepper starts at the row's full 10; one minus makes 9.
        assertEquals("10", text(stepper, R.id.tvMoveQty));
        stepper.findViewById(R.id.btnMoveQtyMinus).performClick();
        stepper.findViewById(R.id.btnMoveConfirm).performClick();
        // Moving 9 leaves 10 − 9 = 1 in the Stockroom row.
        await(() -> "9 of Corned Beef moved to On Display".equals(ShadowToast.getTextOfLatestToast())
                && "Qty: 1 Piece".equals(text(rows(results).get(0), R.id.tvQuantity)));

        // The expiry filter over On Display, with no text: only the expired rice, then only cola.
        ((EditText) inv.findViewById(R.id.etSearch)).setText("");
        inv.findViewById(R.id.btnOnDisplay).performClick();
        Spinner filter = inv.findViewById(R.id.spinnerExpiryFilter);
        // Index 1 leaves only the expired rice, index 3 only the cola 200 days out, and index 2
        // only the corned beef now on display after the move.
        filter.setSelection(1);
        await(() -> names(results).toString().equals("[Jasmine Rice]"));
        // Rows already on display offer no move button.
        assertEquals(View.GONE, rows(results).get(0).findViewById(R.id.btnMoveToDisplay).getVisibility());
        filter.setSelection(3);
        await(() -> names(results).toString().equals("[Cola]"));
        filter.setSelection(2);
        await(() -> names(results).toString().equals("[Corned Beef]"));
    }

    @Test
    public void categoryDetailHighlightsItsRowsAndWarnsBeforeMovingANewerBatch() {
        signInNewOwner("inv2cat@shop.test", "Category Store");
        stockIn("4800000000401", "Corned Beef", "Canned Goods", day(10), "Stockroom", 5);
        // Two batches of one product under different barcodes, both in the Stockroom; the
        // highlight extra names the second, which expires later.
        stockIn("MANUAL1700000000001", "Corned Beef", "Canned Goods", day(40), "Stockroom", 7);
        stockIn("4800000000402", "Tuna", "Canned Goods", day(90), "On Display", 8);

        Intent open = new Intent(RuntimeEnvironment.getApplication(), CategoryDetailActivity.class)
                .putExtra("extra_category_name", "Canned Goods").putExtra("extra_location", "Stockroom")
                .putExtra("extra_highlight_barcode", "MANUAL1700000000001");
        CategoryDetailActivity detail = Robolectric.buildActivity(CategoryDetailActivity.class, open).setup().get();
        RecyclerView list = detail.findViewById(R.id.rvProducts);
        // Only the Stockroom's two corned beef rows; the tuna on display is left out.
        await(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("Canned Goods", text(detail, R.id.tvCategoryTitle));
        assertEquals("2 Items   |   Stockroom", text(detail, R.id.tvCategorySubtitle));
        View newer = null;
        for (View row : rows(list)) {
            boolean manual = text(row, R.id.tvExpiry).equals("Expires " + day(40));
            // Only the highlighted barcode's row, recognised by its day-40 expiry, gets the
            // highlight background.
            assertEquals(manual ? R.drawable.bg_card_highlight : R.drawable.bg_white_card,
                    shadowOf(row.getBackground()).getCreatedFromResId());
            if (manual) newer = row;
        }
        assertStarts(EditProductActivity.class, click(detail, newer));

        // Moving the later batch while an earlier one is still in the Stockroom raises a warning
        // first; confirming it leads on to the stepper.
        newer.findViewById(R.id.btnMoveToDisplay).performClick();
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("An older batch is still in Stockroom", shadowOf(warning).getTitle().toString());
        press(warning, AlertDialog.BUTTON_POSITIVE);
        Dialog stepper = ShadowDialog.getLatestDialog();
        // The stepper starts at the batch's full 7.
        assertEquals("7", text(stepper, R.id.tvMoveQty));
        stepper.findViewById(R.id.btnMoveConfirm).performClick();
        // Moving all 7 empties that Stockroom row, so one row is left.
        await(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("7 of Corned Beef moved to On Display", ShadowToast.getTextOfLatestToast());

        // The older batch goes straight to the stepper.
        rows(list).get(0).findViewById(R.id.btnMoveToDisplay).performClick();
        assertEquals("5", text(ShadowDialog.getLatestDialog(), R.id.tvMoveQty));
    }

    @Test
    public void editProductPrefillsKeepsPricesInStepAndSavesThroughTheStockInDialog() {
        signInNewOwner("inv2edit@shop.test", "Edit Store");
        stockIn("4800000000501", "Evaporated Milk", "Dairy", day(100), "Stockroom", 12);
        // Reads back the stocked product, so the editor opens from the same record the server
        // holds.
        ProductEntity product = findProduct("4800000000501");

        EditProductActivity edit = Robolectric.buildActivity(EditProductActivity.class,
                EditProductActivity.intentFor(RuntimeEnvironment.getApplication(), product)).setup().get();
        assertEquals("Evaporated Milk", text(edit, R.id.etProductName));
        assertEquals(day(100), text(edit, R.id.etExpiryDate));
        assertEquals("Dairy", ((Spinner) edit.findViewById(R.id.spinnerCategory)).getSelectedItem());
        // stockIn sets cost 20.00 and price 25.00, so the markup is (25 − 20) / 20 = 25%.
        assertEquals("25", text(edit, R.id.etMarkup));

        EditText cost = edit.findViewById(R.id.etCostPrice);
        EditText markup = edit.findViewById(R.id.etMarkup);
        EditText price = edit.findViewById(R.id.etSellingPrice);
        // Cost 40 at 25% gives 40 × 1.25 = 50.00; markup 50 then gives 40 × 1.5 = 60.00; a price
        // of 50 turns the markup back to (50 − 40) / 40 = 25.
        type(cost, "40");
        assertEquals("50.00", price.getText().toString());
        type(markup, "50");
        assertEquals("60.00", price.getText().toString());
        type(price, "50");
        assertEquals("25", markup.getText().toString());

        edit.findViewById(R.id.ivPickExpiry).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker opens on the date already in the field.
        assertEquals(LocalDate.parse(day(100)).getDayOfMonth(), picker.getDatePicker().getDayOfMonth());
        // Months are zero-based here, so 0 is January.
        picker.updateDate(2029, 0, 31);
        press(picker, DatePickerDialog.BUTTON_POSITIVE);
        assertEquals("2029-01-31", text(edit, R.id.etExpiryDate));

        EditText name = edit.findViewById(R.id.etProductName);
        name.setText("");
        edit.findViewById(R.id.btnUpdate).performClick();
        // An empty name stops the update at a toast, before any dialog opens.
        assertEquals("Product name is required", ShadowToast.getTextOfLatestToast());
        name.setText("Evaporated Milk 370ml");
        edit.findViewById(R.id.btnUpdate).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The stock-in dialog starts from the current 12 units.
        assertEquals("12", text(confirm, R.id.etQuantity));
        // The batch-number preview loads asynchronously; the stockIn batch already took
        // DAIR-00001, as the check at the end shows.
        await(() -> "DAIR-00002".equals(text(confirm, R.id.tvBatchNumber)));
        ((EditText) confirm.findViewById(R.id.etQuantity)).setText("20");
        // Sending 20 units to the Stockroom saves and then finishes the editor.
        confirm.findViewById(R.id.btnToStockroom).performClick();
        await(edit::isFinishing);

        ProductEntity saved = findProduct("4800000000501");
        assertEquals("Evaporated Milk 370ml", saved.name);
        assertEquals("40.00", saved.costPrice);
        assertEquals("50.00", saved.sellingPrice);
        // The product's quantity is the 20 total across its batches.
        assertEquals(20, saved.quantity);
        // The 8 added units went into the previewed batch; the 12 older ones keep their date.
        StringBuilder lots = new StringBuilder();
        for (ProductEntity lot : batches("4800000000501")) {
            lots.append(lot.batchNumber).append(' ').append(lot.quantity).append(' ').append(lot.expiryDate).append(';');
        }
        // 20 − 12 = 8 units went into the new batch with the picked date.
        assertEquals("DAIR-00001 12 " + day(100) + ";DAIR-00002 8 2029-01-31;", lots.toString());
    }

    @Test
    public void importSavesTheTemplateAndAddsACsvThenAnXlsxListInBatches() throws Exception {
        signInNewOwner("inv2import@shop.test", "Import Store");
        // An existing product with 3 units, so a later file row restocks it.
        stockIn("4800000000600", "Sample Sardines", "Canned Goods", day(365), "Stockroom", 3);
        ImportProductsActivity screen = Robolectric.buildActivity(ImportProductsActivity.class).setup().get();
        File dir = RuntimeEnvironment.getApplication().getCacheDir();

        screen.findViewById(R.id.btnSaveTemplate).performClick();
        File template = new File(dir, "template.csv");
        // Saving the template asks for a document to create; answerPicker points it at a file in
        // the cache directory.
        answerPicker(screen, Intent.ACTION_CREATE_DOCUMENT, template);
        // The header must end in CRLF, the CSV line ending.
        assertTrue(new String(Files.readAllBytes(template.toPath()), StandardCharsets.UTF_8)
                .startsWith("Barcode,Product Name,Category,Unit,Cost Price,Selling Price,Expiry Date,Quantity\r\n"));

        // 55 new lines (two requests), one restock of an existing batch, one row to fix.
        StringBuilder csv = new StringBuilder("Barcode,Product Name,Category,Cost Price,Selling Price,Expiry Date,Quantity\n");
        // This file has no Unit column and leaves every Selling Price empty; its header counts as
        // row 1.
        for (int i = 1; i <= 55; i++) {
            // Barcodes run from 4800000000601 to 4800000000655, one per item, 2 units each.
            csv.append(4800000000600L + i).append(",Item ").append(i).append(",Snacks,10.00,,")
                    .append(day(365)).append(",2\n");
        }
        // This barcode matches the product stocked above, so the row restocks it.
        csv.append("4800000000600,Sample Sardines,Canned Goods,20.00,25.00,").append(day(365)).append(",6\n");
        // The empty name makes this the row reported as a problem.
        csv.append("4800000000700,,Snacks,10.00,12.00,").append(day(365)).append(",1\n");
        File list = new File(dir, "list.csv");
        Files.write(list.toPath(), csv.toString().getBytes(StandardCharsets.UTF_8));
        screen.findViewById(R.id.btnChooseFile).performClick();
        answerPicker(screen, Intent.ACTION_OPEN_DOCUMENT, list);
        await(() -> text(screen, R.id.tvImportSummary).contains("ready"));
        // 55 new rows plus the restock make 56 ready; the empty-name row is counted apart.
        assertEquals("56 products ready to add, 1 row to fix", text(screen, R.id.tvImportSummary));
        // Items take rows 2 to 56 and the sardines row 57, so the empty-name row is row 58.
        assertTrue(text(screen, R.id.tvImportProblems).endsWith("Row 58: Product Name is required"));
        // The empty selling price is computed from the 20% markup: 10.00 × 1.2 = 12.00.
        assertTrue(text(screen, R.id.tvImportPreview).startsWith("2 x Item 1, sells at \u20B112.00\n"));
        assertTrue(text(screen, R.id.tvImportPreview).endsWith("55 selling prices computed from your 20% markup."));
        TextView importButton = screen.findViewById(R.id.btnImport);
        assertEquals("Add 56 products to Stockroom", importButton.getText().toString());
        importButton.performClick();
        await(() -> "Done".equals(importButton.getText().toString()));
        assertEquals("55 new batches added to Stockroom, 1 batch restocked", text(screen, R.id.tvImportSummary));
        // The restock adds 6 to the 3 already stocked.
        assertEquals(9, findProduct("4800000000600").quantity);

        File xlsx = new File(dir, "list.xlsx");
        // A one-row sheet that carries its own selling price.
        writeXlsx(xlsx, new String[][] {
                {"Barcode", "Product Name", "Category", "Cost Price", "Selling Price", "Expiry Date", "Quantity"},
                {"4800000000800", "Peanut Butter", "Condiments", "80", "99.50", day(300), "4"}});
        // A CSV without a Selling Price column, chosen first and then replaced by the xlsx.
        File oil = new File(dir, "oil.csv");
        Files.write(oil.toPath(), ("Barcode,Product Name,Category,Cost Price,Expiry Date,Quantity\n"
                + "4800000000900,Cooking Oil,Condiments,50," + day(300) + ",2\n").getBytes(StandardCharsets.UTF_8));
        screen.findViewById(R.id.btnChooseFile).performClick();
        answerPicker(screen, Intent.ACTION_OPEN_DOCUMENT, oil);
        await(() -> "Add 1 product to Stockroom".equals(importButton.getText().toString()));
        // Another file is chosen: the list shown before can't be sent while the new one is read.
        screen.findViewById(R.id.btnChooseFile).performClick();
        answerPicker(screen, Intent.ACTION_OPEN_DOCUMENT, xlsx);
        // Clicked right after choosing, while the xlsx may still be being read.
        importButton.performClick();
        await(() -> "Add 1 product to Stockroom".equals(importButton.getText().toString()));
        assertEquals("4 x Peanut Butter, sells at \u20B199.50", text(screen, R.id.tvImportPreview));
        importButton.performClick();
        await(() -> "Done".equals(importButton.getText().toString()));
        assertEquals("1 new batch added to Stockroom", text(screen, R.id.tvImportSummary));
        // The file's own price is kept rather than computed from the markup.
        assertEquals("99.50", findProduct("4800000000800").sellingPrice);
    }

    /** Stocks a product in the way the stock-in dialog's callers do. */
    private static void stockIn(String barcode, String name, String category, String expiry,
                                String location, int quantity) {
        // Every product stocked here gets unit Piece, selling price 25.00 and cost 20.00, which
        // the edit test's markup of 25 depends on.
        addStock(new ProductEntity(barcode, name, category, "Piece", "25.00", "20.00",
                0, expiry, location, quantity, null));
    }

    /**
     * Lists every batch of a barcode and waits for the answer; a failure fails the test from the
     * callback.
     */
    private static List<ProductEntity> batches(String barcode) {
        AtomicReference<List<ProductEntity>> found = new AtomicReference<>();
        PantryGoApiClient.listBatches(barcode, new PantryGoApiClient.BatchListCallback() {
            @Override public void onSuccess(List<ProductEntity> list) { found.set(list); }
            @Override public void onFailure(String message) { throw new AssertionError(message); }
        });
        await(() -> found.get() != null);
        return found.get();
    }

    /**
     * highlightKey may be null, in which case the extra is put as null.
     */
    private static InventoryMonitoringActivity monitoring(String tab, String highlightKey) {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), InventoryMonitoringActivity.class)
                .putExtra("tab", tab).putExtra("highlight_key", highlightKey);
        return Robolectric.buildActivity(InventoryMonitoringActivity.class, open).setup().get();
    }

    /** An ISO date this many days from the device's today (the Inventory screens count from it). */
    private static String day(int offset) {
        return TODAY.plusDays(offset).toString();
    }

    /** Answers the system document picker or creator with a file, as the device would. */
    private static void answerPicker(Activity activity, String action, File file) {
        // The screen must already have asked for a document; its request is taken and its action
        // checked.
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(action, asked.getAction());
        // This file URI is what the picker hands back as the chosen document.
        Uri uri = Uri.fromFile(file);
        // The document provider behind the picker serves the file.
        ShadowContentResolver provider = shadowOf(activity.getContentResolver());
        // Each supplier opens a new stream per request, so the screen can write or read the file
        // more than once; both are registered before the result is delivered, so they are in place
        // when the screen opens the URI.
        provider.registerOutputStreamSupplier(uri, () -> {
            try {
                return new FileOutputStream(file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        provider.registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        // Delivers the URI as the result's data, the way a picker returns its choice.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private static void writeXlsx(File file, String[][] cells) throws Exception {
        // A minimal workbook: only the first sheet, with every cell an inline string, so no
        // shared-strings part is needed.
        StringBuilder sheet = new StringBuilder("<worksheet><sheetData>");
        for (String[] row : cells) {
            sheet.append("<row>");
            for (String cell : row) {
                // Values are inserted as given, so they must hold no XML special characters.
                sheet.append("<c t=\"inlineStr\"><is><t>").append(cell).append("</t></is></c>");
            }
            sheet.append("</row>");
        }
        sheet.append("</sheetData></worksheet>");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("xl/worksheets/sheet1.xml"));
            zip.write(sheet.toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
    }

    /** Focus then text, as typing does; the price trio follows the focused field. */
    private static void type(EditText field, String text) {
        // requestFocus must succeed, or the price fields would follow a different focused field.
        assertTrue(field.requestFocus());
        field.setText(text);
    }

    private static View rowNamed(RecyclerView list, String name) {
        for (View row : rows(list)) {
            if (name.equals(text(row, R.id.tvRowName))) return row;
        }
        // Fails the test with the name of the missing row.
        throw new AssertionError("no row " + name);
    }

    /** Clicks the view and returns the screen it started. */
    private static Intent click(Activity activity, View view) {
        // performClick returns true only when a click listener handled it.
        assertTrue(view.performClick());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        return started;
    }

    private static void assertStarts(Class<? extends Activity> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    private static void assertMonitoringTab(Intent intent, String tab) {  // tab null: none
        assertStarts(InventoryMonitoringActivity.class, intent);
        assertEquals(tab, intent.getStringExtra("tab"));
    }

    /** Taps the chart across its width until the condition holds (the stand-in picks the nearest point). */
    private static void tapChartUntil(LineChart chart, java.util.function.BooleanSupplier done) {
        // Gives the chart a fixed 960×480 size and layout, so the taps below land on a laid-out
        // chart.
        chart.measure(View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, 960, 480);
        // Steps 8 pixels at a time along the middle row, at most 120 taps, stopping as soon as the
        // condition holds.
        for (int x = 0; x < 960 && !done.getAsBoolean(); x += 8) {
            long now = SystemClock.uptimeMillis();
            // A down and an up at the same point and time make one tap.
            chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 240, 0));
            chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 240, 0));
        }
        // Fails if no tap across the whole width met the condition.
        assertTrue(done.getAsBoolean());
    }

    private static List<String> names(RecyclerView list) {
        List<String> out = new ArrayList<>();
        // Search rows show their names in tvProductName, not in tvRowName as the monitoring rows
        // do.
        for (View row : rows(list)) out.add(text(row, R.id.tvProductName));
        return out;
    }

    /** Waits for a dialog's list to show {@code count} buttons with this label and clicks the first. */
    private static void clickInLatestDialog(String label, int count) {
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Waits for exactly count matches, so a list that is still loading is not clicked early.
        await(() -> find(root, label).size() == count);
        find(root, label).get(0).performClick();
    }

    /** Views whose text or description contains the words. */
    private static List<View> find(View root, String words) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches substrings ignoring case, in text or in content description.
        root.findViewsWithText(found, words, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found;
    }
}
