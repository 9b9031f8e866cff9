/*
 * Runs the store dashboard, which shows today's revenue chart, summary counts, an inventory alert
 * popup, a bell badge and a scan hub. onCreate wires navigation and loads the date and seasonal
 * banner once. onResume and onRealtimeChange reload the store name, sales summary, inventory
 * alerts and unread count. Each scan starts at openScanner, which stores pendingScanMode before
 * launching the scanner. The result callback branches on that mode to a refill request, a sale or
 * cart add, or a stock intake. Stock intake ends in ToInventoryDialog, addStock and
 * BatchAddedActivity, whose result can reopen the scanner in the same mode.
 */
package com.example.pantrygo;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * onRealtimeChange repeats the four data loads from onResume. It does not prefetch insights or
 * reschedule the bell poll.
 */
public class DashboardActivity extends AppCompatActivity implements RealtimeClient.Listener {

    // One popup per app session: this static flag is shared across all DashboardActivity
    // instances, so the popup shows once and then stays quiet until the app restarts.
    private static boolean inventoryAlertShownThisSession = false;

    /**
     * In this mode each scan reopens the scanner at once, so items pile up in Cart until the user
     * backs out. The payment screen is not opened per item.
     */
    private static final String MODE_ADD_TO_CART = "add_to_cart";

    /**
     * Found once in onCreate. setupLineChart replaces its data and its tap listener on every sales
     * summary load.
     */
    private LineChart lineChart;
    /**
     * Set from the box flag returned by resolveStockBarcode. openToInventoryDialog copies it into
     * the dialog's product and resets it to false.
     */
    private boolean scannedBox;

    /**
     * Written only by openScanner. It is read by the scanner result, manual entry, addScannedStock
     * and the batch screen's "scan another" result. Starting at "new" means an unset mode falls
     * into the stock intake path.
     */
    private String pendingScanMode = "new";

    /**
     * Refill scans only look up existing products and open a refill request. They never add stock
     * or touch the cart.
     */
    private static final String MODE_REFILL = "refill";

