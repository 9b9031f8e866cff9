/*
 * Shows two sales insights for the current login: lists of fast- and slow-moving products, and a
 * bar chart of average revenue per weekday that picks out the busiest and quietest day. Clerk and
 * stockroom accounts are turned away before any layout is set. Results are kept in static fields
 * tied to the login token, so prefetch can fill them before the page opens. onCreate first drops
 * entries from another login, then each loader draws any cached result at once and requests fresh
 * data, which replaces the cache and redraws the same views.
 */
package com.example.pantrygo;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;

import java.util.ArrayList;
import java.util.List;

public class SmartInsightsActivity extends AppCompatActivity {

    private LinearLayout containerFastMoving, containerSlowMoving;
    private TextView     tvFastMovingEmptyState, tvSlowMovingEmptyState, tvWeekdayEmptyState;
    private TextView     tvBusiestDay, tvQuietestDay;
    private BarChart     weekdayChart;

    /**
     * These three colours are shared by the bars and the custom legend entries, so a legend swatch
     * always matches its bar colour.
     */
    private static final int COLOR_BUSIEST   = Color.parseColor("#2E7D32");
    private static final int COLOR_QUIETEST  = Color.parseColor("#F9A825");
    private static final int COLOR_OTHER_DAY = Color.parseColor("#8FA3BF");

    // ── Tiny instant cache ──────────────────────────────────────────────────
    // Last results for this page's two data sources, kept per login token so
    // the page can show something at once while fresh data loads.
    private static Velocity cachedVelocity;
    /**
     * Static, so cached results outlive one activity instance and can be filled by prefetch before
     * the page exists.
     */
    private static Weekdays cachedWeekdays;
    /**
     * Token the cached results belong to; forgetOtherLogins compares it to the current token and
     * clears both caches on any mismatch.
     */
    private static String   cachedForToken;

