/*
 * Lists the products of one category at one location, fetched through
 * PantryGoApiClient.listProducts, and opens the edit screen when a row is tapped. Title, count and
 * location come from intent extras with fallbacks, and the subtitle is rewritten with the real
 * count once the list loads. Only in the Stockroom view do rows get a "Move to Display" action: it
 * first checks the cached currentProducts for an earlier-expiring batch of the same name, then
 * asks for a quantity, calls updateLocation and reloads the list. A highlight-barcode extra makes
 * the loaded list scroll that product to the middle of the screen.
 */
package com.example.pantrygo;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class CategoryDetailActivity extends AppCompatActivity {

    public static final String EXTRA_CATEGORY_NAME = "extra_category_name";
    public static final String EXTRA_LOCATION = "extra_location";
    public static final String EXTRA_ITEM_COUNT = "extra_item_count";
    /** When set, the product with this barcode is highlighted and scrolled into view. */
    public static final String EXTRA_HIGHLIGHT_BARCODE = "extra_highlight_barcode";

    /**
     * The most recently loaded product list for this category, kept so {@link #maybeWarnBeforeMoving} can check for older-expiry batches of the same product without another network call.
     */
    private final List<InventoryProduct> currentProducts = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_detail);

        // The bubble is attached after setContentView so it can find the content frame and the
        // bottom nav view it floats above.
        EdgeInsets.applyToBottomNav(this, R.id.bottomNavigationView);
        AssistantButton.attach(this, "Inventory category");
        EdgeInsets.applyToTopBarMargin(this, R.id.headerLayout);

        // Missing extras fall back to "Category" and "On Display"; an item count of -1 means the
        // caller sent none, and then the subtitle shows the location alone until the list loads.
        String categoryName = getIntent().getStringExtra(EXTRA_CATEGORY_NAME);
        if (categoryName == null) categoryName = "Category";
        int itemCount = getIntent().getIntExtra(EXTRA_ITEM_COUNT, -1);
        String location = getIntent().getStringExtra(EXTRA_LOCATION);
        if (location == null) location = "On Display";

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        TextView tvCategoryTitle = findViewById(R.id.tvCategoryTitle);
        TextView tvCategorySubtitle = findViewById(R.id.tvCategorySubtitle);

        tvCategoryTitle.setText(categoryName);
        // With a count of 1 in the Stockroom the subtitle reads "1 Item   |   Stockroom"; with no
        // count it reads just "Stockroom".
        tvCategorySubtitle.setText(itemCount >= 0 ? itemCountText(itemCount) + "   |   " + location : location);

        // Final copies are needed because the lambdas below capture them, and categoryName and
        // location were reassigned above.
        final String finalCategoryName = categoryName;
        final String finalLocation = location;
        final RecyclerView rvProducts = findViewById(R.id.rvProducts);
        rvProducts.setLayoutManager(new LinearLayoutManager(this));

        // "Move to Display" is only offered when browsing the Stockroom; otherwise the listener is null.
        InventoryProductAdapter.OnMoveToDisplayClickListener stockroomMoveListener;
        // An exact, case-sensitive match on "Stockroom"; any other location hands the adapter a
        // null move listener.
        if ("Stockroom".equals(location)) {
            stockroomMoveListener = product -> maybeWarnBeforeMoving(product, () -> {
                // The FEFO check comes first, and only if it passes or the user overrides it is
                // the quantity dialog shown, given the product's name and raw quantity; the chosen
                // quantity is what updateLocation moves to "On Display".
                MoveQuantityDialog.show(this, product.getName(), product.getRawQuantity(),
                        quantity -> PantryGoApiClient.updateLocation(product.getBarcode(), "On Display", quantity,
                                new PantryGoApiClient.Callback() {
                                    @Override
                                    public void onSuccess() {
                                        Toast.makeText(CategoryDetailActivity.this,
                                                quantity + " of " + product.getName() + " moved to On Display",
                                                Toast.LENGTH_SHORT).show();
                                        // The adapter is read back from the RecyclerView because
                                        // this lambda is written before the local adapter variable
                                        // exists; the reload brings the moved units off the
                                        // Stockroom list and refreshes the FEFO cache.
                                        loadProducts(finalCategoryName, tvCategorySubtitle, finalLocation, (InventoryProductAdapter) rvProducts.getAdapter());
                                    }

                                    @Override
                                    public void onFailure(String message) {
                                        // On failure the list is left untouched, so what is shown
                                        // still matches the last successful load.
                                        Toast.makeText(CategoryDetailActivity.this, "Couldn't move it: " + message, Toast.LENGTH_LONG).show();
                                    }
                                }));
            });
        } else {
            stockroomMoveListener = null;
        }

        // Tapping a row opens the editor pre-filled with the product's fields; the displayed price
        // is stripped to digits and dots, so "₱ 12.50" is passed as "12.50".
        InventoryProductAdapter adapter = new InventoryProductAdapter(this, new ArrayList<>(), product -> {
            Intent intent = new Intent(this, EditProductActivity.class);
            intent.putExtra("extra_barcode", product.getBarcode());
            intent.putExtra("extra_name", product.getName());
            intent.putExtra("extra_category", product.getCategory());
            intent.putExtra("extra_price", product.getPrice().replaceAll("[^0-9.]", ""));
            intent.putExtra("extra_expiry", product.getExpiry());
            intent.putExtra("extra_quantity", product.getRawQuantity());
            intent.putExtra("extra_unit", product.getUnit());
            intent.putExtra("extra_cost_price", product.getCostPrice());
            startActivity(intent);
        }, stockroomMoveListener);
        // The barcode may be null, which leaves nothing highlighted.
        adapter.setHighlightBarcode(getIntent().getStringExtra(EXTRA_HIGHLIGHT_BARCODE));
        rvProducts.setAdapter(adapter);

        // The first load runs here; until it succeeds, currentProducts is empty and the list shows
        // nothing.
        loadProducts(categoryName, tvCategorySubtitle, location, adapter);

        // Each nav button returns to an existing instance of its screen via CLEAR_TOP with
        // SINGLE_TOP, with the transition animation turned off.
        findViewById(R.id.navHome).setOnClickListener(v -> {
            Intent intent = new Intent(this, DashboardActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            overridePendingTransition(0, 0);
        });
        findViewById(R.id.navScan).setOnClickListener(v -> {
            Intent intent = new Intent(this, DashboardActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            overridePendingTransition(0, 0);
        });
        findViewById(R.id.navInventory).setOnClickListener(v -> {
            Intent intent = new Intent(this, InventoryActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            overridePendingTransition(0, 0);
        });
        findViewById(R.id.navCart).setOnClickListener(v -> {
            Intent intent = new Intent(this, CartActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            overridePendingTransition(0, 0);
        });
        findViewById(R.id.navProfile).setOnClickListener(v -> {
            Intent intent = new Intent(this, ProfileActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            overridePendingTransition(0, 0);
        });
    }

    private static String itemCountText(int itemCount) {
        // Picks the singular only for exactly one: 0 gives "0 Items", 1 gives "1 Item", 2 gives "2
        // Items".
        return itemCount + (itemCount == 1 ? " Item" : " Items");
    }

    /**
     * Loads the products for (categoryName + location). Also called after a successful "Move to Display" to refresh the list.
     */
    private void loadProducts(String categoryName, TextView tvCategorySubtitle, String location, InventoryProductAdapter adapter) {
        // Each ProductEntity becomes a display row: a missing price shows "₱ 0.00", a missing
        // expiry the placeholder "—" (which the FEFO check treats as undated), a missing batch
        // number one generated from the category, and the quantity gets the unit appended, e.g. 5
        // with "kg" gives "5 kg".
        PantryGoApiClient.listProducts(categoryName, location, new PantryGoApiClient.ProductListCallback() {
            @Override
            public void onSuccess(List<ProductEntity> products) {
                List<InventoryProduct> items = new ArrayList<>();
                for (ProductEntity product : products) {
                    String price = "₱ " + (product.sellingPrice != null ? product.sellingPrice : "0.00");
                    String expiry = product.expiryDate != null ? product.expiryDate : "—";
                    String batch = product.batchNumber != null ? product.batchNumber : ToInventoryDialog.generateBatchNumber(product.category);
                    String quantity = product.quantity + (product.unit != null ? " " + product.unit : "");
                    items.add(new InventoryProduct(product.name, price, expiry, batch, quantity, product.quantity, product.barcode, product.category, product.location, product.unit, product.costPrice)
                            .withBatchCount(product.batchCount));
                }
                adapter.setProducts(items);
                // The subtitle now uses the number of rows actually returned, replacing the count
                // that came in the intent extra.
                tvCategorySubtitle.setText(itemCountText(items.size()) + "   |   " + location);

                // Bring the highlighted product into view, centred in the list.
                int highlightPos = adapter.highlightPosition();
                // A negative position means there is no highlight barcode or it matched no loaded
                // row.
                if (highlightPos >= 0) {
                    RecyclerView rv = findViewById(R.id.rvProducts);
                    LinearLayoutManager lm = (LinearLayoutManager) rv.getLayoutManager();
                    if (lm != null) {
                        // Scroll the target into view first so its row gets laid out.
                        lm.scrollToPosition(highlightPos);
                        // After that first scroll lays the row out, nudge it down so it sits in the middle of the visible area. If the view isn't laid out yet (null), its height counts as zero.
                        rv.post(() -> {
                            View targetView = lm.findViewByPosition(highlightPos);
                            int itemHeight = targetView != null ? targetView.getHeight() : 0;
                            // With a 1000-pixel list and a 200-pixel row the offset is 400, so the
                            // row's top lands at 400 and it sits centred; a row taller than the
                            // list clamps the offset to 0.
                            int centredOffset = Math.max(0, (rv.getHeight() - itemHeight) / 2);
                            lm.scrollToPositionWithOffset(highlightPos, centredOffset);
                        });
                    }
                }

                // The cache is refreshed only after a successful load and only after the adapter
                // update, so the FEFO check always sees the last list the user was shown.
                currentProducts.clear();
                currentProducts.addAll(items);
            }

            @Override
            public void onFailure(String message) {
                Toast.makeText(CategoryDetailActivity.this, "Couldn't load products: " + message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * If moving {@code product} to Display would leave an older-expiry batch of the same product stranded in the Stockroom (which would violate FEFO - older stuff should come out first), asks the user first. {@code proceed} only runs if they still want to.
     */
    private void maybeWarnBeforeMoving(InventoryProduct product, Runnable proceed) {
        // Finds the earliest-expiring other row with the same name whose expiry is earlier than
        // this one's; matching is by name, not barcode, and expiries are compared as strings,
        // which follows date order only when they are written so they sort that way, such as
        // year-month-day.
        InventoryProduct olderBatch = null;
        if (!"—".equals(product.getExpiry())) {
            for (InventoryProduct other : currentProducts) {
                // Skips the very row being moved by object identity; undated rows on either side
                // are never compared.
                if (other == product) continue;
                if ("—".equals(other.getExpiry())) continue;
                if (other.getName().equals(product.getName())
                        && other.getExpiry().compareTo(product.getExpiry()) < 0
                        && (olderBatch == null || other.getExpiry().compareTo(olderBatch.getExpiry()) < 0)) {
                    olderBatch = other;
                }
            }
        }
        // With no older batch the move goes ahead straight away, with no dialog.
        if (olderBatch == null) {
            proceed.run();
            return;
        }

        // The dialog names the earliest older batch; "Move This One Anyway" runs the move, and
        // Cancel simply closes the dialog without moving anything.
        new AlertDialog.Builder(this)
                .setTitle("An older batch is still in Stockroom")
                .setMessage(product.getName() + " has another batch (Batch #" + olderBatch.getBatchNumber() + ", expires " + olderBatch.getExpiry() + ") in Stockroom that expires sooner than this one (" + product.getExpiry() + "). For FEFO, that batch should normally be moved to Display first.")
                .setPositiveButton("Move This One Anyway", (dialog, which) -> proceed.run())
                .setNegativeButton("Cancel", null)
                .show();
    }
}
