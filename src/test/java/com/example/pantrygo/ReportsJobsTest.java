/*
 * Drives the sales report, smart insights and seasonal prediction screens under Robolectric,
 * asserting the exact figures, rows and chart data each one shows. Each test signs in a new owner,
 * stocks products and records cash sales at chosen store times, then sets the clock to TODAY and
 * opens a screen, awaiting its asynchronous replies before reading views. All helpers share the
 * backend's one clock: sell moves it to each sale's time and leaves it there, so every test sets
 * it again before opening a screen. Screens are read back as flattened row texts, chart entry
 * values and axis labels, and chart taps are simulated by mapping an entry index to a pixel.
 */
package com.example.pantrygo;

import static com.example.pantrygo.TestBackend.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Sales reports, smart insights and seasonal predictions, from sales made through the app's own
 * checkout (dated in the past through the stand-in's clock) to the figures and charts each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportsJobsTest {

    /** A Wednesday; every test's "now". */
    private static final LocalDate TODAY = LocalDate.of(2026, 3, 11);

    /**
     * Each array's five fields go to ProductEntity in stock() in this order; item() reads fields 0
     * and 1 and parses field 4 as the unit price, so field 4 must stay a parseable number.
     */
    private static final String[] RICE = {"4800000000011", "Rice 1kg", "Grains", "kg", "50.00"};
    private static final String[] MILK = {"4800000000028", "Fresh Milk", "Dairy", "pcs", "80.00"};
    private static final String[] BREAD = {"4800000000035", "Pandesal", "Bakery", "pcs", "20.00"};
    private static final String[] SARDINES = {"4800000000042", "Sardines", "Canned Goods", "pcs", "25.00"};
    /**
     * The null third field is the category; the insights screen shows it as "Uncategorized".
     */
    private static final String[] SOAP = {"4800000000059", "Bath Soap", null, "pcs", "35.00"};

    @After
    public void tearDown() {
        // Signing out after each test means the next test starts with no session.
        TestBackend.signOut();
    }

    // ── Sales & reports ──────────────────────────────────────────────────────

    @Test
    public void todaysReportShowsFiguresTrendTopProductsAndASalesReceipt() {
        TestBackend.signInNewOwner("rep1@shop.test", "Rep Store");
        stock(RICE, 20);
        stock(MILK, 20);
        stock(BREAD, 20);
        // Yesterday earns 6 × 50 = 300, the base for the daily change; today earns 100 and 80 + 3
        // × 20 = 140, so revenue is 240 and the change is (240 − 300) / 300 = −20%.
        sell(TODAY.minusDays(1).atTime(10, 0), 300, item(RICE, 6));
        sell(TODAY.atTime(9, 15), 100, item(RICE, 2));
        sell(TODAY.atTime(14, 30), 200, item(MILK, 1), item(BREAD, 3));
        // sell left the clock at 2:30 PM; moving it to 4 PM keeps both of today's sales before
        // now.
        TestBackend.STUB.setNow(TODAY.atTime(16, 0));

        Activity a = Robolectric.buildActivity(SalesReportsActivity.class).setup().get();
        TestBackend.await(() -> text(a, R.id.tvRevenue).equals("₱240.00"));
        assertEquals("-20% vs yesterday", text(a, R.id.tvRevenueChange));
        // A falling change is drawn in this colour.
        assertEquals(0xFFC62828, ((TextView) a.findViewById(R.id.tvRevenueChange)).getCurrentTextColor());
        assertEquals("2", text(a, R.id.tvTransactionCount));
        // 240 over 2 transactions is 120, shown without decimals.
        assertEquals("₱120", text(a, R.id.tvAvgSale));
        assertEquals("avg ₱120/txn", text(a, R.id.tvAvgPerTransaction));

        LineChart chart = a.findViewById(R.id.lineChart);
        // One entry per hour of the day; the 9 AM and 2:30 PM sales land in slots 9 and 14.
        float[] hourly = new float[24];
        hourly[9] = 100;
        hourly[14] = 140;
        assertArrayEquals(hourly, values(chart, 0), 0.001f);
        String[] labels = labels(chart);
        assertEquals("12 AM", labels[0]);
        assertEquals("2 PM", labels[14]);
        // A single sale in the hour reads "transaction" in the singular.
        tapEntry(chart, 14);
        assertEquals("2 PM: ₱140.00 · 1 transaction", text(a, R.id.tvChartSelection));

        // Ranked by quantity sold (3, 2, 1), not revenue: rice earns 100 and Pandesal only 60.
        assertEquals(Arrays.asList("1 Pandesal 3 pcs ₱60.00", "2 Rice 1kg 2 pcs ₱100.00",
                "3 Fresh Milk 1 pcs ₱80.00"), rows(a.findViewById(R.id.containerTopProducts)));

        ViewGroup recent = a.findViewById(R.id.containerRecentTransactions);
        TestBackend.await(() -> recent.getChildCount() == 3);
        // Newest sale first; today's second sale is the store's third overall and gets 0003, while
        // yesterday's is 0001, so the sequence counts across days instead of restarting each day.
        assertEquals("OR-20260311-0003 Mar 11, 2026 2:30 PM ₱140.00 Cash", rows(recent).get(0));
        assertEquals("OR-20260310-0001", text(recent.getChildAt(2), R.id.tvReceiptNumber));

        recent.getChildAt(0).performClick();
        TestBackend.await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog receipt = ShadowDialog.getLatestDialog();
        assertEquals("OR-20260311-0003", text(receipt, R.id.tvSaleReceiptNumber));
        assertEquals("March 11, 2026 · 2:30 PM", text(receipt, R.id.tvSaleDateTime));
        assertEquals("Cashier: Ana Cruz (Owner)", text(receipt, R.id.tvSaleCashier));
        // Items appear in cart order, each as name, unit price, quantity and line total.
        assertEquals(Arrays.asList("Fresh Milk ₱80.00 × 1 ₱80.00", "Pandesal ₱20.00 × 3 ₱60.00"),
                rows(receipt.findViewById(R.id.containerSaleItems)));
        // Change is the 200 received less the 140 total.
        assertEquals(Arrays.asList("Subtotal ₱140.00", "Discount ₱0.00", "Total ₱140.00",
                "Payment (Cash) ₱200.00", "Change ₱60.00"), rows(receipt.findViewById(R.id.containerSaleTotals)));
    }

    @Test
    public void weeklyAndMonthlyTabsCompareWithThePeriodBeforeAndChartDaysAndWeeks() {
        TestBackend.signInNewOwner("rep2@shop.test", "Rep Store");
        stock(RICE, 30);
        stock(BREAD, 30);
        // Worked numbers: the week is the seven days ending TODAY (Thu to Wed) with Monday's 150
        // and today's 100 = 250; the week before holds 50 + 100 = 150, so 66.7% rounds to +67%.
        // The month to date adds both earlier sales for 400 against last month's 200, +100%.
        sell(LocalDateTime.of(2026, 2, 20, 10, 0), 200, item(RICE, 4));
        sell(LocalDateTime.of(2026, 3, 2, 10, 0), 50, item(RICE, 1));
        sell(LocalDateTime.of(2026, 3, 4, 10, 0), 100, item(RICE, 2));
        sell(LocalDateTime.of(2026, 3, 9, 10, 0), 150, item(RICE, 3));
        sell(TODAY.atTime(10, 0), 100, item(BREAD, 5));
        TestBackend.STUB.setNow(TODAY.atTime(16, 0));

        Activity a = Robolectric.buildActivity(SalesReportsActivity.class).setup().get();
        TestBackend.await(() -> text(a, R.id.tvRevenue).equals("₱100.00"));

        a.findViewById(R.id.btnPeriodWeekly).performClick();
        TestBackend.await(() -> text(a, R.id.tvRevenue).equals("₱250.00"));
        assertEquals("This Week's Revenue Trend", text(a, R.id.tvTrendTitle));
        assertEquals("+67% vs last week", text(a, R.id.tvRevenueChange));
        assertEquals("2", text(a, R.id.tvTransactionCount));
        assertEquals("₱125", text(a, R.id.tvAvgSale));
        LineChart chart = a.findViewById(R.id.lineChart);
        // Index 4 is Monday and index 6 is today.
        assertArrayEquals(new float[]{0, 0, 0, 0, 150, 0, 100}, values(chart, 0), 0.001f);
        assertArrayEquals(new String[]{"Thu", "Fri", "Sat", "Sun", "Mon", "Tue", "Wed"}, labels(chart));
        assertEquals("Tap a point to see that day's sales", text(a, R.id.tvChartSelection));
        tapEntry(chart, 6);
        assertEquals("Wed: ₱100.00 · 1 transaction", text(a, R.id.tvChartSelection));
        // Quantity again decides the order, 5 before 3, although rice earns 150 against 100.
        assertEquals(Arrays.asList("1 Pandesal 5 pcs ₱100.00", "2 Rice 1kg 3 pcs ₱150.00"),
                rows(a.findViewById(R.id.containerTopProducts)));

        a.findViewById(R.id.btnPeriodMonthly).performClick();
        TestBackend.await(() -> text(a, R.id.tvRevenue).equals("₱400.00"));
        assertEquals("This Month's Revenue Trend", text(a, R.id.tvTrendTitle));
        assertEquals("+100% vs last month", text(a, R.id.tvRevenueChange));
        assertEquals("4", text(a, R.id.tvTransactionCount));
        // The month is cut into seven-day buckets from day 1, with a short last bucket of days
        // 29-31; the first holds 50 + 100 and the second 150 + 100.
        assertArrayEquals(new float[]{150, 250, 0, 0, 0}, values(chart, 0), 0.001f);
        assertArrayEquals(new String[]{"Mar 1-7", "Mar 8-14", "Mar 15-21", "Mar 22-28", "Mar 29-31"},
                labels(chart));
        assertEquals("Tap a point to see that week's sales", text(a, R.id.tvChartSelection));
        tapEntry(chart, 1);
        // Two sales in the bucket switch the text to the plural.
        assertEquals("Mar 8-14: ₱250.00 · 2 transactions", text(a, R.id.tvChartSelection));
    }

    @Test
    public void emptyPeriodsShowTheirEmptyStatesAndSwitchBack() {
        TestBackend.signInNewOwner("rep3@shop.test", "Rep Store");
        stock(RICE, 10);
        TestBackend.STUB.setNow(TODAY.atTime(12, 0));
        Activity first = Robolectric.buildActivity(SalesReportsActivity.class).setup().get();
        // With no sales on either day the change reads +0%.
        TestBackend.await(() -> text(first, R.id.tvRevenueChange).equals("+0% vs yesterday"));
        assertEmptyTrendAndTopProducts(first);
        // The recent sales arrive in a reply of their own.
        TestBackend.await(() -> first.findViewById(R.id.tvRecentEmptyState).getVisibility() == View.VISIBLE);
        assertEquals(0, ((ViewGroup) first.findViewById(R.id.containerRecentTransactions)).getChildCount());

        sell(TODAY.minusDays(1).atTime(10, 0), 100, item(RICE, 2));
        // Selling moved the clock to yesterday, so it is set back to today before the screen
        // opens.
        TestBackend.STUB.setNow(TODAY.atTime(12, 0));
        Activity a = Robolectric.buildActivity(SalesReportsActivity.class).setup().get();
        // Yesterday 100, today 0: a full drop reads −100%.
        TestBackend.await(() -> text(a, R.id.tvRevenueChange).equals("-100% vs yesterday"));
        assertEquals("₱0.00", text(a, R.id.tvRevenue));
        assertEmptyTrendAndTopProducts(a);
        ViewGroup recent = a.findViewById(R.id.containerRecentTransactions);
        TestBackend.await(() -> recent.getChildCount() == 1);
        assertEquals(View.GONE, a.findViewById(R.id.tvRecentEmptyState).getVisibility());

        a.findViewById(R.id.btnPeriodWeekly).performClick();
        TestBackend.await(() -> text(a, R.id.tvRevenue).equals("₱100.00"));
        // Last week had no sales, yet the rise to 100 reads +100%.
        assertEquals("+100% vs last week", text(a, R.id.tvRevenueChange));
        assertEquals(View.VISIBLE, a.findViewById(R.id.lineChart).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.tvTrendEmptyState).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.tvTopProductsEmptyState).getVisibility());

        // Going back to Today must restore every empty state hidden by the weekly view.
        a.findViewById(R.id.btnPeriodToday).performClick();
        TestBackend.await(() -> text(a, R.id.tvRevenue).equals("₱0.00"));
        assertEmptyTrendAndTopProducts(a);
    }

    /**
     * The empty trend hides both the chart and its selection line and shows the empty notes; the
     * top products container must hold no rows.
     */
    private static void assertEmptyTrendAndTopProducts(Activity a) {
        assertEquals(View.GONE, a.findViewById(R.id.lineChart).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.tvChartSelection).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvTrendEmptyState).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvTopProductsEmptyState).getVisibility());
        assertEquals(0, ((ViewGroup) a.findViewById(R.id.containerTopProducts)).getChildCount());
    }

    // ── Smart insights ───────────────────────────────────────────────────────

    @Test
    public void insightsPrefetchedFromTheDashboardShowMoversAndWeekdays() throws Exception {
        TestBackend.signInNewOwner("rep4@shop.test", "Rep Store");
        stock(RICE, 30);
        stock(MILK, 30);
        stock(BREAD, 30);
        stock(SARDINES, 30);
        stock(SOAP, 30);
        // 35 days of history (five of each weekday); the first sale is outside the 30-day window.
        sell(LocalDateTime.of(2026, 2, 5, 10, 0), 100, item(SARDINES, 4));
        // Inside the 30 days rice sells 2 + 4 + 1 = 7, Pandesal 5 + 1 = 6 and milk 5; the
        // sardines' only sale falls before the window, so they rank as slow with 0 beside the
        // never-sold soap.
        sell(LocalDateTime.of(2026, 2, 25, 10, 0), 100, item(RICE, 2));
        sell(LocalDateTime.of(2026, 3, 4, 10, 0), 200, item(RICE, 4));
        sell(LocalDateTime.of(2026, 3, 7, 10, 0), 500, item(MILK, 5), item(BREAD, 5));
        sell(LocalDateTime.of(2026, 3, 9, 10, 0), 20, item(BREAD, 1));
        sell(TODAY.atTime(9, 0), 50, item(RICE, 1));
        TestBackend.STUB.setNow(TODAY.atTime(12, 0));

        Robolectric.buildActivity(DashboardActivity.class).setup();
        // cached reads static fields of SmartInsightsActivity; waiting on both ensures the
        // dashboard's prefetch has filled them before the screen opens.
        TestBackend.await(() -> cached("cachedVelocity") && cached("cachedWeekdays"));
        // Shown from the dashboard's prefetch before the screen's own replies arrive.
        Activity a = Robolectric.buildActivity(SmartInsightsActivity.class).setup().get();
        // Read right after setup with no await, so these values can only come from the prefetched
        // cache.
        assertEquals(3, ((ViewGroup) a.findViewById(R.id.containerFastMoving)).getChildCount());
        assertEquals("Sat", text(a, R.id.tvBusiestDay));

        assertEquals(Arrays.asList("▲ Rice 1kg Grains 7 pcs sold", "▲ Pandesal Bakery 6 pcs sold",
                "▲ Fresh Milk Dairy 5 pcs sold"), rows(a.findViewById(R.id.containerFastMoving)));
        assertEquals(Arrays.asList("▼ Sardines Canned Goods 0 pcs sold", "▼ Bath Soap Uncategorized 0 pcs sold"),
                rows(a.findViewById(R.id.containerSlowMoving)));
        assertEquals(View.GONE, a.findViewById(R.id.tvFastMovingEmptyState).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.tvSlowMovingEmptyState).getVisibility());

        assertEquals("Sat", text(a, R.id.tvBusiestDay));
        // Tue, Fri and Sun all average 0; Tue wins as the first of them in the Monday-first order.
        assertEquals("Tue", text(a, R.id.tvQuietestDay));
        BarChart chart = a.findViewById(R.id.weekdayChart);
        assertEquals(View.VISIBLE, chart.getVisibility());
        // Each weekday's revenue over the 35 days is split across its five occurrences: Wed (100 +
        // 200 + 50) / 5 = 70, Sat 500 / 5 = 100, Thu 100 / 5 = 20, Mon 20 / 5 = 4. The weekday
        // history thus reaches the sale the movers window leaves out.
        assertArrayEquals(new float[]{4, 0, 70, 20, 0, 100, 0}, values(chart, 0), 0.001f);
        assertArrayEquals(new String[]{"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"}, labels(chart));
        DataSet<?> set = chart.getData().getDataSets().get(0);
        // Bars are coloured per index: Saturday (5) in the busiest colour, Tuesday (1) in the
        // quietest, and the rest, such as Wednesday (2), in the third.
        assertEquals(Color.parseColor("#2E7D32"), set.getColor(5));
        assertEquals(Color.parseColor("#F9A825"), set.getColor(1));
        assertEquals(Color.parseColor("#8FA3BF"), set.getColor(2));
        List<String> legend = new ArrayList<>();
        for (LegendEntry e : chart.getLegend().getEntries()) legend.add(e.label);
        assertEquals(Arrays.asList("Busiest day", "Quietest day", "Other days"), legend);
    }

    @Test
    public void insightsSayNotEnoughDataWithoutSalesOrHistory() {
        TestBackend.signInNewOwner("rep5@shop.test", "Rep Store");
        stock(RICE, 10);
        TestBackend.STUB.setNow(TODAY.atTime(12, 0));
        Activity none = Robolectric.buildActivity(SmartInsightsActivity.class).setup().get();
        // With no sales at all the weekday chart hides and both day labels show a dash.
        TestBackend.await(() -> none.findViewById(R.id.weekdayChart).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, none.findViewById(R.id.tvWeekdayEmptyState).getVisibility());
        assertEquals("—", text(none, R.id.tvBusiestDay));
        assertEquals("—", text(none, R.id.tvQuietestDay));
        // A stocked product with no sales anywhere still leaves the slow-moving list empty.
        TestBackend.await(() -> ((ViewGroup) none.findViewById(R.id.containerSlowMoving)).getChildCount() == 0
                && none.findViewById(R.id.tvFastMovingEmptyState).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, none.findViewById(R.id.tvSlowMovingEmptyState).getVisibility());

        // One day of sales tells movers, but not weekdays.
        sell(TODAY.atTime(9, 0), 50, item(RICE, 1));
        TestBackend.STUB.setNow(TODAY.atTime(12, 0));
        Activity a = Robolectric.buildActivity(SmartInsightsActivity.class).setup().get();
        TestBackend.await(() -> ((ViewGroup) a.findViewById(R.id.containerFastMoving)).getChildCount() == 1);
        assertEquals(View.GONE, a.findViewById(R.id.tvFastMovingEmptyState).getVisibility());
        TestBackend.await(() -> a.findViewById(R.id.weekdayChart).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvWeekdayEmptyState).getVisibility());
        assertEquals("—", text(a, R.id.tvBusiestDay));
    }

    // ── Seasonal predictions ─────────────────────────────────────────────────

    @Test
    public void seasonalPredictionsRecommendStockAndForecastNextMonth() {
        TestBackend.signInNewOwner("rep6@shop.test", "Rep Store");
        stock(RICE, 50);
        stock(MILK, 40);
        stock(BREAD, 50);
        // The chart covers six months back plus the coming month, so last year's April sale is
        // never charted.
        sell(LocalDateTime.of(2025, 4, 10, 10, 0), 2000, item(RICE, 40));
        sell(LocalDateTime.of(2025, 12, 10, 10, 0), 800, item(MILK, 10));
        sell(LocalDateTime.of(2026, 1, 10, 10, 0), 1600, item(MILK, 20));
        sell(LocalDateTime.of(2026, 2, 10, 10, 0), 900, item(BREAD, 45));
        sell(LocalDateTime.of(2026, 3, 5, 10, 0), 660, item(RICE, 2), item(MILK, 7));
        TestBackend.STUB.setNow(TODAY.atTime(12, 0));

        Activity a = Robolectric.buildActivity(SeasonalPredictionsActivity.class).setup().get();
        // The alert names the products in the same order as the recommended list.
        String body = "Based on your store's own sales trends, stock up on Rice 1kg, Pandesal and Fresh Milk for April.";
        TestBackend.await(() -> text(a, R.id.tvSeasonalBody).equals(body));
        assertEquals("SEASONAL ALERT - April is on the way!", text(a, R.id.tvSeasonalTitle));
        RecyclerView list = a.findViewById(R.id.rvRecommendedStock);
        TestBackend.rows(list);  // lays the rows out
        assertEquals(Arrays.asList("Rice 1kg +17 kg", "Pandesal +10 pcs", "Fresh Milk +6 pcs"), rows(list));

        BarChart chart = a.findViewById(R.id.barChartPredicted);
        TestBackend.await(() -> chart.getData() != null);
        assertArrayEquals(new String[]{"Oct", "Nov", "Dec", "Jan", "Feb", "Mar", "Apr"}, labels(chart));
        // Set 0 is actual monthly revenue; March counts only its sales so far, 100 + 560.
        assertArrayEquals(new float[]{0, 0, 800, 1600, 900, 660, 0}, values(chart, 0), 0.01f);
        // The expected predictions fit this arithmetic: Jan 800 equals Dec's revenue, Feb 1200 is
        // the mean of Dec and Jan, and Mar 390.32 is the Dec-to-Feb mean of 1100 times 11/31, the
        // share of March already passed.
        assertArrayEquals(new float[]{0, 0, 0, 800, 1200, 390.32f, 1480}, values(chart, 1), 0.01f);

        // The full report button starts the sales reports screen.
        a.findViewById(R.id.btnViewFullReport).performClick();
        assertEquals(SalesReportsActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // The dashboard shows the same seasonal alert text and title.
        Activity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        TestBackend.await(() -> text(dashboard, R.id.tvSeasonalBody).equals(body));
        assertEquals("SEASONAL ALERT - April is on the way!", text(dashboard, R.id.tvSeasonalTitle));
    }

    @Test
    public void staffRolesAreTurnedAwayFromTheScreensTheyCantUse() {
        TestBackend.signInNewOwner("rep7@shop.test", "Rep Store");
        TestBackend.addStaff("Clerk", "repclerk");
        TestBackend.addStaff("Stockroom", "repstock");

        // A Clerk may open sales reports but neither insight screen.
        assertEquals("ok", TestBackend.logIn("repclerk"));
        assertFalse(Robolectric.buildActivity(SalesReportsActivity.class).setup().get().isFinishing());
        assertTurnedAway(SmartInsightsActivity.class, "Smart Insights isn't available for your account");
        assertTurnedAway(SeasonalPredictionsActivity.class, "Seasonal Predictions isn't available for your account");

        // A Stockroom login is refused all three screens.
        assertEquals("ok", TestBackend.logIn("repstock"));
        assertTurnedAway(SalesReportsActivity.class, "Sales Reports isn't available for your account");
        assertTurnedAway(SmartInsightsActivity.class, "Smart Insights isn't available for your account");
        assertTurnedAway(SeasonalPredictionsActivity.class, "Seasonal Predictions isn't available for your account");
    }

    /**
     * A refused screen finishes during setup and shows a toast naming the screen.
     */
    private static void assertTurnedAway(Class<? extends Activity> screen, String toast) {
        Activity a = Robolectric.buildActivity(screen).setup().get();
        assertTrue(a.isFinishing());
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    /** Stocks units On Display through the app's stock-in call. */
    private static void stock(String[] product, int quantity) {
        // Units are stocked with the On Display status, so the stock is counted as available for
        // the later sales.
        TestBackend.addStock(new ProductEntity(product[0], product[1], product[2], product[3], product[4],
                null, 0, "2027-12-31", "On Display", quantity, null));
    }

    private static CartItem item(String[] product, int quantity) {
        // The unit price is parsed from field 4, so "50.00" becomes 50.0.
        return new CartItem(product[0], product[1], Double.parseDouble(product[4]), quantity);
    }

    /** A cash sale at the given store time, through the checkout call PaymentActivity makes. */
    private static void sell(LocalDateTime at, double amountReceived, CartItem... items) {
        // The clock stays at this time after the call, which is why tests reset it afterwards.
        TestBackend.STUB.setNow(at);
        TestBackend.Outcome done = new TestBackend.Outcome();
        PantryGoApiClient.checkout(Arrays.asList(items), "Cash", amountReceived, done);
        // Any outcome other than "ok" fails the test right at the sale that went wrong.
        assertEquals("ok", done.get());
    }

    private static boolean cached(String field) {
        try {
            // f.get(null) works only for static fields; a missing or renamed field surfaces as an
            // AssertionError.
            Field f = SmartInsightsActivity.class.getDeclaredField(field);
            f.setAccessible(true);
            return f.get(null) != null;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Each child row's texts, joined by spaces. */
    private static List<String> rows(ViewGroup container) {
        // Works for any ViewGroup, including the RecyclerView and the receipt dialog containers.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            collect(container.getChildAt(i), row);
            // trim drops only the trailing separator; an empty TextView still leaves a doubled
            // space inside the row.
            rows.add(row.toString().trim());
        }
        return rows;
    }

    private static void collect(View view, StringBuilder out) {
        // Buttons are TextViews too, so their labels join the row text.
        if (view instanceof TextView) out.append(((TextView) view).getText()).append(' ');
        if (view instanceof ViewGroup) {
            // Children are visited depth first, so texts join in layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private static float[] values(Chart<?> chart, int set) {
        assertNotNull(chart.getData());
        // The set index picks which data set to read: 0 holds actual values and 1 the predicted
        // ones on the seasonal chart.
        DataSet<?> data = chart.getData().getDataSets().get(set);
        float[] values = new float[data.getEntryCount()];
        for (int i = 0; i < values.length; i++) values[i] = data.getEntryForIndex(i).getY();
        return values;
    }

    private static String[] labels(Chart<?> chart) {
        // This cast fails if a screen sets any other formatter on the x axis.
        return ((IndexAxisValueFormatter) chart.getXAxis().getValueFormatter()).getValues();
    }

    /** A finger tap on the chart over the entry at x = index (the screens use indices as x). */
    private static void tapEntry(Chart<?> chart, int index) {
        // A fixed size gives the chart real bounds, so touch coordinates map onto the plot.
        int width = 2000;
        int height = 600;
        chart.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, width, height);
        XAxis axis = chart.getXAxis();
        // The plot spans the width less the y-axis labels on the left (about 40 px) and a margin.
        float left = 40f;
        // The right edge sits 8 dp in from the view edge, scaled by the display density.
        float right = width - 8f * chart.getResources().getDisplayMetrics().density;
        // Linear mapping across the axis range: on an axis from 0 to 6, index 6 lands at right and
        // index 0 at left.
        float x = left + (index - axis.getAxisMinimum()) / (axis.getAxisMaximum() - axis.getAxisMinimum())
                * (right - left);
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point 50 ms apart register as a tap at mid height.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, height / 2f, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, height / 2f, 0);
        chart.dispatchTouchEvent(down);
        chart.dispatchTouchEvent(up);
        // Both events go back to the system pool once dispatched.
        down.recycle();
        up.recycle();
    }
}