    /**
     * Immutable snapshot of one product-velocity response, stored so it can be redrawn later
     * without a request.
     */
    private static final class Velocity {
        final boolean hasEnoughData;
        final List<ProductVelocity> fastMoving, slowMoving;
        Velocity(boolean hasEnoughData, List<ProductVelocity> fastMoving, List<ProductVelocity> slowMoving) { this.hasEnoughData = hasEnoughData; this.fastMoving = fastMoving; this.slowMoving = slowMoving; }
    }
    private static final class Weekdays {
        final boolean hasEnoughData;
        final List<WeekdayPattern> days;
        Weekdays(boolean hasEnoughData, List<WeekdayPattern> days) { this.hasEnoughData = hasEnoughData; this.days = days; }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Clerks and stockroom staff can't use this page.
        if (PantryGoApiClient.isClerk() || PantryGoApiClient.isStockroom()) {
            Toast.makeText(this,
                    "Smart Insights isn't available for your account",
                    Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        setContentView(R.layout.activity_smart_insights);

        EdgeInsets.applyToBottomNav(this, R.id.bottomNavigationView);
        AssistantButton.attach(this, "Smart Insights");
        EdgeInsets.applyToTopBarMargin(this, R.id.headerLayout);

        containerFastMoving     = findViewById(R.id.containerFastMoving);
        containerSlowMoving     = findViewById(R.id.containerSlowMoving);
        tvFastMovingEmptyState  = findViewById(R.id.tvFastMovingEmptyState);
        tvSlowMovingEmptyState  = findViewById(R.id.tvSlowMovingEmptyState);
        tvWeekdayEmptyState     = findViewById(R.id.tvWeekdayEmptyState);
        tvBusiestDay            = findViewById(R.id.tvBusiestDay);
        tvQuietestDay           = findViewById(R.id.tvQuietestDay);
        weekdayChart            = findViewById(R.id.weekdayChart);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        findViewById(R.id.navHome).setOnClickListener(v -> goTo(DashboardActivity.class));
        findViewById(R.id.navScan).setOnClickListener(v -> goTo(DashboardActivity.class));
        findViewById(R.id.navInventory).setOnClickListener(v -> goTo(InventoryActivity.class));
        findViewById(R.id.navCart).setOnClickListener(v -> goTo(CartActivity.class));
        findViewById(R.id.navProfile).setOnClickListener(v -> goTo(ProfileActivity.class));

        // Must run before the two loaders, or they could draw results cached under a previous
        // login.
        forgetOtherLogins();
        loadProductVelocity();
        loadWeekdayPatterns();
    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target already in the task
     * instead of stacking a new one, and the zero transition makes the switch look like a tab
     * change.
     */
    private void goTo(Class<?> cls) {
        Intent intent = new Intent(this, cls);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    /**
     * Example: cachedForToken is "A" and the current token is "B", so both caches are cleared and
     * cachedForToken becomes "B". With no token, the caches are cleared on every call.
     */
    private static void forgetOtherLogins() {
        String current = PantryGoApiClient.currentToken();
        if (current == null || !current.equals(cachedForToken)) {
            cachedVelocity = null;
            cachedWeekdays = null;
            cachedForToken = current;
        }
    }

    /**
     * Warms the cache in the background. The token is captured before the requests, and each
     * result is stored only if that token is still current when it arrives, so data from a login
     * that has since changed is not kept. Failures are dropped silently because nothing is on
     * screen.
     */
    public static void prefetch() {
        if (PantryGoApiClient.isClerk() || PantryGoApiClient.isStockroom()) return;
        forgetOtherLogins();
        final String forToken = cachedForToken;
        // Uses the same 30 as loadProductVelocity, so a prefetched result matches what the page
        // itself would request.
        PantryGoApiClient.getProductVelocity(30,
                new PantryGoApiClient.ProductVelocityCallback() {
                    @Override public void onSuccess(boolean hasEnoughData, List<ProductVelocity> fastMoving, List<ProductVelocity> slowMoving) {
                        if (forToken != null && forToken.equals(PantryGoApiClient.currentToken()))
                            cachedVelocity = new Velocity(hasEnoughData, fastMoving, slowMoving);
                    }
                    @Override public void onFailure(String e) {}
                });
        PantryGoApiClient.getWeekdayPatterns(
                new PantryGoApiClient.WeekdayPatternsCallback() {
                    @Override public void onSuccess(boolean hasEnoughData, List<WeekdayPattern> days, int daysOfHistory) {
                        if (forToken != null && forToken.equals(PantryGoApiClient.currentToken()))
                            cachedWeekdays = new Weekdays(hasEnoughData, days);
                    }
                    @Override public void onFailure(String e) {}
                });
    }

    /**
     * Draws the cached result first, then always fetches fresh data; on success the new result
     * replaces the cache and redraws. On failure only a toast appears, so any cached lists stay
     * visible.
     */
    private void loadProductVelocity() {
        boolean shown = cachedVelocity != null;
        if (shown) showProductVelocity(cachedVelocity);

        PantryGoApiClient.getProductVelocity(30,
                new PantryGoApiClient.ProductVelocityCallback() {
                    @Override
                    public void onSuccess(boolean hasEnoughData,
                                          List<ProductVelocity> fastMoving,
                                          List<ProductVelocity> slowMoving) {
                        cachedVelocity = new Velocity(hasEnoughData, fastMoving, slowMoving);
                        showProductVelocity(cachedVelocity);
                    }
                    @Override public void onFailure(String error) {
                        Toast.makeText(SmartInsightsActivity.this, error, Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Both empty-state labels follow one flag; the lists are still filled from whatever lists came
     * back.
     */
    private void showProductVelocity(Velocity v) {
        tvFastMovingEmptyState.setVisibility(v.hasEnoughData ? View.GONE : View.VISIBLE);
        tvSlowMovingEmptyState.setVisibility(v.hasEnoughData ? View.GONE : View.VISIBLE);

        populateVelocityList(containerFastMoving, v.fastMoving, true);
        populateVelocityList(containerSlowMoving, v.slowMoving, false);
    }

    /**
     * Clearing the container first matters because a list is drawn twice when a cache hit is
     * followed by fresh data; without it rows would duplicate. Rows are inflated without attaching
     * so they take the container's layout params, then added explicitly. The fastMoving flag
     * selects the badge arrow, background and text colour.
     */
    private void populateVelocityList(LinearLayout container, List<ProductVelocity> items, boolean fastMoving) {
        container.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);

        for (ProductVelocity pv : items) {
            View row = inflater.inflate(R.layout.item_product_velocity, container, false);

            TextView tvName     = row.findViewById(R.id.tvVelocityName);
            TextView tvCategory = row.findViewById(R.id.tvVelocityCategory);
            TextView tvQty      = row.findViewById(R.id.tvVelocityQty);
            TextView tvBadge    = row.findViewById(R.id.tvVelocityBadge);

            tvName.setText(pv.name);
            // A missing category (the API client gives "") is shown as "Uncategorized" instead of blank.
            tvCategory.setText(pv.category != null && !pv.category.isEmpty() ? pv.category : "Uncategorized");
            // Example: a quantity of 12 reads "12 pcs sold".
            tvQty.setText(pv.quantitySold + " pcs sold");

            tvBadge.setText(fastMoving ? "▲" : "▼");
            tvBadge.setBackgroundResource(fastMoving
                    ? R.drawable.bg_light_green_card
                    : R.drawable.bg_light_yellow_card);
            tvBadge.setTextColor(fastMoving
                    ? Color.parseColor("#1B5E20")
                    : Color.parseColor("#8A6D00"));

            container.addView(row);
        }
    }

    private void loadWeekdayPatterns() {
        boolean shown = cachedWeekdays != null;
        if (shown) showWeekdayPatterns(cachedWeekdays, false);

        // The chart animates only when nothing was drawn from cache, so bars already on screen do
        // not replay their grow animation when fresh data lands.
        final boolean animate = !shown;
        PantryGoApiClient.getWeekdayPatterns(
                new PantryGoApiClient.WeekdayPatternsCallback() {
                    @Override
                    public void onSuccess(boolean hasEnoughData,
                                          List<WeekdayPattern> days,
                                          int daysOfHistory) {
                        cachedWeekdays = new Weekdays(hasEnoughData, days);
                        showWeekdayPatterns(cachedWeekdays, animate);
                    }
                    @Override public void onFailure(String error) {
                        Toast.makeText(SmartInsightsActivity.this, error, Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Without enough data the chart is hidden, the empty-state text shown and both day labels set
     * to a dash.
     */
    private void showWeekdayPatterns(Weekdays w, boolean animate) {
        weekdayChart.setVisibility(w.hasEnoughData ? View.VISIBLE : View.GONE);
        tvWeekdayEmptyState.setVisibility(w.hasEnoughData ? View.GONE : View.VISIBLE);

        if (!w.hasEnoughData) {
            tvBusiestDay.setText("—");
            tvQuietestDay.setText("—");
            return;
        }

        // Strict comparisons keep the first day in list order on ties. Example: revenues 100, 250,
        // 250, 80 give the second day as busiest and the fourth as quietest. An empty list leaves
        // both null, so dashes are shown.
        WeekdayPattern busiest = null, quietest = null;
        for (WeekdayPattern p : w.days) {
            if (busiest == null || p.avgRevenue > busiest.avgRevenue) busiest = p;
            if (quietest == null || p.avgRevenue < quietest.avgRevenue) quietest = p;
        }
        tvBusiestDay.setText(busiest  != null ? busiest.label  : "—");
        tvQuietestDay.setText(quietest != null ? quietest.label : "—");

        setupWeekdayChart(w.days, busiest, quietest, animate);
    }

    /**
     * Builds one square legend swatch with the given label and colour.
     */
    private static LegendEntry legendEntry(String label, int color) {
        LegendEntry e = new LegendEntry();
        e.label     = label;
        e.form      = Legend.LegendForm.SQUARE;
        e.formSize  = 10f;
        e.formColor = color;
        return e;
    }

    /**
     * Each day becomes a bar at x index i, with its label at the same index. Colours are chosen by
     * object identity against busiest and quietest; when they are the same day, as with a single
     * day or equal revenues, the busiest colour wins because it is tested first.
     */
    private void setupWeekdayChart(List<WeekdayPattern> days, WeekdayPattern busiest, WeekdayPattern quietest, boolean animate) {
        ArrayList<BarEntry> entries = new ArrayList<>();
        ArrayList<Integer>  colors  = new ArrayList<>();
        String[]            labels  = new String[days.size()];

        for (int i = 0; i < days.size(); i++) {
            WeekdayPattern p = days.get(i);
            entries.add(new BarEntry(i, (float) p.avgRevenue));
            labels[i] = p.label;
            colors.add(p == busiest  ? COLOR_BUSIEST
                    : p == quietest ? COLOR_QUIETEST
                    : COLOR_OTHER_DAY);
        }

        BarDataSet dataSet = new BarDataSet(entries, "Avg Revenue");
        dataSet.setColors(colors);
        dataSet.setDrawValues(false);
        dataSet.setHighlightEnabled(false);

        BarData barData = new BarData(dataSet);
        barData.setBarWidth(0.5f);

        XAxis xAxis = weekdayChart.getXAxis();
        xAxis.setValueFormatter(new IndexAxisValueFormatter(labels));
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        // Granularity 1 keeps labels on whole indices, so zooming cannot repeat a label at
        // fractional positions.
        xAxis.setGranularity(1f);
        xAxis.setTextColor(Color.parseColor("#555555"));
        xAxis.setTextSize(10f);

        YAxis leftAxis = weekdayChart.getAxisLeft();
        leftAxis.setTextColor(Color.parseColor("#777777"));
        leftAxis.setTextSize(9f);
        // Starting at zero keeps bar heights proportional to revenue instead of to the smallest
        // day.
        leftAxis.setAxisMinimum(0f);
        weekdayChart.getAxisRight().setEnabled(false);

        weekdayChart.setData(barData);
        weekdayChart.getDescription().setEnabled(false);

        Legend legend = weekdayChart.getLegend();
        legend.setEnabled(true);
        // Replaces the dataset's single "Avg Revenue" legend entry with the three colour meanings
        // used by the bars.
        legend.setCustom(new LegendEntry[]{
                legendEntry("Busiest day",  COLOR_BUSIEST),
                legendEntry("Quietest day", COLOR_QUIETEST),
                legendEntry("Other days",   COLOR_OTHER_DAY)
        });
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        legend.setDrawInside(false);
        legend.setTextColor(Color.parseColor("#555555"));
        legend.setTextSize(10f);
        legend.setXEntrySpace(14f);

        // Pads the x range so the half-width bars at the first and last index are not clipped.
        weekdayChart.setFitBars(true);

        if (animate) weekdayChart.animateY(600);

        // Forces a redraw so the new data and settings appear even when the chart is not animated.
        weekdayChart.invalidate();
    }
}