    /**
     * Registered as a field initializer because AndroidX requires result launchers to be
     * registered before the activity is started. The callback reads pendingScanMode as it stands
     * when the scanner returns.
     */
    private final ActivityResultLauncher<Intent> scannerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Worked out before the result checks because a cancelled scanner in cart mode
                // still has to close out the cart round.
                boolean addToCartMode = MODE_ADD_TO_CART.equals(pendingScanMode);
                // The scanner is reopened after every cart scan, so backing out of it is the
                // normal way a cart round ends. Any other mode simply stops here.
                if (result.getResultCode() != RESULT_OK || result.getData() == null) {
                    if (addToCartMode) finishCartScanning(); // user backed out - see what they got
                    return;
                }
                // The manual entry flag wins over any code, so a result carrying both is treated
                // as a manual request.
                if (result.getData().getBooleanExtra("extra_manual_entry", false)) {
                    handleManualEntryRequest();
                    return;
                }
                String scannedCode = result.getData().getStringExtra("extra_scanned_code");
                // A successful result with no code is handled like a cancel.
                if (scannedCode == null) {
                    if (addToCartMode) finishCartScanning();
                    return;
                }
                if (MODE_REFILL.equals(pendingScanMode)) {
                    handleRefillScan(scannedCode);
                } else if (MODE_QUICK_SALE.equals(pendingScanMode) || addToCartMode) {
                    handleSellScan(scannedCode, pendingScanMode);
                } else {
                    // Any other mode, including "existing", "new" and the default, goes through
                    // box or unit barcode resolution before the product lookup.
                    handleUnifiedScan(scannedCode); // existing / new
                }
            }
    );

    /**
     * A quick sale rings up one item. The first item in an empty cart opens PaymentActivity, and
     * later ones open the cart.
     */
    private static final String MODE_QUICK_SALE = "quick_sale";

    /** A blocker message if this product can't be sold right now, else null. */
    private String sellBlocker(ProductEntity product) {
        if (product.displayQuantity <= 0) {
            return product.name + " is in the Stockroom, not on display yet";
        }
        // An empty or unparseable price parses to 0 and blocks the sale, the same as a price of
        // exactly 0.
        if (parsePriceOrZero(product.sellingPrice) <= 0) {
            return product.name + " has no selling price yet - set one in Inventory";
        }
        // The +1 is the unit about to be added. With displayQuantity 3 and 3 already in the cart,
        // 3 + 1 > 3 blocks with "Only 3 … left in stock". With 2 in the cart, 2 + 1 = 3 passes.
        int alreadyInCart = cartQuantityOf(product.barcode);
        if (alreadyInCart + 1 > product.displayQuantity) {
            return "Only " + product.displayQuantity + " " + product.name + " left in stock";
        }
        return null;
    }

    /**
     * Scans the cart lines in order and returns the quantity of the first line with the same
     * barcode. It returns 0 when the product is not in the cart yet.
     */
    private int cartQuantityOf(String barcode) {
        for (CartItem item : Cart.getItems()) {
            if (item.barcode.equals(barcode)) return item.quantity;
        }
        return 0;
    }

    /** Cart-mode barcode lookups still running while the scanner is reopened. */
    private int cartLookupsInFlight = 0;
    /** Successful adds this cart-scanning round - decides if we end by opening the cart. */
    private int cartScanAddedCount = 0;

    /**
     * Replaced each time openToInventoryDialog shows a dialog. The expiry, name and pack scanner
     * results write into whichever dialog was opened last.
     */
    private ToInventoryDialog.Handle activeDialogHandle;

    /**
     * The OCR date is applied only on a successful result with data, a detected string and an open
     * dialog. Otherwise the dialog's expiry field is left as it was.
     */
    private final ActivityResultLauncher<Intent> dialogExpiryScannerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    String detectedDate = result.getData().getStringExtra("extra_expiry_text");
                    if (detectedDate != null && activeDialogHandle != null) {
                        activeDialogHandle.setExpiry(detectedDate);
                        // The toast asks for a manual check because the detected text goes into
                        // the field unverified.
                        Toast.makeText(this, "Detected \"" + detectedDate + "\" - please check it against the package", Toast.LENGTH_LONG).show();
                    }
                }
            }
    );

    /**
     * Works like the expiry launcher but fills the product name field from
     * ProductNameScannerActivity.
     */
    private final ActivityResultLauncher<Intent> dialogNameScannerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    String detectedName = result.getData().getStringExtra("extra_name_text");
                    if (detectedName != null && activeDialogHandle != null) {
                        activeDialogHandle.setName(detectedName);
                        Toast.makeText(this, "Detected \"" + detectedName + "\" - please check it against the package", Toast.LENGTH_LONG).show();
                    }
                }
            }
    );

    // Unread-notifications badge on the bell: poll while the dashboard is in the foreground.
    private static final long BELL_POLL_MS = 15_000;
    /**
     * Bound to the main looper so refreshBellBadge and each repost run on the UI thread.
     */
    private final Handler bellHandler = new Handler(Looper.getMainLooper());
    /**
     * Each run refreshes the badge and posts itself again 15 s later. onPause removes it to stop
     * polling off-screen, and onResume removes it before reposting so only one chain runs.
     */
    private final Runnable bellPoll = new Runnable() {
        @Override public void run() {
            refreshBellBadge();
            bellHandler.postDelayed(this, BELL_POLL_MS);
        }
    };

    /**
     * Items with 0 to 30 days left count as expiring soon for the summary card. The popup narrows
     * this further to the owner's alertDaysBefore.
     */
    private static final int EXPIRING_SOON_WINDOW_DAYS = 30;

    /**
     * Shared formatter for the expiry date shown in each alert row's subtitle. It uses abbreviated
     * month, day and four-digit year in US locale.
     */
    private final SimpleDateFormat alertDisplayFormat = new SimpleDateFormat("MMM d, yyyy", Locale.US);

    /**
     * A pack barcode scan fills the open dialog's pack field directly, with no confirmation toast.
     * A cancelled scan or missing code leaves the field unchanged.
     */
    private final ActivityResultLauncher<Intent> dialogPackScannerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == RESULT_OK && result.getData() != null && activeDialogHandle != null) {
                    String packCode = result.getData().getStringExtra("extra_scanned_code");
                    if (packCode != null) {
                        activeDialogHandle.setPackBarcode(packCode);
                    }
                }
            }
    );

    /**
     * BatchAddedActivity returns RESULT_FIRST_USER to ask for another scan. Any other result just
     * leaves the user on the dashboard.
     */
    private final ActivityResultLauncher<Intent> batchAddedLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // RESULT_FIRST_USER: the user asked to scan another item.
                if (result.getResultCode() == RESULT_FIRST_USER) {
                    // Reopens in whatever mode pendingScanMode held when the batch was saved.
                    openScanner(pendingScanMode);
                }
            }
    );

    /**
     * Selling and refilling need a product that already exists, so they ask for a barcode to look
     * up. Stock modes open an empty intake dialog instead, keyed by "MANUAL" plus the current time
     * in milliseconds so each manual product gets a distinct code.
     */
    private void handleManualEntryRequest() {
        if (MODE_QUICK_SALE.equals(pendingScanMode) || MODE_ADD_TO_CART.equals(pendingScanMode)
                || MODE_REFILL.equals(pendingScanMode)) {
            showManualBarcodeLookupDialog();
        } else {
            openToInventoryDialog("MANUAL" + System.currentTimeMillis(), "", null, "", "", 0);
        }
    }

    /**
     * The input accepts digits only. The typed code then follows the same path a scanned code
     * would in the current mode.
     */
    private void showManualBarcodeLookupDialog() {
        EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setHint("Barcode number");
        new AlertDialog.Builder(this)
                .setTitle("Enter Barcode")
                .setView(input)
                .setPositiveButton("Look Up", (d, which) -> {
                    String typed = input.getText().toString().trim();
                    // The dialog still closes on an empty entry because AlertDialog dismisses on
                    // its positive button. The user must start over.
                    if (typed.isEmpty()) {
                        Toast.makeText(this, "Enter a barcode number", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Add-to-cart reaches handleSellScan here too, so a manual entry in that mode
                    // also reopens the live scanner.
                    if (MODE_REFILL.equals(pendingScanMode)) {
                        handleRefillScan(typed);
                    } else {
                        handleSellScan(typed, pendingScanMode);
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Holds one-time setup: layout, insets, click wiring, plus the date and seasonal banner, which
     * are not refreshed on resume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        EdgeInsets.applyToBottomNav(this, R.id.bottomNavigationView);
        AssistantButton.attach(this, "Dashboard");
        EdgeInsets.applyToTopBar(this, R.id.scrollContainer);
        lineChart = findViewById(R.id.lineChart);

        // Both loads are asynchronous and fill their views when the API answers.
        loadTodayDate();
        loadSeasonalAlert();

        // The bell opens the notification list. The badge count itself is handled by
        // refreshBellBadge and the poll.
        findViewById(R.id.ivBell).setOnClickListener(v -> startActivity(new Intent(this, NotificationsActivity.class)));

        // The monitoring card opens with no "tab" extra, so InventoryMonitoringActivity picks its
        // own starting tab.
        findViewById(R.id.cardInventoryMonitoring).setOnClickListener(v -> startActivity(new Intent(this, InventoryMonitoringActivity.class)));

        // Summary cards open InventoryMonitoringActivity pre-opened to a specific tab.
        findViewById(R.id.cardExpired).setOnClickListener(v -> {
            Intent i = new Intent(this, InventoryMonitoringActivity.class);
            i.putExtra("tab", "expired");
            startActivity(i);
        });
        findViewById(R.id.cardExpiringSoon).setOnClickListener(v -> {
            Intent i = new Intent(this, InventoryMonitoringActivity.class);
            i.putExtra("tab", "expiring");
            startActivity(i);
        });
        // Total products card opens the full Inventory screen, not the monitoring tabs.
        findViewById(R.id.cardTotalProducts).setOnClickListener(v -> startActivity(new Intent(this, InventoryActivity.class)));
        findViewById(R.id.cardLowStocks).setOnClickListener(v -> {
            Intent i = new Intent(this, InventoryMonitoringActivity.class);
            i.putExtra("tab", "low_stock");
            startActivity(i);
        });

        // The sales card and the "view full report" link both open the same reports screen.
        findViewById(R.id.cardSalesReports).setOnClickListener(v -> startActivity(new Intent(this, SalesReportsActivity.class)));
        findViewById(R.id.cardSmartInsights).setOnClickListener(v -> startActivity(new Intent(this, SmartInsightsActivity.class)));

        findViewById(R.id.tvViewFullReport).setOnClickListener(v -> startActivity(new Intent(this, SalesReportsActivity.class)));

        // Scanning does not start directly. The action sheet picks the mode first.
        findViewById(R.id.navScan).setOnClickListener(v -> showScanActionDialog());
        findViewById(R.id.tvViewPredictions).setOnClickListener(v -> startActivity(new Intent(this, SeasonalPredictionsActivity.class)));

        // overridePendingTransition(0, 0) drops the transition animation so bottom nav switches
        // look like tab changes.
        findViewById(R.id.navInventory).setOnClickListener(v -> {
            startActivity(new Intent(this, InventoryActivity.class));
            overridePendingTransition(0, 0);
        });
        findViewById(R.id.navHome).setOnClickListener(v -> {
            // CLEAR_TOP|SINGLE_TOP bring the existing dashboard instance forward instead of
            // stacking a fresh copy on every tab-hop.
            Intent i = new Intent(this, DashboardActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
            overridePendingTransition(0, 0);
        });
        // Cart and profile use the same CLEAR_TOP and SINGLE_TOP flags as home, so an existing
        // instance is reused.
        findViewById(R.id.navCart).setOnClickListener(v -> {
            Intent i = new Intent(this, CartActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
            overridePendingTransition(0, 0);
        });
        findViewById(R.id.navProfile).setOnClickListener(v -> {
            Intent i = new Intent(this, ProfileActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
            overridePendingTransition(0, 0);
        });
    }

    /**
     * Runs on every return to the dashboard, so counts and revenue reflect changes made on other
     * screens.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadStoreName();
        loadTodaySummary();
        loadInventoryAlerts();
        refreshBellBadge();
        // Started here so SmartInsightsActivity can have its data ready before the user opens it.
        SmartInsightsActivity.prefetch();

        // The first poll fires 15 s from now, since refreshBellBadge has just run.
        bellHandler.removeCallbacks(bellPoll);
        bellHandler.postDelayed(bellPoll, BELL_POLL_MS);
    }

    @Override
    protected void onPause() {
        super.onPause();
        bellHandler.removeCallbacks(bellPoll);
    }

    /**
     * Reloads the same data as onResume without touching the poll timer, so an update arriving
     * while paused does not restart polling.
     */
    @Override
    public void onRealtimeChange() {
        loadStoreName();
        loadTodaySummary();
        loadInventoryAlerts();
        refreshBellBadge();
    }

    /** Today's revenue, transaction count and the hour-by-hour sales chart. */
    private void loadTodaySummary() {
        PantryGoApiClient.getSalesSummary("today", new PantryGoApiClient.SalesSummaryCallback() {
            @Override
            public void onSuccess(SalesSummary summary) {
                TextView todayRevenue = findViewById(R.id.tvDashboardTodayRevenue);
                // Formats with a peso sign, thousands grouping and two decimals, so 12345.5 shows
                // as "₱12,345.50".
                todayRevenue.setText(String.format(Locale.US, "\u20B1%,.2f", summary.revenue));
                TextView todayTxnCount = findViewById(R.id.tvDashboardTodayTxnCount);
                todayTxnCount.setText(summary.transactionCount + " transactions");
                setupLineChart(summary.trend);
            }

            @Override public void onFailure(String message) {}
        });
    }

    /** Top banner: top 3 products to stock up on for next month. */
    private void loadSeasonalAlert() {
        // Stockroom accounts don't get the seasonal banner.
        if (PantryGoApiClient.isStockroom()) {
            findViewById(R.id.bannerSeasonal).setVisibility(View.GONE);
            return;
        }
        PantryGoApiClient.getSeasonalAlert(3, new PantryGoApiClient.SeasonalAlertCallback() {
            @Override
            public void onSuccess(String nextMonth, List<String> topItemNames) {
                TextView title = findViewById(R.id.tvSeasonalTitle);
                TextView body = findViewById(R.id.tvSeasonalBody);
                // An empty list means there was too little history to predict, so a generic title
                // and a wait-and-see message are shown.
                if (topItemNames.isEmpty()) {
                    title.setText("SEASONAL ALERT");
                    body.setText("Not enough sales history yet to predict next month's demand - check back after a few weeks of sales.");
                } else {
                    title.setText("SEASONAL ALERT - " + nextMonth + " is on the way!");
                    // The names are combined by RecommendedStockItem.joinWithAnd and placed in the
                    // body sentence.
                    body.setText("Based on your store's own sales trends, stock up on "
                            + RecommendedStockItem.joinWithAnd(topItemNames) + " for " + nextMonth + ".");
                }
            }

            @Override public void onFailure(String message) {}
        });
    }

    /**
     * Today's sales, broken into hourly buckets - charts the shape of the day's sales as it
     * adds up.
     */
    private void setupLineChart(List<TrendPoint> trend) {
        final TextView tvSelection = findViewById(R.id.tvChartSelection);
        // Reset on every load so a stale selection from the previous data does not linger.
        tvSelection.setText("Tap a point to see that hour's sales");

        // With no points the chart is cleared and returns before a listener or axis is set.
        if (trend.isEmpty()) {
            lineChart.clear();
            return;
        }

        // x is the position in the list, not an hour value. Three buckets plot at x = 0, 1 and 2
        // whatever their labels say.
        ArrayList<Entry> entries = new ArrayList<>();
        String[] labels = new String[trend.size()];
        for (int i = 0; i < trend.size(); i++) {
            entries.add(new Entry(i, (float) trend.get(i).value));
            labels[i] = trend.get(i).label;
        }

        LineDataSet dataSet = new LineDataSet(entries, "Revenue");
        dataSet.setColor(Color.parseColor("#0B2B5B"));
        dataSet.setCircleColor(Color.parseColor("#0B2B5B"));
        dataSet.setLineWidth(2f);
        dataSet.setCircleRadius(3f);
        dataSet.setDrawCircleHole(false);
        dataSet.setDrawValues(false);
        dataSet.setDrawFilled(true);
        dataSet.setFillColor(Color.parseColor("#0B2B5B"));
        // Fill alpha is on a 0 to 255 scale, so 30 gives a faint band under the line.
        dataSet.setFillAlpha(30);
        dataSet.setHighLightColor(Color.parseColor("#2E7D32"));
        dataSet.setDrawHorizontalHighlightIndicator(false);

        lineChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                // The cast is exact because every entry was created with an integer x equal to its
                // index.
                TrendPoint point = trend.get((int) e.getX());
                String text = point.label + ": "
                        + String.format(Locale.US, "\u20B1%,.2f", point.value);
                // A negative count leaves out the transaction part. Count 1 gives "· 1
                // transaction", and count 4 gives "· 4 transactions".
                if (point.count >= 0) {
                    text += " \u00b7 " + point.count + (point.count == 1 ? " transaction" : " transactions");
                }
                tvSelection.setText(text);
            }

            @Override
            public void onNothingSelected() {
                tvSelection.setText("Tap a point to see that hour's sales");
            }
        });

        XAxis xAxis = lineChart.getXAxis();
        // IndexAxisValueFormatter shows labels[i] at x = i.
        xAxis.setValueFormatter(new IndexAxisValueFormatter(labels));
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        // Granularity 1 keeps labels off fractional x values, so no label sits between two points.
        xAxis.setGranularity(1f);
        xAxis.setTextColor(Color.parseColor("#555555"));
        xAxis.setTextSize(10f);
        xAxis.setLabelCount(labels.length);
        // Small negative/positive padding so the first/last label doesn't get clipped at the edges.
        xAxis.setAxisMinimum(-0.3f);
        // With 5 labels the x range is -0.3 to 4.3, so the points at 0 and 4 sit 0.3 units in from
        // each edge.
        xAxis.setAxisMaximum(labels.length - 0.7f);
        // Slant the labels when there are many points so they don't collide.
        xAxis.setLabelRotationAngle(labels.length > 6 ? -45f : 0f);

        YAxis leftAxis = lineChart.getAxisLeft();
        leftAxis.setTextColor(Color.parseColor("#777777"));
        leftAxis.setTextSize(9f);
        // The y axis is pinned to 0 so a day of similar hourly sums is not drawn as a steep swing.
        leftAxis.setAxisMinimum(0f);
        lineChart.getAxisRight().setEnabled(false);

        lineChart.setData(new LineData(dataSet));
        lineChart.getDescription().setEnabled(false);
        lineChart.getLegend().setEnabled(false);
        // Disable double-tap zoom and scaling so a casual double-tap doesn't accidentally
        // zoom the chart.
        lineChart.setDoubleTapToZoomEnabled(false);
        lineChart.setScaleEnabled(false);
        // animateX redraws as it runs. invalidate makes sure the new data is drawn even if the
        // animation is skipped.
        lineChart.animateX(600);
        lineChart.invalidate();
    }

    /**
     * Shows the cached name at once, then overwrites it when the refresh returns. A failed refresh
     * leaves the cached or fallback name in place.
     */
    private void loadStoreName() {
        TextView tvStoreName = findViewById(R.id.tvStoreName);
        tvStoreName.setText(displayableStoreName(PantryGoApiClient.getStoreName()));
        // Refresh the cached name from the API so the top bar isn't stuck on an old label.
        PantryGoApiClient.refreshStoreName(new PantryGoApiClient.StringCallback() {
            @Override public void onSuccess(String freshStoreName) {
                tvStoreName.setText(displayableStoreName(freshStoreName));
            }
            @Override public void onFailure(String message) {}
        });
    }

    /**
     * A null name shows the generic "My Grocery Store" label.
     */
    private String displayableStoreName(String storeName) {
        return storeName != null ? storeName : "My Grocery Store";
    }

    /**
     * Prefers the server's date. The device clock is used when the call fails or the date cannot
     * be parsed.
     */
    private void loadTodayDate() {
        PantryGoApiClient.getServerDate(new PantryGoApiClient.StringCallback() {
            @Override public void onSuccess(String isoDate) {
                Date parsed = parseIso(isoDate);
                setDateText(parsed != null ? parsed : new Date());
            }
            @Override public void onFailure(String message) {
                setDateText(new Date());
            }
        });
    }

    private void setDateText(Date date) {
        TextView tvDate = findViewById(R.id.tvDate);
        // Renders the full weekday, full month, two-digit day and year in US English.
        tvDate.setText(new SimpleDateFormat("EEEE, MMMM dd, yyyy", Locale.US).format(date));
    }

    /**
     * Returns null for null, empty or unparseable input. parse(String) ignores any text after the
     * yyyy-MM-dd part, so a longer timestamp still yields its date.
     */
    private Date parseIso(String isoDate) {
        if (isoDate == null || isoDate.isEmpty()) return null;
        try {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(isoDate);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Summary-card counts + the alert popup, all derived from the same product list,
     * fetched once so the numbers and the popup can't disagree with each other.
     */
    private void loadInventoryAlerts() {
        PantryGoApiClient.getServerDate(new PantryGoApiClient.StringCallback() {
            @Override public void onSuccess(String isoDate) {
                Date parsed = parseIso(isoDate);
                loadProductsForAlerts(parsed != null ? parsed : new Date());
            }
            @Override public void onFailure(String message) {
                loadProductsForAlerts(new Date());
            }
        });
    }

    private void loadProductsForAlerts(Date todayRaw) {
        // Read the owner's expiry-alert preferences up front so the popup below can limit
        // near-expiry items to the alert window.
        PantryGoApiClient.getExpiryAlertSettings((expiryAlertsOn, alertDaysBefore) ->
                loadProductsForAlerts(todayRaw, expiryAlertsOn, alertDaysBefore));
    }

    /**
     * Runs from the settings callback with today's raw date and the owner's alert switch and
     * window.
     */
    private void loadProductsForAlerts(final Date todayRaw, final boolean expiryAlertsOn,
            final int alertDaysBefore) {
        PantryGoApiClient.listProducts(null, null, new PantryGoApiClient.ProductListCallback() {
            @Override public void onSuccess(List<ProductEntity> products) {
                // Today is truncated to local midnight so daysUntil compares two midnights.
                Date today = startOfDay(todayRaw);

                List<MonitoringItem> expiredItems = new ArrayList<>();
                List<MonitoringItem> expiringSoonItems = new ArrayList<>();
                List<MonitoringItem> lowStockItems = new ArrayList<>();
                int totalProducts = 0;

                for (ProductEntity product : products) {
                    // "Total Products" counts only products with stock on hand.
                    if (product.quantity > 0) {
                        totalProducts++;
                    }

                    // A missing unit reads as "pcs". "On Display" is shortened to "Display", and
                    // other locations show as stored.
                    String unit = (product.unit != null && !product.unit.isEmpty()) ? product.unit : "pcs";
                    String locationLabel = "On Display".equals(product.location) ? "Display" : product.location;
                    // The shared row detail, such as "12 pcs · Display", is used by both the
                    // expiry rows and the low-stock rows.
                    String stockLine = product.quantity + " " + unit + " \u00b7 " + locationLabel;

                    // Null when the product has no expiry or it will not parse. Such products
                    // never appear as expired or expiring.
                    Integer days = daysUntil(product.expiryDate, today);
                    if (days != null) {
                        // parseIso cannot return null here because daysUntil just parsed the same
                        // string successfully.
                        String subtitle = alertDisplayFormat.format(parseIso(product.expiryDate)) + " \u00b7 " + stockLine;
                        // Past-date items with nothing left in stock are skipped entirely.
                        if (days >= 0 || product.quantity > 0) {
                            // A negative day count is shown as its magnitude, so an item expired
                            // three days ago reads "3d ago".
                            if (days < 0) {
                                expiredItems.add(new MonitoringItem(product.name, subtitle,
                                        Math.abs(days) + "d ago", "#E53935",
                                        days, MonitoringItem.keyFor(product)));
                            } else if (days <= EXPIRING_SOON_WINDOW_DAYS) {
                                // Two days or fewer is red, three to four is orange, and five to
                                // thirty is green. Items more than 30 days out are not listed at
                                // all.
                                String urgencyColor = days <= 2 ? "#E53935" : (days <= 4 ? "#FB8C00" : "#43A047");
                                expiringSoonItems.add(new MonitoringItem(product.name, subtitle,
                                        days == 0 ? "Today" : days + "d left", urgencyColor, days,
                                        MonitoringItem.keyFor(product)));
                            }
                        }
                    }

                    // Products that were never stocked have no real low-stock problem.
                    if (product.stockedQuantity > 0 && product.quantity <= product.reorderPoint) {
                        String flag = product.quantity + " left";
                        String color = product.quantity == 0 ? "#E53935" : "#FB8C00";
                        lowStockItems.add(new MonitoringItem(product.name, stockLine, flag, color,
                                product.quantity, MonitoringItem.keyFor(product)));
                    }
                }

                TextView tvTotalProductsCount = findViewById(R.id.tvTotalProductsCount);
                tvTotalProductsCount.setText(String.valueOf(totalProducts));
                // The card counts use the full 30-day window and ignore the owner's alert
                // settings.
                TextView tvExpiringSoonCount = findViewById(R.id.tvExpiringSoonCount);
                tvExpiringSoonCount.setText(String.valueOf(expiringSoonItems.size()));
                TextView tvExpiredCount = findViewById(R.id.tvExpiredCount);
                tvExpiredCount.setText(String.valueOf(expiredItems.size()));
                TextView tvLowStocksCount = findViewById(R.id.tvLowStocksCount);
                tvLowStocksCount.setText(String.valueOf(lowStockItems.size()));

                // Expired and expiring items are alerted only when expiry alerts are on, and
                // expiring ones only within the alert window. Low stock always shows. The
                // cards above still show the full counts; this controls what gets alerted.
                List<MonitoringItem> popupExpired = new ArrayList<>();
                List<MonitoringItem> popupExpiring = new ArrayList<>();
                // With alerts off both expiry lists stay empty. With alertDaysBefore 7, an item
                // whose sortKey is 10 stays off the popup but still counts on the card.
                if (expiryAlertsOn) {
                    popupExpired.addAll(expiredItems);
                    for (MonitoringItem item : expiringSoonItems) {
                        if (item.sortKey <= alertDaysBefore) popupExpiring.add(item);
                    }
                }
                // Low stock is passed unfiltered, so a store with alerts off can still get a
                // low-stock-only popup.
                maybeShowInventoryAlertPopup(popupExpired, popupExpiring, lowStockItems);
            }

            // The previous counts on the cards stay as they were.
            @Override public void onFailure(String message) {
                // Counts just stay at their defaults.
            }
        });
    }

    /**
     * One popup summarizing everything that needs attention (expired, expiring-soon and
     * low-stock items). Shown at most once per app session.
     */
    private void maybeShowInventoryAlertPopup(List<MonitoringItem> expiredItems,
                                              List<MonitoringItem> expiringSoonItems, List<MonitoringItem> lowStockItems) {
        // The static flag is checked first, so reloads from resume and realtime updates do not
        // show the popup again.
        if (inventoryAlertShownThisSession) return;
        // The flag is only set once there is something to show. An empty first load leaves a later
        // load free to show the popup.
        if (expiredItems.isEmpty() && expiringSoonItems.isEmpty() && lowStockItems.isEmpty()) return;
        inventoryAlertShownThisSession = true;

        // Inflated with no parent because the dialog supplies the window. The three stat counts
        // mirror the sizes of the filtered lists.
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_inventory_alerts, null);
        ((TextView) view.findViewById(R.id.tvExpiredStatCount)).setText(String.valueOf(expiredItems.size()));
        ((TextView) view.findViewById(R.id.tvExpiringStatCount)).setText(String.valueOf(expiringSoonItems.size()));
        ((TextView) view.findViewById(R.id.tvLowStockStatCount)).setText(String.valueOf(lowStockItems.size()));
        tintStatCard(view.findViewById(R.id.cardExpiredStat), "#E53935");
        tintStatCard(view.findViewById(R.id.cardExpiringStat), "#FB8C00");
        tintStatCard(view.findViewById(R.id.cardLowStockStat), "#FB8C00");

        // Created before the sections are filled so each row's click lambda can capture the dialog
        // and dismiss it.
        AlertDialog dialog = new AlertDialog.Builder(this).setView(view).create();

        // Per-row click: open Monitoring on the matching tab, with the tapped item's key.
        final String[] alertTabFor = {
                "expired",   // section 0
                "expiring",  // section 1
                "low_stock"  // section 2
        };

        // Empty sections are hidden, and their RecyclerView gets no adapter.
        View sectionExpired = view.findViewById(R.id.sectionExpired);
        sectionExpired.setVisibility(expiredItems.isEmpty() ? View.GONE : View.VISIBLE);
        if (!expiredItems.isEmpty()) {
            RecyclerView rv = view.findViewById(R.id.rvExpiredItems);
            rv.setLayoutManager(new LinearLayoutManager(this));
            MonitoringAdapter adapter = new MonitoringAdapter(expiredItems, true,
                    item -> openAlertOnMonitoring(dialog, alertTabFor[0], item), null);
            rv.setAdapter(adapter);
        }

        View sectionExpiring = view.findViewById(R.id.sectionExpiring);
        sectionExpiring.setVisibility(expiringSoonItems.isEmpty() ? View.GONE : View.VISIBLE);
        if (!expiringSoonItems.isEmpty()) {
            RecyclerView rv = view.findViewById(R.id.rvExpiringItems);
            rv.setLayoutManager(new LinearLayoutManager(this));
            MonitoringAdapter adapter = new MonitoringAdapter(expiringSoonItems, true,
                    item -> openAlertOnMonitoring(dialog, alertTabFor[1], item), null);
            rv.setAdapter(adapter);
        }

        View sectionLowStock = view.findViewById(R.id.sectionLowStock);
        sectionLowStock.setVisibility(lowStockItems.isEmpty() ? View.GONE : View.VISIBLE);
        if (!lowStockItems.isEmpty()) {
            RecyclerView rv = view.findViewById(R.id.rvLowStockItems);
            rv.setLayoutManager(new LinearLayoutManager(this));
            MonitoringAdapter adapter = new MonitoringAdapter(lowStockItems, true,
                    item -> openAlertOnMonitoring(dialog, alertTabFor[2], item), null);
            rv.setAdapter(adapter);
        }

        view.findViewById(R.id.btnCloseAlertDialog).setOnClickListener(v -> dialog.dismiss());
        view.findViewById(R.id.btnDismissAlert).setOnClickListener(v -> dialog.dismiss());
        // This button opens monitoring with no tab or highlight, unlike a tapped row.
        view.findViewById(R.id.btnGoToMonitoring).setOnClickListener(v -> {
            dialog.dismiss();
            startActivity(new Intent(this, InventoryMonitoringActivity.class));
        });

        // The window background is made transparent after show so only the inflated layout's own
        // background is visible.
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * Dismisses the popup first, then opens monitoring on the given tab with the item's key as
     * "highlight_key".
     */
    private void openAlertOnMonitoring(AlertDialog dialog, String tab, MonitoringItem item) {
        dialog.dismiss();
        Intent i = new Intent(this, InventoryMonitoringActivity.class);
        i.putExtra("tab", tab);
        i.putExtra("highlight_key", item.key);
        startActivity(i);
    }

    /** Unread count on the bell: shown only when there's something unread. */
    private void refreshBellBadge() {
        PantryGoApiClient.getUnreadNotificationCount(new PantryGoApiClient.CountCallback() {
            @Override public void onSuccess(int count) {
                setBellBadge(count);
            }
            @Override public void onFailure(String message) {
                // Silent -- a dead badge must never surface error UI on the dashboard.
            }
        });
    }

    /**
     * Counts above 99 are capped in the text, so 150 shows "99+". Zero or less hides the badge.
     */
    private void setBellBadge(int count) {
        TextView badge = findViewById(R.id.tvBellBadge);
        badge.setText(count > 99 ? "99+" : String.valueOf(count));
        badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    /** Light, low-alpha tint of the signal color. */
    private void tintStatCard(View card, String hexColor) {
        int color = Color.parseColor(hexColor);
        GradientDrawable bg = (GradientDrawable) card.getBackground().mutate();
        bg.setColor(Color.argb(20, Color.red(color), Color.green(color), Color.blue(color)));
    }

    /**
     * Uses the device's default time zone, so "midnight" is local midnight for both today and the
     * expiry dates.
     */
    private Date startOfDay(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * Returns null when the expiry string is missing or unparseable. Positive values mean days
     * remaining and negative values mean days since expiry.
     */
    private Integer daysUntil(String expiryDateStr, Date today) {
        Date expiryDate = parseIso(expiryDateStr);
        if (expiryDate == null) return null;
        long diff = startOfDay(expiryDate).getTime() - today.getTime();
        // Both dates sit at local midnight, so the millisecond gap is whole days apart from a
        // daylight-saving shift. An expiry three days ahead gives 259,200,000 / 86,400,000 = 3,
        // yesterday gives -1 and today gives 0. Rounded, so a 23-hour day still counts as one.
        return (int) Math.round(diff / (1000.0 * 60 * 60 * 24));
    }

    /**
     * Builds the scan action sheet. Each card closes it and then either opens the scanner in its
     * mode or opens the import screen.
     */
    private void showScanActionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_scan_action, null);
        builder.setView(dialogView);

        AlertDialog dialog = builder.create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // Role-aware sheet: clerks don't get the Add Stock section, stockroom accounts
        // don't get the Sell section.
        if (PantryGoApiClient.isClerk()) {
            dialogView.findViewById(R.id.sectionAddStock).setVisibility(View.GONE);
        } else if (PantryGoApiClient.isStockroom()) {
            dialogView.findViewById(R.id.sectionSell).setVisibility(View.GONE);
        }

        dialogView.findViewById(R.id.cardQuickSale).setOnClickListener(v -> {
            dialog.dismiss();
            openScanner(MODE_QUICK_SALE);
        });

        // Starting a cart round zeroes the added count. cartLookupsInFlight is left as is, since
        // it tracks lookups that are actually running.
        dialogView.findViewById(R.id.cardAddToCart).setOnClickListener(v -> {
            dialog.dismiss();
            cartScanAddedCount = 0;
            Toast.makeText(this, "Scan each item - press back when you're done", Toast.LENGTH_LONG).show();
            openScanner(MODE_ADD_TO_CART);
        });

        dialogView.findViewById(R.id.cardRequestRefill).setOnClickListener(v -> {
            dialog.dismiss();
            openScanner(MODE_REFILL);
        });

        dialogView.findViewById(R.id.cardExistingItem).setOnClickListener(v -> {
            dialog.dismiss();
            openScanner("existing");
        });

        dialogView.findViewById(R.id.cardNewItem).setOnClickListener(v -> {
            dialog.dismiss();
            openScanner("new");
        });

        // List import skips the scanner entirely and does not change pendingScanMode.
        dialogView.findViewById(R.id.cardUploadList).setOnClickListener(v -> {
            dialog.dismiss();
            startActivity(new Intent(this, ImportProductsActivity.class));
        });

        dialogView.findViewById(R.id.btnCancelModal).setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    /** Refill scan: opens a refill request for a product already in inventory. */
    private void handleRefillScan(String scannedCode) {
        PantryGoApiClient.findProductByBarcode(scannedCode, new PantryGoApiClient.ProductCallback() {
            @Override public void onFound(ProductEntity product) {
                RefillRequestDialog.show(DashboardActivity.this, product.barcode, product.name);
            }

            @Override public void onNotFound() {
                Toast.makeText(DashboardActivity.this,
                        "This item isn't in your inventory yet", Toast.LENGTH_LONG).show();
            }

            @Override public void onError(String message) {
                Toast.makeText(DashboardActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void openScanner(String mode) {
        openScanner(mode, null);
    }

    /** Opens the live scanner; ignoreCode (the code just scanned) stops the same
     *  item from reading again instantly. */
    private void openScanner(String mode, String ignoreCode) {
        // The mode must be stored before launching because the shared result callback has no other
        // way to know which flow it belongs to.
        pendingScanMode = mode;
        Intent intent = new Intent(this, BarcodeScannerActivity.class);
        // Passed only when reopening after a cart scan. Every other call launches with no ignore
        // code.
        if (ignoreCode != null) {
            intent.putExtra("extra_ignore_code", ignoreCode);
        }
        scannerLauncher.launch(intent);
    }

    /**
     * Looks up the code, checks sellBlocker, then adds one unit to Cart. The mode decides what
     * opens next: nothing in cart mode, payment for the first quick-sale item, otherwise the cart.
     */
    private void handleSellScan(String scannedCode, String mode) {
        boolean addToCartMode = MODE_ADD_TO_CART.equals(mode);

        if (addToCartMode) {
            // Go straight back to the live scanner so items can be scanned in a row
            // while this lookup runs.
            cartLookupsInFlight++;
            // The scanner is relaunched before the lookup returns, so toasts from this lookup
            // appear over the scanner.
            openScanner(MODE_ADD_TO_CART, scannedCode);
        }

        PantryGoApiClient.findProductByBarcode(scannedCode, new PantryGoApiClient.ProductCallback() {
            @Override public void onFound(ProductEntity product) {
                // Each callback decrements first, whatever the outcome, so the in-flight count
                // returns to zero once every lookup has answered.
                if (addToCartMode) cartLookupsInFlight--;

                String blocker = sellBlocker(product);
                if (blocker != null) {
                    Toast.makeText(DashboardActivity.this, blocker, Toast.LENGTH_LONG).show();
                    return;
                }

                // The first item opens the payment screen; further scans add to the open cart.
                boolean firstInCart = Cart.getItemCount() == 0;
                // Adds one unit at the parsed selling price, which sellBlocker has already
                // confirmed is above zero.
                Cart.addOrIncrement(product.barcode, product.name, parsePriceOrZero(product.sellingPrice), 1);

                // In cart mode only the counter and a toast change. The cart screen opens when the
                // scanning round ends.
                if (addToCartMode) {
                    cartScanAddedCount++;
                    Toast.makeText(DashboardActivity.this,
                            "Added " + product.name + " (" + Cart.getItemCount() + " in cart)",
                            Toast.LENGTH_SHORT).show();
                } else if (firstInCart) {
                    startActivity(new Intent(DashboardActivity.this, PaymentActivity.class));
                } else {
                    Toast.makeText(DashboardActivity.this,
                            "Added " + product.name + " to your open cart", Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(DashboardActivity.this, CartActivity.class));
                }
            }

            @Override public void onNotFound() {
                if (addToCartMode) cartLookupsInFlight--;
                Toast.makeText(DashboardActivity.this,
                        "This item isn't in your inventory yet", Toast.LENGTH_LONG).show();
            }

            @Override public void onError(String message) {
                if (addToCartMode) cartLookupsInFlight--;
                Toast.makeText(DashboardActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /** Scanning round finished (scanner closed): if anything was added, show the cart. */
    private void finishCartScanning() {
        // The cart also opens while lookups are still pending, since they may still add items. Two
        // successful scans give a count of 2, which opens the cart and resets the count to 0.
        if (cartScanAddedCount > 0 || cartLookupsInFlight > 0) {
            cartScanAddedCount = 0;
            startActivity(new Intent(this, CartActivity.class));
        }
    }

    /** Resolves a scanned code (unit or box barcode), then adds stock for it. */
    private void handleUnifiedScan(String scannedCode) {
        PantryGoApiClient.resolveStockBarcode(scannedCode, (resolvedCode, box) -> {
            scannedBox = box;
            addScannedStock(resolvedCode);
        });
    }

    private void addScannedStock(String scannedCode) {
        // Captured now because pendingScanMode can change while the asynchronous lookup runs.
        final String requestedMode = pendingScanMode;
        PantryGoApiClient.findProductByBarcode(scannedCode, new PantryGoApiClient.ProductCallback() {
            @Override
            public void onFound(ProductEntity existing) {
                // A known product always opens with its known details.
                Toast.makeText(DashboardActivity.this, "Matched: " + existing.name, Toast.LENGTH_SHORT).show();
                // A match prefills the dialog from the stored product, including its current
                // quantity.
                openToInventoryDialog(scannedCode, existing.name, existing.category, existing.expiryDate, existing.sellingPrice, existing.quantity);
            }

            @Override
            public void onNotFound() {
                // In "existing" mode a miss only adds a warning, then continues into the same
                // online lookup as a new item.
                if ("existing".equals(requestedMode)) {
                    Toast.makeText(DashboardActivity.this, "No existing item with this barcode yet - add it as a new item.", Toast.LENGTH_LONG).show();
                }
                Toast.makeText(DashboardActivity.this, "Looking up product online…", Toast.LENGTH_SHORT).show();
                ProductLookupService.lookup(scannedCode, new ProductLookupService.Callback() {
                    @Override
                    public void onFound(ProductLookupService.ProductInfo info) {
                        // The online category is mapped onto the app's own categories, with the
                        // product name as extra input.
                        String mappedCategory = CategoryMapper.mapToKnownCategory(info.category, info.name);
                        String brandSuffix = info.brand.isEmpty() ? "" : " (" + info.brand + ")";
                        Toast.makeText(DashboardActivity.this, "Auto-filled from " + info.source + brandSuffix, Toast.LENGTH_LONG).show();
                        // The online size goes through the seven-argument overload. Expiry and
                        // price start blank and quantity starts at 0.
                        openToInventoryDialog(scannedCode, info.name, mappedCategory, "", "", 0, info.size);
                    }

                    @Override
                    public void onNotFound() {
                        Toast.makeText(DashboardActivity.this, "Not found online. Enter the details manually.", Toast.LENGTH_LONG).show();
                        openToInventoryDialog(scannedCode, "", null, "", "", 0);
                    }

                    @Override
                    public void onError(Exception e) {
                        // On a lookup error no dialog opens, so the user has to scan again or use
                        // manual entry.
                        Toast.makeText(DashboardActivity.this, "Couldn't reach the product lookup. Check your connection.", Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onError(String message) {
                Toast.makeText(DashboardActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Null, empty and unparseable prices become 0.0. "25.50" gives 25.5, and "abc" gives 0.0.
     */
    private double parsePriceOrZero(String price) {
        if (price == null || price.isEmpty()) return 0.0;
        try { return Double.parseDouble(price); } catch (NumberFormatException e) { return 0.0; }
    }

    /**
     * Same as the full overload with an empty size.
     */
    private void openToInventoryDialog(String barcode, String prefillName, String prefillCategory, String prefillExpiry, String prefillPrice, int existingQuantity) {
        openToInventoryDialog(barcode, prefillName, prefillCategory, prefillExpiry, prefillPrice, existingQuantity, "");
    }

    private void openToInventoryDialog(String barcode, String prefillName, String prefillCategory, String prefillExpiry, String prefillPrice, int existingQuantity, String prefillSize) {
        // A null category becomes "" before it is used to generate the batch number and prefill
        // the dialog.
        String category = prefillCategory != null ? prefillCategory : "";
        ToInventoryDialog.Product product = new ToInventoryDialog.Product(barcode, prefillName, prefillExpiry, category,
                ToInventoryDialog.generateBatchNumber(category), 1, prefillPrice, existingQuantity, prefillSize);
        // Copies the box flag from the last resolved scan so the dialog knows whether a box
        // barcode was read.
        product.scannedBox = scannedBox;
        // Consume the flag: it was scan-specific and must not leak into a later dialog.
        scannedBox = false;

        // The handle is kept so the expiry, name and pack scanner results can be written into this
        // dialog later.
        activeDialogHandle = ToInventoryDialog.show(this, product, new ToInventoryDialog.Listener() {
            @Override public void onScanExpiryClicked() {
                dialogExpiryScannerLauncher.launch(new Intent(DashboardActivity.this, ExpiryScannerActivity.class));
            }

            @Override public void onScanNameClicked() {
                dialogNameScannerLauncher.launch(new Intent(DashboardActivity.this, ProductNameScannerActivity.class));
            }

            @Override public void onScanPackBarcodeClicked() {
                dialogPackScannerLauncher.launch(new Intent(DashboardActivity.this, BarcodeScannerActivity.class));
            }

            // The dialog's argument order differs from saveScannedProduct's, so location and
            // quantity are moved to their own positions here.
            @Override public void onConfirm(String finalBarcode, String selectedLocation, int quantity, String name, String category, String expiryDate, String sellingPrice, String costPrice, String unit, String size) {
                saveScannedProduct(finalBarcode, name, category, expiryDate, sellingPrice, costPrice, selectedLocation, quantity, unit, size);
            }
        });
    }

    /**
     * Builds a ProductEntity from the confirmed dialog values. Size is set after construction,
     * then the stock add is sent to the API.
     */
    private void saveScannedProduct(String barcode, String name, String category, String expiryDate, String sellingPrice, String costPrice, String location, int quantity, String unit, String size) {
        ProductEntity entity = new ProductEntity(
                barcode,
                name,
                category,
                unit,
                sellingPrice,
                costPrice,
                0,
                expiryDate,
                location,
                quantity,
                null
        );
        entity.size = size;
        // On success the saved batch number goes to BatchAddedActivity through batchAddedLauncher,
        // so its "scan another" result can reopen the scanner.
        PantryGoApiClient.addStock(entity, new PantryGoApiClient.ProductSaveCallback() {
            @Override public void onSuccess(String batchNumber, int qty) {
                Intent intent = new Intent(DashboardActivity.this, BatchAddedActivity.class);
                intent.putExtra("extra_batch_number", batchNumber);
                batchAddedLauncher.launch(intent);
            }

            @Override
            public void onFailure(String message) {
                // On failure nothing is retried and the dialog is not reopened. The API message is
                // shown after a fixed prefix.
                Toast.makeText(DashboardActivity.this, "Couldn't save to inventory: " + message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
