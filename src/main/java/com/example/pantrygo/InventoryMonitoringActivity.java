/*
 * Fetches a reference date from the server, then the product list, and sorts products into three
 * tab lists: expiring within the window, expired with stock still on hand, and at or below their
 * reorder point. loadServerDateThenProducts runs on create and on every restart, and its date
 * feeds buildLists, which rebuilds the lists and the key-to-product map. If the date call fails or
 * its date can't be parsed, the device clock is used instead. showTab is the single render path:
 * it restyles the tab headers, installs a fresh adapter over the chosen list, scrolls to a
 * highlighted row and toggles the empty state. A row tap opens a refill dialog, an expired-batch
 * dialog or the product editor, depending on role and tab.
 */
package com.example.pantrygo;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Monitors near-expiry, low-stock and expired products. Data comes from the
 * Pantry Go API, dated against the server's current date.
 */
public class InventoryMonitoringActivity extends AppCompatActivity {

    /**
     * Intent extra keys and the tab ids that showTab accepts; any other tab value shows the
     * low-stock list with no header styled as active.
     */
    public static final String EXTRA_TAB = "tab";
    public static final String EXTRA_HIGHLIGHT_KEY = "highlight_key";
    public static final String TAB_EXPIRING = "expiring";
    public static final String TAB_LOW_STOCK = "low_stock";
    public static final String TAB_EXPIRED = "expired";

    /** Products expiring within this many days count as "expiring soon". */
    private static final int EXPIRING_SOON_WINDOW_DAYS = 30;

    private RecyclerView recyclerView;
    private TextView tvEmptyState;
    private TextView tabExpiring;
    private TextView tabLowStocks;
    private TextView tabExpired;

    /**
     * isoFormat parses API expiry dates and formats the reference date for the expired-batch
     * dialog; displayFormat renders the date shown in row subtitles.
     */
    private final SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private final SimpleDateFormat displayFormat = new SimpleDateFormat("MMMM dd, yyyy", Locale.US);

    /**
     * buildLists replaces these with new lists rather than clearing them, so an adapter built
     * earlier keeps its old list instead of seeing it change under it.
     */
    private List<MonitoringItem> expiringItems = new ArrayList<>();
    private List<MonitoringItem> lowStockItems = new ArrayList<>();
    private List<MonitoringItem> expiredItems = new ArrayList<>();

    /** The current catalog, keyed by {@link MonitoringItem#keyFor} — a row's tap handler needs the product behind it. */
    private final Map<String, ProductEntity> productsByKey = new HashMap<>();

