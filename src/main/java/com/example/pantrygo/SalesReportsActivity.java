/*
 * Shows sales figures for a chosen period: tab toggles, a revenue card, a trend line chart, a
 * top-products list, and recent transactions that open a receipt dialog. onCreate leaves at once
 * for stockroom accounts, otherwise binds views and calls selectPeriod("today") then
 * loadRecentTransactions. selectPeriod stores the period in currentPeriod, restyles the tabs and
 * requests a summary; the callback drops responses whose period no longer matches currentPeriod,
 * fills the text views, then passes the trend to setupLineChart and the products to
 * populateTopProducts. Tapping a recent row fetches a SaleDetail, and the receipt view is built
 * from it with addTotalRow.
 */
package com.example.pantrygo;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SalesReportsActivity extends AppCompatActivity {

    private TextView btnPeriodToday, btnPeriodWeekly, btnPeriodMonthly;
    // Hero card
    private TextView tvRevenue, tvRevenueChange, tvTransactionCount, tvAvgPerTransaction;
    // Stat cards
    private TextView tvAvgSale;
    // Section titles and empty states
    private TextView tvTrendTitle, tvTrendEmptyState, tvTopProductsEmptyState,
            tvRecentEmptyState;
    private LineChart lineChart;
    // Lists
    private LinearLayout containerTopProducts, containerRecentTransactions;

    /**
     * Last period requested, "today", "week" or "month"; loadSummary compares responses against it
     * and setupLineChart reads it to choose the tap hint.
     */
    private String currentPeriod = "today";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stockroom accounts can't view sales reports.
        if (PantryGoApiClient.isStockroom()) {
            // The check runs before setContentView, and the return is needed because finish() does
            // not stop this method: the view lookups below would otherwise run with no layout set.
            Toast.makeText(this, "Sales Reports isn't available for your account", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        setContentView(R.layout.activity_sales_reports);

        // Apply mobile navbar adjustment
        EdgeInsets.applyToBottomNav(this, R.id.bottomNavigationView);
        AssistantButton.attach(this, "Sales & Reports");
        // Give the header status bar clearance.
        EdgeInsets.applyToTopBarMargin(this, R.id.headerLayout);

        // Find views
        btnPeriodToday = findViewById(R.id.btnPeriodToday);
        btnPeriodWeekly = findViewById(R.id.btnPeriodWeekly);
        btnPeriodMonthly = findViewById(R.id.btnPeriodMonthly);
        tvRevenue = findViewById(R.id.tvRevenue);
        tvRevenueChange = findViewById(R.id.tvRevenueChange);
        tvTransactionCount = findViewById(R.id.tvTransactionCount);
        tvAvgPerTransaction = findViewById(R.id.tvAvgPerTransaction);
        tvAvgSale = findViewById(R.id.tvAvgSale);
        tvTrendTitle = findViewById(R.id.tvTrendTitle);
        tvTrendEmptyState = findViewById(R.id.tvTrendEmptyState);
        tvTopProductsEmptyState = findViewById(R.id.tvTopProductsEmptyState);
        tvRecentEmptyState = findViewById(R.id.tvRecentEmptyState);
        lineChart = findViewById(R.id.lineChart);
        containerTopProducts = findViewById(R.id.containerTopProducts);
        containerRecentTransactions = findViewById(R.id.containerRecentTransactions);

        // Header back button
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        // Period tabs
        btnPeriodToday.setOnClickListener(v -> selectPeriod("today"));
        btnPeriodWeekly.setOnClickListener(v -> selectPeriod("week"));
        btnPeriodMonthly.setOnClickListener(v -> selectPeriod("month"));

        // Bottom Navigation
        findViewById(R.id.navHome).setOnClickListener(v -> goTo(DashboardActivity.class));
        // The Scan tab goes to DashboardActivity, the same destination as Home.
        findViewById(R.id.navScan).setOnClickListener(v -> goTo(DashboardActivity.class));
        findViewById(R.id.navInventory).setOnClickListener(v -> goTo(InventoryActivity.class));
        findViewById(R.id.navCart).setOnClickListener(v -> goTo(CartActivity.class));
        findViewById(R.id.navProfile).setOnClickListener(v -> goTo(ProfileActivity.class));

        // Initial load
        selectPeriod("today");
        // Recent transactions are fetched once here and do not depend on the period, so switching
        // tabs never reloads them.
        loadRecentTransactions();
    }

    private void goTo(Class<?> destination) {
        Intent intent = new Intent(this, destination);
        // CLEAR_TOP with SINGLE_TOP brings an existing instance of the destination forward and
        // finishes activities above it instead of stacking a new copy; the zero transitions make
        // it look like a tab switch.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    // ---------------- PERIOD TOGGLE ----------------

    private void selectPeriod(String period) {
        // Must be set before loadSummary so the stale-response check in onSuccess compares against
        // the new period.
        currentPeriod = period;
        highlightPeriodTab(btnPeriodToday, period.equals("today"));
        highlightPeriodTab(btnPeriodWeekly, period.equals("week"));
        highlightPeriodTab(btnPeriodMonthly, period.equals("month"));
        // Any period other than "today" or "week" gets the month title.
        tvTrendTitle.setText(period.equals("today") ? "Today's Revenue Trend"
                : period.equals("week") ? "This Week's Revenue Trend" : "This Month's Revenue Trend");
        loadSummary(period);
    }

    /** Highlights the selected period tab and dims the others. */
    private void highlightPeriodTab(TextView tab, boolean selected) {
        // Background resource 0 clears the background on unselected tabs; colors are ARGB, opaque
        // black when selected and grey otherwise.
        tab.setBackgroundResource(selected ? R.drawable.bg_toggle_selected : 0);
        tab.setTextColor(selected ? 0xFF000000 : 0xFF555555);
    }

    // ---------------- LOAD SUMMARY (hero, stats, chart, top products) ----------------

    private void loadSummary(String period) {
        PantryGoApiClient.getSalesSummary(period, new PantryGoApiClient.SalesSummaryCallback() {
            @Override
            public void onSuccess(SalesSummary summary) {
                // If the user already switched to a different period while this
                // request was in flight, ignore its (now-stale) response.
                if (!period.equals(currentPeriod)) return;

                // Locale.US fixes the grouping comma and decimal point whatever the device locale,
                // e.g. revenue 12345.5 shows as "₱12,345.50".
                tvRevenue.setText(String.format(Locale.US, "₱%,.2f", summary.revenue));
                tvTransactionCount.setText(String.valueOf(summary.transactionCount));
                // The average is rounded to a whole amount here, e.g. 1234.56 shows as "₱1,235".
                tvAvgSale.setText(String.format(Locale.US, "₱%,.0f", summary.avgSale));
                tvAvgPerTransaction.setText(String.format(Locale.US, "avg ₱%,.0f/txn", summary.avgSale));
                // Zero or positive changes get an explicit "+", negatives already print their
                // minus, and comparisonLabel follows after a space, e.g. 12.4 gives "+12% " then
                // the label.
                tvRevenueChange.setText(String.format(Locale.US, "%s%.0f%% %s",
                        summary.percentChange >= 0 ? "+" : "", summary.percentChange, summary.comparisonLabel));
                // Green for zero or growth and red for a drop, using the same sign test as the "+"
                // prefix.
                tvRevenueChange.setTextColor(summary.percentChange >= 0 ? 0xFF1B5E20 : 0xFFC62828);
                tvRevenueChange.invalidate();

                // Both sections are rebuilt on every accepted summary, so they reflect the period
                // now selected.
                setupLineChart(summary.trend);
                populateTopProducts(summary.topProducts);
            }

            @Override
            public void onFailure(String message) {
                // On failure the previous period's figures stay on screen; only a toast reports
                // the error.
                Toast.makeText(SalesReportsActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    // ---------------- LOAD RECENT TRANSACTIONS ----------------

    private void loadRecentTransactions() {
        PantryGoApiClient.getRecentTransactions(5, new PantryGoApiClient.RecentTransactionsCallback() {
            @Override
            public void onSuccess(List<RecentTransaction> transactions) {
                // Clearing first makes each response replace the rows instead of appending to
                // them.
                containerRecentTransactions.removeAllViews();
                tvRecentEmptyState.setVisibility(transactions.isEmpty() ? View.VISIBLE : View.GONE);
                LayoutInflater inflater = LayoutInflater.from(SalesReportsActivity.this);
                for (RecentTransaction t : transactions) {
                    View row = inflater.inflate(R.layout.item_recent_transaction, containerRecentTransactions, false);
                    ((TextView) row.findViewById(R.id.tvReceiptNumber)).setText(t.receiptNumber);
                    ((TextView) row.findViewById(R.id.tvDateTime)).setText(t.createdAt);
                    ((TextView) row.findViewById(R.id.tvAmount)).setText(String.format(Locale.US, "₱%,.2f", t.total));
                    ((TextView) row.findViewById(R.id.tvPaymentMethod)).setText(t.paymentMethod);
                    // Ripple feedback; tapping a row opens its receipt.
                    TypedValue ripple = new TypedValue();
                    // Resolves the theme's selectableItemBackground attribute to a drawable
                    // resource id so each row shows the platform press ripple.
                    getTheme().resolveAttribute(android.R.attr.selectableItemBackground, ripple, true);
                    row.setBackgroundResource(ripple.resourceId);
                    // The lambda captures this iteration's transaction, so each row opens its own
                    // receipt.
                    row.setOnClickListener(v -> showSaleReceipt(t));
                    containerRecentTransactions.addView(row);
                }
            }

            @Override
            public void onFailure(String message) {
                Toast.makeText(SalesReportsActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    // ---------------- SALE RECEIPT ----------------

    /** Fetches the sale's line items and shows them in a receipt dialog. */
    private void showSaleReceipt(RecentTransaction transaction) {
        // Ids of zero or below make no request, so the tap does nothing.
        if (transaction.id <= 0) return;
        PantryGoApiClient.getSaleDetail(transaction.id, new PantryGoApiClient.SaleDetailCallback() {
            @Override
            public void onSuccess(SaleDetail sale) {
                // The response can arrive after the screen is closing, and showing a dialog on a
                // finishing or destroyed activity would fail, so it is dropped.
                if (isFinishing() || isDestroyed()) return;
                // Inflated with a null parent because the dialog supplies the container through
                // setView.
                View view = LayoutInflater.from(SalesReportsActivity.this)
                        .inflate(R.layout.dialog_sale_receipt, null);
                ((TextView) view.findViewById(R.id.tvSaleReceiptNumber)).setText(sale.receiptNumber);
                ((TextView) view.findViewById(R.id.tvSaleDateTime)).setText(formatSaleTime(sale.createdAt));
                // Role "Admin" is displayed as "Owner" and other roles pass through; an empty role
                // drops the parenthesized part, e.g. "Cashier: <name> (Owner)" versus "Cashier:
                // <name>".
                String role = "Admin".equals(sale.cashierRole) ? "Owner" : sale.cashierRole;
                ((TextView) view.findViewById(R.id.tvSaleCashier)).setText(
                        "Cashier: " + sale.cashierName + (role.isEmpty() ? "" : " (" + role + ")"));

                // Dynamic line items.
                LinearLayout itemsContainer = view.findViewById(R.id.containerSaleItems);
                LayoutInflater inflater = LayoutInflater.from(SalesReportsActivity.this);
                for (SaleDetail.Line line : sale.lines) {
                    // attachToRoot is false so the row gets the container's layout params but is
                    // added explicitly below.
                    View row = inflater.inflate(R.layout.item_receipt_line, itemsContainer, false);
                    ((TextView) row.findViewById(R.id.tvReceiptLineName)).setText(line.name);
                    ((TextView) row.findViewById(R.id.tvReceiptLineDetail)).setText(
                            String.format(Locale.US, "₱%.2f × %d", line.unitPrice, line.quantity));
                    ((TextView) row.findViewById(R.id.tvReceiptLineTotal)).setText(
                            String.format(Locale.US, "₱%.2f", line.lineTotal));
                    itemsContainer.addView(row);
                }

                LinearLayout totals = view.findViewById(R.id.containerSaleTotals);
                // Rows appear in this order, with Total and Change in bold; each amount is
                // formatted as stored, with no sign change.
                addTotalRow(totals, "Subtotal", sale.subtotal, false);
                addTotalRow(totals, "Discount", sale.discount, false);
                addTotalRow(totals, "Total", sale.total, true);
                addTotalRow(totals, "Payment (" + sale.paymentMethod + ")", sale.amountReceived, false);
                addTotalRow(totals, "Change", sale.changeAmount, true);

                // A null listener on Close simply dismisses the dialog.
                new AlertDialog.Builder(SalesReportsActivity.this)
                        .setView(view)
                        .setPositiveButton("Close", null)
                        .show();
            }

            @Override
            public void onFailure(String message) {
                Toast.makeText(SalesReportsActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /** A label/amount totals row, emphasized when [bold]. */
    private void addTotalRow(LinearLayout container, String label, double amount, boolean bold) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // Padding values are raw pixels, not dp.
        row.setPadding(0, 4, 0, 4);

        TextView tvLabel = new TextView(this);
        tvLabel.setText(label);
        tvLabel.setTextColor(bold ? 0xFF000000 : 0xFF555555);
        // setTextSize(float) interprets the value in sp.
        tvLabel.setTextSize(14);

        TextView tvAmount = new TextView(this);
        tvAmount.setText(String.format(Locale.US, "₱%,.2f", amount));
        tvAmount.setTextColor(bold ? 0xFF000000 : 0xFF555555);
        tvAmount.setTextSize(14);
        tvAmount.setGravity(android.view.Gravity.END);

        if (bold) {
            tvLabel.setTypeface(null, android.graphics.Typeface.BOLD);
            tvAmount.setTypeface(null, android.graphics.Typeface.BOLD);
        }

        // Zero width with weight 1 lets the label take all remaining space, pushing the amount to
        // the right edge.
        row.addView(tvLabel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        row.addView(tvAmount, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        container.addView(row);
    }

    /** Reformats a "yyyy-MM-dd'T'HH:mm:ss" sale time as "August 25, 2026 · 3:14 PM",
     *  falling back to the raw string if it can't be parsed. */
    private static String formatSaleTime(String isoTime) {
        // Any exception falls back to the raw string. parse reads only the leading pattern, so
        // trailing text after the seconds is ignored, and the time is read and printed in the
        // device's default time zone.
        try {
            SimpleDateFormat in = new SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            Date date = in.parse(isoTime);
            SimpleDateFormat out = new SimpleDateFormat(
                    "MMMM d, yyyy · h:mm a", Locale.US);
            return out.format(date);
        } catch (Exception e) {
            return isoTime;
        }
    }

    // ---------------- POPULATE TOP PRODUCTS ----------------

    private void populateTopProducts(List<TopProduct> topProducts) {
        containerTopProducts.removeAllViews();
        tvTopProductsEmptyState.setVisibility(topProducts.isEmpty() ? View.VISIBLE : View.GONE);
        LayoutInflater inflater = LayoutInflater.from(this);
        // Rank starts at 1 and follows list order, so the order the list arrives in decides the
        // ranking.
        int rank = 1;
        for (TopProduct product : topProducts) {
            View row = inflater.inflate(R.layout.item_top_product, containerTopProducts, false);
            ((TextView) row.findViewById(R.id.tvRank)).setText(String.valueOf(rank));
            ((TextView) row.findViewById(R.id.tvProductName)).setText(product.name);
            ((TextView) row.findViewById(R.id.tvQuantity)).setText(product.quantity + " pcs");
            ((TextView) row.findViewById(R.id.tvProductRevenue)).setText(
                    String.format(Locale.US, "₱%,.2f", product.revenue));
            containerTopProducts.addView(row);
            rank++;
        }
    }

    // ---------------- LINE CHART ----------------

    private void setupLineChart(List<TrendPoint> trend) {
        // Emptiness is decided by the sum: an empty list or a trend whose values add up to zero
        // shows the empty state instead of a flat line.
        double total = 0;
        for (TrendPoint p : trend) total += p.value;
        boolean hasData = total > 0;
        lineChart.setVisibility(hasData ? View.VISIBLE : View.GONE);
        tvTrendEmptyState.setVisibility(hasData ? View.GONE : View.VISIBLE);
        // The selection line is hidden with the chart when there is nothing to tap.
        findViewById(R.id.tvChartSelection).setVisibility(hasData ? View.VISIBLE : View.GONE);
        if (!hasData) return;

        // Clear any selection left over from the previous period.
        lineChart.highlightValues(null);

        ArrayList<Entry> entries = new ArrayList<>();
        String[] labels = new String[trend.size()];
        for (int i = 0; i < trend.size(); i++) {
            // x is the list index, not a time value; the listener and IndexAxisValueFormatter both
            // map x back to trend by index, e.g. x=2 is trend.get(2).
            entries.add(new Entry(i, (float) trend.get(i).value));
            labels[i] = trend.get(i).label;
        }

        LineDataSet dataSet = new LineDataSet(entries, "Revenue");
        dataSet.setColor(Color.parseColor("#0B2B5B"));
        dataSet.setCircleColor(Color.parseColor("#0B2B5B"));
        dataSet.setLineWidth(2f);
        dataSet.setCircleRadius(3f);
        dataSet.setDrawValues(false);
        dataSet.setDrawFilled(true);
        dataSet.setFillColor(Color.parseColor("#0B2B5B"));
        // Fill alpha runs 0 to 255, so 30 gives only a faint tint under the line.
        dataSet.setFillAlpha(30);
        // The tapped point is highlighted in green.
        dataSet.setHighLightColor(Color.parseColor("#2E7D32"));
        // Only the vertical highlight line is drawn for the tapped point.
        dataSet.setDrawHorizontalHighlightIndicator(false);

        // Details of the tapped point are shown in a text line below the chart.
        TextView tvSelection = findViewById(R.id.tvChartSelection);
        String defaultHint;
        // Per these hints, a trend point is an hour for today, a day for the week and a week for
        // the month.
        if (currentPeriod.equals("today")) {
            defaultHint = "Tap a point to see that hour's sales";
        } else if (currentPeriod.equals("week")) {
            defaultHint = "Tap a point to see that day's sales";
        } else {
            defaultHint = "Tap a point to see that week's sales";
        }
        tvSelection.setText(defaultHint);
        // A new listener replaces the old one on each summary, so the captured trend and
        // defaultHint always belong to the latest data.
        lineChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                // Casting the float x back to int recovers the index assigned in the entries loop.
                TrendPoint p = trend.get((int) e.getX());
                String msg = p.label + ": " + String.format(Locale.US, "₱%,.2f", p.value);
                // A negative count is left out of the message; exactly 1 gets the singular word,
                // e.g. "<label>: ₱1,250.00 · 1 transaction".
                if (p.count >= 0) {
                    msg += " · " + p.count + (p.count == 1 ? " transaction" : " transactions");
                }
                tvSelection.setText(msg);
            }

            @Override
            public void onNothingSelected() {
                tvSelection.setText(defaultHint);
            }
        });

        XAxis xAxis = lineChart.getXAxis();
        xAxis.setValueFormatter(new IndexAxisValueFormatter(labels));
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        // Granularity 1 keeps the axis from labeling fractional x positions between points.
        xAxis.setGranularity(1f);
        xAxis.setTextColor(Color.parseColor("#555555"));
        xAxis.setTextSize(9f);
        // Label every trend point; tilt the labels when there are more than 6.
        xAxis.setLabelCount(labels.length);
        // Pin the x-axis range closely around the first and last data points.
        xAxis.setAxisMinimum(-0.3f);
        // With 7 points the range runs from -0.3 to 6.3, leaving a small margin beyond the first
        // and last point.
        xAxis.setAxisMaximum(labels.length - 0.7f);
        xAxis.setLabelRotationAngle(labels.length > 6 ? -45f : 0f);

        YAxis leftAxis = lineChart.getAxisLeft();
        leftAxis.setTextColor(Color.parseColor("#777777"));
        leftAxis.setTextSize(9f);
        // Fixing the minimum at 0 keeps the baseline from auto-scaling up to the lowest point.
        leftAxis.setAxisMinimum(0f);
        lineChart.getAxisRight().setEnabled(false);

        lineChart.setData(new LineData(dataSet));
        lineChart.getDescription().setEnabled(false);
        lineChart.getLegend().setEnabled(false);
        // The left-to-right reveal replays over 600 ms each time a period's data is shown.
        lineChart.animateX(600);
        lineChart.invalidate();
    }
}
