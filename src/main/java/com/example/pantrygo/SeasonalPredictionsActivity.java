/*
 * Shows a seasonal-forecast screen. Clerk and stockroom accounts are turned away first. Otherwise
 * two separate server requests are started, and their callbacks fill the screen. The
 * recommended-stock request fills a list and a headline naming up to three products for the coming
 * month. The sales-forecast request builds a grouped bar chart: actual against predicted revenue
 * for each past month, plus one predicted bar for the next month. The two loads share only the
 * view fields bound in onCreate, so neither depends on the other. Bottom-navigation taps reopen
 * other screens with clear-top and single-top flags and no transition animation.
 */
package com.example.pantrygo;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;

import java.util.ArrayList;
import java.util.List;

public class SeasonalPredictionsActivity extends AppCompatActivity {

    private RecyclerView rvRecommendedStock;
    private TextView tvSeasonalTitle;
    private TextView tvSeasonalBody;
    private BarChart barChartPredicted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The role check runs before setContentView, so a rejected account never inflates the
        // layout. The return after finish() matters because the rest of onCreate would call
        // findViewById on views that were never created.
        if (PantryGoApiClient.isClerk() || PantryGoApiClient.isStockroom()) {
            // Clerk and stockroom accounts can't open this screen.
            Toast.makeText(this,
                    "Seasonal Predictions isn't available for your account",
                    Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        setContentView(R.layout.activity_seasonal_predictions);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        EdgeInsets.applyToBottomNav(this, R.id.bottomNavigationView);
        AssistantButton.attach(this, "Seasonal Predictions");
        EdgeInsets.applyToTopBarMargin(this, R.id.headerLayout);

        // The view fields must be assigned before the two loads start, because both callbacks
        // write into them.
        rvRecommendedStock = findViewById(R.id.rvRecommendedStock);
        rvRecommendedStock.setLayoutManager(new LinearLayoutManager(this));
        tvSeasonalTitle = findViewById(R.id.tvSeasonalTitle);
        tvSeasonalBody = findViewById(R.id.tvSeasonalBody);
        barChartPredicted = findViewById(R.id.barChartPredicted);

        // Both requests go out at once. Each callback handles its own empty and failure cases, so
        // one failing leaves the other part of the screen working.
        loadRecommendedStock();
        loadSalesForecast();

        findViewById(R.id.btnViewFullReport).setOnClickListener(v ->
                startActivity(new Intent(this, SalesReportsActivity.class)));

        // Bottom nav
        findViewById(R.id.navHome).setOnClickListener(v -> {
            Intent i = new Intent(SeasonalPredictionsActivity.this, DashboardActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings an existing dashboard in the back stack to the
            // front, and drops the screens above it, instead of stacking a new copy.
            // overridePendingTransition(0, 0) makes the switch instant.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
            overridePendingTransition(0, 0);
        });
        findViewById(R.id.navScan).setOnClickListener(v -> {
            // The scan tab opens the same dashboard as the home tab, with identical flags.
            Intent i = new Intent(SeasonalPredictionsActivity.this, DashboardActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
            overridePendingTransition(0, 0);
        });
        findViewById(R.id.navInventory).setOnClickListener(v -> {
            Intent i = new Intent(SeasonalPredictionsActivity.this, InventoryActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
            overridePendingTransition(0, 0);
        });
        findViewById(R.id.navCart).setOnClickListener(v -> {
            Intent i = new Intent(SeasonalPredictionsActivity.this, CartActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
            overridePendingTransition(0, 0);
        });
        findViewById(R.id.navProfile).setOnClickListener(v -> {
            Intent i = new Intent(SeasonalPredictionsActivity.this, ProfileActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
            overridePendingTransition(0, 0);
        });
    }

    private void loadRecommendedStock() {
        // Asks for 6 recommended items. The adapter is set before the empty check, so an empty
        // result still replaces any earlier list with an empty one.
        PantryGoApiClient.getRecommendedStock(6, new PantryGoApiClient.RecommendedStockCallback() {
            @Override
            public void onSuccess(String nextMonthName, List<RecommendedStockItem> items) {
                rvRecommendedStock.setAdapter(new RecommendedStockAdapter(
                        SeasonalPredictionsActivity.this, items));

                if (items.isEmpty()) {
                    // Not enough sales history yet.
                    tvSeasonalTitle.setText("SEASONAL ALERT");
                    tvSeasonalBody.setText(
                            "Not enough sales history yet to predict next month's demand - "
                                    + "check back after a few weeks of sales.");
                    return;
                }

                List<String> topNames = new ArrayList<>();
                // Math.min caps the headline at three names. With five items only the first three
                // are joined; with two items both are used.
                for (int i = 0; i < Math.min(3, items.size()); i++) {
                    topNames.add(items.get(i).getProductName());
                }
                tvSeasonalTitle.setText("SEASONAL ALERT - " + nextMonthName + " is on the way!");
                tvSeasonalBody.setText("Based on your store's own sales trends, stock up on "
                        + RecommendedStockItem.joinWithAnd(topNames) + " for " + nextMonthName + ".");
            }

            @Override
            public void onFailure(String errorMessage) {
                // On failure only a toast appears; the title and body keep whatever text the
                // layout gave them.
                Toast.makeText(SeasonalPredictionsActivity.this, errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    // Charts actual revenue beside the model's prediction for each past month,
    // followed by the predicted revenue for the next month.
    private void loadSalesForecast() {
        PantryGoApiClient.getSalesForecast(new PantryGoApiClient.SalesForecastCallback() {
            @Override
            public void onSuccess(List<TrendPoint> history, String predictedMonthLabel,
                                  double predictedValue) {
                // With no history the chart is cleared and nothing is drawn, even though a
                // forecast value arrived.
                if (history.isEmpty()) {
                    barChartPredicted.clear();
                    return;
                }

                // Example: 5 months of history gives totalPeriods 6. History bars sit at x 0 to 4,
                // the forecast at x 5, and labels has 6 slots.
                int actualCount = history.size();
                int totalPeriods = actualCount + 1;

                ArrayList<BarEntry> actualEntries = new ArrayList<>();
                ArrayList<BarEntry> predictedEntries = new ArrayList<>();
                String[] labels = new String[totalPeriods];

                for (int i = 0; i < actualCount; i++) {
                    TrendPoint p = history.get(i);
                    // Entries use the plain index as x; groupBars later moves each pair so group i
                    // spans x i to i+1.
                    actualEntries.add(new BarEntry(i, (float) p.value));
                    // Months without a model prediction chart as zero.
                    predictedEntries.add(new BarEntry(i, Double.isNaN(p.predicted)
                            ? 0f : (float) p.predicted));
                    labels[i] = p.label;
                }

                // The forecast month has no actual sales yet, only a predicted bar.
                actualEntries.add(new BarEntry(actualCount, 0f));
                predictedEntries.add(new BarEntry(actualCount, (float) predictedValue));
                labels[actualCount] = predictedMonthLabel;

                BarDataSet actualSet = new BarDataSet(actualEntries, "Actual");
                actualSet.setColor(Color.parseColor("#0B2B5B"));
                actualSet.setDrawValues(false);

                BarDataSet predictedSet = new BarDataSet(predictedEntries, "Predicted");
                predictedSet.setColor(Color.parseColor("#FFA726"));
                predictedSet.setDrawValues(false);

                BarData barData = new BarData(actualSet, predictedSet);
                barData.setBarWidth(0.32f); // width of EACH bar

                // These spacings are tied to the 0.32 bar width. Widening bars to 0.35 would make
                // each group 0.30 + 2 × 0.38 = 1.06 units, and groups would drift away from their
                // labels.
                float groupSpace = 0.30f;
                float barSpace = 0.03f;

                // groupSpace + 2 * (barSpace + barWidth) == 1, so each group fills one x unit.
                barData.groupBars(0f, groupSpace, barSpace);

                XAxis xAxis = barChartPredicted.getXAxis();
                xAxis.setValueFormatter(new IndexAxisValueFormatter(labels));
                xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
                xAxis.setDrawGridLines(false);
                xAxis.setGranularity(1f);
                // Because group k spans k to k+1, centred labels on an axis from 0 to totalPeriods
                // put each month name under the middle of its pair. With 6 periods the axis runs 0
                // to 6 with 6 labels.
                xAxis.setCenterAxisLabels(true);
                xAxis.setAxisMinimum(0f);
                xAxis.setAxisMaximum(totalPeriods);
                xAxis.setLabelCount(totalPeriods);
                xAxis.setTextColor(Color.parseColor("#555555"));
                xAxis.setTextSize(10f);

                YAxis leftAxis = barChartPredicted.getAxisLeft();
                leftAxis.setTextColor(Color.parseColor("#777777"));
                leftAxis.setTextSize(9f);
                // The y axis starts at zero, which matches months without a prediction being drawn
                // as zero bars.
                leftAxis.setAxisMinimum(0f);

                barChartPredicted.getAxisRight().setEnabled(false);
                barChartPredicted.setData(barData);
                barChartPredicted.getDescription().setEnabled(false);
                barChartPredicted.getLegend().setEnabled(true);
                barChartPredicted.getLegend().setTextColor(Color.parseColor("#555555"));
                barChartPredicted.getLegend().setTextSize(11f);
                barChartPredicted.getLegend().setHorizontalAlignment(
                        Legend.LegendHorizontalAlignment.CENTER);
                // animateY grows the bars over 800 ms. invalidate forces a redraw with the new
                // data.
                barChartPredicted.animateY(800);
                barChartPredicted.invalidate();
            }

            // The chart keeps its previous state, which is empty on first load.
            @Override
            public void onFailure(String errorMessage) {
                // Non-fatal - the rest of the screen (recommended stock) still works.
            }
        });
    }
}