    /**
     * currentTab lets a reload re-render the same tab; loaded stays false until the first product
     * list arrives, which keeps the empty-state text hidden during the first fetch; today is the
     * reference date passed to the expired-batch dialog.
     */
    private String currentTab;
    private boolean loaded;
    private Date today = new Date();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inventory_monitoring);
        AssistantButton.attach(this, "Inventory Monitoring");

        EdgeInsets.applyToTopBarMargin(this, R.id.headerLayout);

        recyclerView = findViewById(R.id.rvMonitoring);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        tvEmptyState = findViewById(R.id.tvEmptyState);
        tabExpiring = findViewById(R.id.tabExpiring);
        tabLowStocks = findViewById(R.id.tabLowStocks);
        tabExpired = findViewById(R.id.tabExpired);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        tabExpiring.setOnClickListener(v -> showTab(TAB_EXPIRING));
        tabLowStocks.setOnClickListener(v -> showTab(TAB_LOW_STOCK));
        tabExpired.setOnClickListener(v -> showTab(TAB_EXPIRED));

        // Rendering before any data arrives styles the tab headers at once; the lists are still
        // empty and the empty state stays hidden.
        String initialTab = getIntent().getStringExtra(EXTRA_TAB);
        showTab(initialTab != null ? initialTab : TAB_EXPIRING);

        loadServerDateThenProducts();
    }

    /**
     * Scrolls so the row lands in the middle of the list: scrollToPosition alone
     * leaves a near-the-bottom row pinned against the bottom edge (there is no more
     * content below to scroll into), so the offset measured after the first pass
     * recenters it by the leftover gap.
     */
    private void centerOn(int position) {
        LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (lm == null) return;
        lm.scrollToPosition(position);
        // The row's height is only known after layout, so it is read in a posted pass; if the row
        // is not attached its height counts as 0. Example: a 1000 px list and a 200 px row give
        // offset 400, which puts the row's center at the middle of the list.
        recyclerView.post(() -> {
            View row = lm.findViewByPosition(position);
            int rowHeight = row != null ? row.getHeight() : 0;
            int offset = Math.max(0, (recyclerView.getHeight() - rowHeight) / 2);
            lm.scrollToPositionWithOffset(position, offset);
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reloads whenever the screen comes back from being stopped, so changes made elsewhere
        // show up in the lists.
        loadServerDateThenProducts();
    }

    private void loadServerDateThenProducts() {
        PantryGoApiClient.getServerDate(new PantryGoApiClient.StringCallback() {
            @Override
            public void onSuccess(String isoDate) {
                Date server = parseIso(isoDate);
                // A null from parseIso (empty or unparsable date) falls back to the device clock
                // instead of skipping the product load.
                loadProducts(server != null ? server : new Date());
            }

            @Override
            public void onFailure(String message) {
                loadProducts(new Date());
            }
        });
    }

    private void loadProducts(Date serverDate) {
        PantryGoApiClient.listProducts(null, null, new PantryGoApiClient.ProductListCallback() {
            @Override
            public void onSuccess(List<ProductEntity> products) {
                buildLists(products, serverDate);
                // Setting loaded before rendering lets showTab show the empty-state text for an
                // empty list.
                loaded = true;
                showTab(currentTab);
            }

            @Override
            public void onFailure(String message) {
                // On failure the previous lists and the loaded flag stay as they were.
                Toast.makeText(InventoryMonitoringActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void buildLists(List<ProductEntity> products, Date serverDate) {
        this.today = serverDate;
        expiringItems = new ArrayList<>();
        lowStockItems = new ArrayList<>();
        expiredItems = new ArrayList<>();
        // Both sides of each comparison are local midnights, so the time of day never shifts a day
        // count.
        Date todayStart = startOfDay(serverDate);
        // The map covers the whole catalog, not only listed items; when two products share a key,
        // the later one wins.
        productsByKey.clear();
        for (ProductEntity p : products) {
            productsByKey.put(MonitoringItem.keyFor(p), p);
        }

        for (ProductEntity p : products) {
            Integer daysLeft = daysUntil(p.expiryDate, todayStart);
            // Counts from 0 to 30 inclusive go to expiring, and negative counts go to expired only
            // while quantity is above 0. A product with no expiry date, or one that can't be
            // parsed, gets null and joins neither list. Low stock is checked separately below, so
            // a product can appear in two tabs.
            if (daysLeft != null && daysLeft >= 0 && daysLeft <= EXPIRING_SOON_WINDOW_DAYS) {
                String trailing = daysLeft + "d left";
                String subtitle = displayFormat.format(parseIso(p.expiryDate)) + "  |  " + p.location;
                // Urgency color: 0–2 days red, 3–4 orange, 5–30 green; for example, 3 days left
                // shows orange.
                String color = daysLeft <= 2 ? "#E53935" : daysLeft <= 4 ? "#FB8C00" : "#43A047";
                expiringItems.add(new MonitoringItem(p.name, subtitle, trailing, color,
                        daysLeft, MonitoringItem.keyFor(p)));
            } else if (daysLeft != null && daysLeft < 0 && p.quantity > 0) {
                // Negated to a positive count, so a daysLeft of -5 shows "5d ago".
                String trailing = -daysLeft + "d ago";
                String subtitle = displayFormat.format(parseIso(p.expiryDate)) + "  |  " + p.location;
                expiredItems.add(new MonitoringItem(p.name, subtitle, trailing, "#E53935",
                        daysLeft, MonitoringItem.keyFor(p)));
            }
            // Inclusive test, so a quantity equal to the reorder point counts as low. With a
            // reorder point of 0 only empty stock qualifies, and the "Reorder at" text is left
            // out.
            if (p.quantity <= p.reorderPoint) {
                String trailing = p.quantity + " left";
                String subtitle = "Qty: " + p.quantity
                        + (p.reorderPoint > 0 ? "  |  Reorder at " + p.reorderPoint : "")
                        + "  |  " + p.location;
                String color = p.quantity == 0 ? "#E53935" : "#FB8C00";
                lowStockItems.add(new MonitoringItem(p.name, subtitle, trailing, color,
                        p.quantity, MonitoringItem.keyFor(p)));
            }
        }

        // Ascending sort keys: the soonest expiry comes first; among expired items the most
        // negative count, meaning the longest expired, comes first; for low stock the smallest
        // quantity comes first.
        Collections.sort(expiringItems, Comparator.comparingInt(i -> i.sortKey));
        Collections.sort(lowStockItems, Comparator.comparingInt(i -> i.sortKey));
        Collections.sort(expiredItems, Comparator.comparingInt(i -> i.sortKey));
    }

    private void showTab(String tab) {
        currentTab = tab;

        // Inactive tabs get no background (resource 0) and muted text; only a tab matching the
        // current id is drawn as active.
        tabExpiring.setBackgroundResource(TAB_EXPIRING.equals(tab) ? R.drawable.bg_tab_active : 0);
        tabExpiring.setTextColor(TAB_EXPIRING.equals(tab) ? 0xFF000000 : 0xFF8A7A4E);

        tabLowStocks.setBackgroundResource(TAB_LOW_STOCK.equals(tab) ? R.drawable.bg_tab_active : 0);
        tabLowStocks.setTextColor(TAB_LOW_STOCK.equals(tab) ? 0xFF000000 : 0xFF8A7A4E);

        tabExpired.setBackgroundResource(TAB_EXPIRED.equals(tab) ? R.drawable.bg_tab_active : 0);
        tabExpired.setTextColor(TAB_EXPIRED.equals(tab) ? 0xFF000000 : 0xFF8A7A4E);

        List<MonitoringItem> items = TAB_EXPIRING.equals(tab) ? expiringItems
                : TAB_EXPIRED.equals(tab) ? expiredItems
                : lowStockItems;

        // The highlight key comes from the launching intent and is applied again on every render,
        // across reloads and tab switches, whenever that row is in the shown list.
        String highlightKey = getIntent().getStringExtra(EXTRA_HIGHLIGHT_KEY);
        MonitoringAdapter adapter = new MonitoringAdapter(items, false, item -> {
            // The product is looked up at tap time, so a row whose product vanished in a reload
            // does nothing.
            ProductEntity product = productsByKey.get(item.key);
            if (product == null) return;
            if (PantryGoApiClient.isClerk() && TAB_LOW_STOCK.equals(currentTab)) {
                // Clerks file a refill request for low-stock products.
                RefillRequestDialog.show(this, product.barcode, product.name);
            } else if (!PantryGoApiClient.isClerk() && TAB_EXPIRED.equals(currentTab)) {
                // Passes the reference date as yyyy-MM-dd plus two callbacks: one reruns the
                // server-date and product reload, and the other opens the editor for this product.
                ExpiredBatchDialog.show(this, product.barcode, product.name,
                        isoFormat.format(today),
                        this::loadServerDateThenProducts,
                        () -> startActivity(EditProductActivity.intentFor(this, product)));
            } else {
                startActivity(EditProductActivity.intentFor(this, product));
            }
        }, highlightKey);
        recyclerView.setAdapter(adapter);

        // Scroll to the highlighted product so it's visible in the list.
        int highlightedPos = adapter.positionOf(highlightKey);
        if (highlightedPos >= 0) {
            // Center the card rather than pin it to the top: a product near the
            // bottom of the list can't actually reach the top (there's nothing
            // more to scroll into).
            centerOn(highlightedPos);
        }

        // The empty-state text appears only after a successful load leaves this tab's list empty.
        tvEmptyState.setVisibility(loaded && items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns null when the expiry string is null, empty or not parseable as yyyy-MM-dd.
     */
    private Integer daysUntil(String isoExpiryDate, Date todayStart) {
        Date expiry = parseIso(isoExpiryDate);
        if (expiry == null) return null;
        // Across a daylight-saving change the gap is not a whole day; for example, 23 hours is
        // 0.958 days, which the rounding below turns into 1.
        long diff = startOfDay(expiry).getTime() - todayStart.getTime();
        // Rounded so a daylight-saving shift between the two days doesn't drop a day.
        return (int) Math.round(diff / (24.0 * 60.0 * 60.0 * 1000.0));
    }

    private Date parseIso(String isoDate) {
        if (isoDate == null || isoDate.isEmpty()) return null;
        try {
            // SimpleDateFormat is lenient by default, so out-of-range fields roll over rather than
            // fail, and parse ignores any text after the date.
            return isoFormat.parse(isoDate);
        } catch (ParseException e) {
            return null;
        }
    }

    private Date startOfDay(Date source) {
        // Uses the device's default time zone, so expiry and reference dates are cut to the same
        // local midnight.
        Calendar cal = Calendar.getInstance();
        cal.setTime(source);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }
}
