/*
 * Runs the staff inventory screen: category cards with per-category product counts for one
 * location at a time, a live search list with an expiry quick filter, and the flow for adding
 * scanned stock. Switching between "On Display" and "Stockroom" changes selectedLocation, and
 * every backend fetch for counts or search is scoped to that value. Counts are cached per location
 * in a static map, so cards repaint from the cache at once and are then replaced by a fresh fetch.
 * Adding stock chains several steps: the scanner result, box-or-item resolution, a backend lookup,
 * an online lookup, ToInventoryDialog, addStock, and finally BatchAddedActivity. Search and count
 * responses that arrive after the user has changed location, query or filter are checked against
 * the current state before they are applied.
 */
package com.example.pantrygo;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class InventoryActivity extends AppCompatActivity
        implements RealtimeClient.Listener,
        StoreCustomization.Listener {

    /**
     * The two location toggles are kept mutually exclusive by hand: the tapped one gets
     * bg_toggle_selected and black text, the other loses its background and turns grey.
     */
    private TextView btnOnDisplay;
    private TextView btnStockroom;

    /**
     * Parallel to CategoryMapper.CATEGORIES by index: card i opens and shows category
     * CATEGORIES[i], so the two must keep the same order, and CATEGORIES needs at least this many
     * entries.
     */
    private static final int[] STANDARD_CARD_IDS = {
            R.id.cardCategoryCanned,
            R.id.cardCategorySnacks,
            R.id.cardCategoryCondiments,
            R.id.cardCategoryBeverages,
            R.id.cardCategoryDairy,
            R.id.cardCategoryBakingMixes,
            R.id.cardCategoryCandy,
            R.id.cardCategoryFrozen
    };

    /**
     * Same index order as STANDARD_CARD_IDS; showCounts writes the count for CATEGORIES[i] into
     * the view at position i.
     */
    private static final int[] STANDARD_COUNT_IDS = {
            R.id.tvCountCanned,
            R.id.tvCountSnacks,
            R.id.tvCountCondiments,
            R.id.tvCountBeverages,
            R.id.tvCountDairy,
            R.id.tvCountBakingMixes,
            R.id.tvCountCandy,
            R.id.tvCountFrozen
    };

    /** Category name -> its (dynamically added) count TextView. */
    private final Map<String, TextView> customCountViews = new HashMap<>();

    /** Cached counts per location so a rebuild can re-paint instantly. */
    private static final Map<String, Map<String, Integer>> lastCountsByLocation =
            new HashMap<>();

    /**
     * Sent as the location in every listProducts call from this screen and compared by equals;
     * only "On Display" and "Stockroom" are ever assigned here.
     */
    private String selectedLocation = "On Display";

    private LinearLayout btnAddProduct;

    /**
     * Written by openScanner just before each scanner launch and captured by addScannedStock when
     * its lookup starts.
     */
    private String pendingScanMode = "new";

    // --- Search & Filter ---
    private EditText etSearch;
    /**
     * performSearch keeps exactly one of categoriesScroll and rvSearchResults visible, depending
     * on isSearchActive.
     */
    private ScrollView categoriesScroll;
    private RecyclerView rvSearchResults;
    private TextView tvNoSearchResults;
    private InventoryProductAdapter searchAdapter;
    /**
     * Trimmed text from the search box; in-flight search responses compare their own query against
     * this value to decide whether they are stale.
     */
    private String currentSearchQuery = "";
    /** Offered on search results only while the Stockroom is selected. */
    private InventoryProductAdapter.OnMoveToDisplayClickListener onMoveToDisplayClick;

    /**
     * Expiry-status quick filter. Applied client-side over {@link
     * #currentSearchQuery}'s results, on top of any typed text - the fetch is
     * scoped to {@link #selectedLocation} the same way the text search is.
     */
    private static final int FILTER_ALL = 0;
    /**
     * These values double as spinner positions: EXPIRY_FILTER_LABELS lists its labels in the same
     * 0 to 4 order, and the spinner listener stores the raw position straight into expiryFilter.
     */
    private static final int FILTER_EXPIRED = 1;
    private static final int FILTER_EXPIRING = 2;
    private static final int FILTER_GOOD = 3;
    private static final int FILTER_NONE = 4;

    /** Upcoming-expiry threshold for "Expiring" - whole days from today. */
    private static final int EXPIRING_SOON_WINDOW_DAYS = 30;

    /**
     * Order must match the FILTER_* values, since the selected index is used as the filter code.
     */
    private static final String[] EXPIRY_FILTER_LABELS = {
            "All", "Expired", "Expiring", "Good", "No expiry"
    };

    /**
     * Holds the spinner position; starting at FILTER_ALL means an initial position-0 selection
     * callback from the spinner changes nothing and triggers no search.
     */
    private int expiryFilter = FILTER_ALL;

    /**
     * The dialog currently open for the staff member to edit. Tracked so a
     * scanner result - which arrives after the dialog has already been shown -
     * can be routed back into it via the {@link ToInventoryDialog.Handle}.
     */
    private ToInventoryDialog.Handle activeDialogHandle;

    /** Set when the barcode scan resolved to a box; read by openToInventoryDialog. */
    private boolean scannedBox;

    /**
     * The launchers are created in field initializers, so they are registered before the activity
     * is started, which the Activity Result API requires.
     */
    private final ActivityResultLauncher<Intent> scannerLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        // A cancelled scan or a result without data is ignored, leaving the screen
                        // unchanged.
                        if (result.getResultCode() == RESULT_OK
                                && result.getData() != null) {

                            boolean isManual = result.getData()
                                    .getBooleanExtra(
                                            "extra_manual_entry",
                                            false
                                    );

                            if (isManual) {
                                // A manual entry gets a synthetic barcode of "MANUAL" followed by
                                // the current epoch milliseconds, and opens the dialog with empty
                                // fields, skipping both backend and online lookups.
                                String generatedBarcode = "MANUAL" + System.currentTimeMillis();
                                openToInventoryDialog(generatedBarcode, "", null, "", "", 0);
                            } else {
                                String scannedBarcode = result.getData()
                                        .getStringExtra("extra_scanned_code");

                                if (scannedBarcode != null) {
                                    // Real scans go through box-or-item resolution first; a null
                                    // code extra is dropped.
                                    handleScannedBarcode(scannedBarcode);
                                }
                            }
                        }
                    }
            );

    /**
     * OCR scanner launched from the staff dialog's "scan expiry date" button.
     * The result only fills the dialog's expiry field.
     */
    private final ActivityResultLauncher<Intent> dialogExpiryScannerLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        // Each dialog launcher returns early on cancel or missing data, so the
                        // open dialog keeps whatever the staff member typed.
                        if (result.getResultCode() != RESULT_OK || result.getData() == null) {
                            return;
                        }
                        String scannedExpiry = result.getData().getStringExtra(
                                "extra_expiry_text");
                        // With no dialog handle the scanned text has nowhere to go and is
                        // discarded.
                        if (scannedExpiry != null && activeDialogHandle != null) {
                            activeDialogHandle.setExpiry(scannedExpiry);
                            Toast.makeText(this,
                                    "Detected \"" + scannedExpiry + "\" - please check it against the package",
                                    Toast.LENGTH_LONG).show();
                        }
                    }
            );

    /**
     * OCR scanner launched from the staff dialog's "scan product name" button.
     * The result only fills the dialog's name field.
     */
    private final ActivityResultLauncher<Intent> dialogNameScannerLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        if (result.getResultCode() != RESULT_OK || result.getData() == null) {
                            return;
                        }
                        String scannedName = result.getData().getStringExtra(
                                "extra_name_text");
                        if (scannedName != null && activeDialogHandle != null) {
                            activeDialogHandle.setName(scannedName);
                            Toast.makeText(this,
                                    "Detected \"" + scannedName + "\" - please check it against the package",
                                    Toast.LENGTH_LONG).show();
                        }
                    }
            );

    /** Barcode scanner launched from the dialog to scan the pack. */
    private final ActivityResultLauncher<Intent> dialogPackScannerLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        if (result.getResultCode() != RESULT_OK || result.getData() == null) {
                            return;
                        }
                        String packCode = result.getData().getStringExtra(
                                "extra_scanned_code");
                        if (packCode != null && activeDialogHandle != null) {
                            // Unlike the OCR results, a pack barcode is written into the dialog
                            // without any confirmation toast.
                            activeDialogHandle.setPackBarcode(packCode);
                        }
                    }
            );

    private final ActivityResultLauncher<Intent> batchAddedLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        // RESULT_FIRST_USER from BatchAddedActivity is taken as a request to add
                        // another item, so the scanner reopens in "new" mode; any other result
                        // code just returns here.
                        if (result.getResultCode() == RESULT_FIRST_USER) {
                            openScanner("new");
                        }
                    }
            );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Clerk accounts can't use the inventory screen.
        if (PantryGoApiClient.isClerk()) {
            // The clerk check runs before setContentView, and finish plus return means no layout,
            // listeners or fetches are set up for clerk accounts.
            Toast.makeText(this,
                    "Inventory isn't available for your account",
                    Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        setContentView(R.layout.activity_inventory);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        // Inset handling is applied to the bottom navigation and the header before any content
        // interaction is wired.
        EdgeInsets.applyToBottomNav(this, R.id.bottomNavigationView);
        AssistantButton.attach(this, "Inventory");
        EdgeInsets.applyToTopBarMargin(this, R.id.headerLayout);

        btnOnDisplay = findViewById(R.id.btnOnDisplay);
        btnStockroom = findViewById(R.id.btnStockroom);
        btnAddProduct = findViewById(R.id.btnAddProduct);

        if (btnOnDisplay != null && btnStockroom != null) {
            // Both toggle handlers change selectedLocation first, then reload counts and rerun any
            // active search so every list reflects the new location.
            btnOnDisplay.setOnClickListener(v -> {
                btnOnDisplay.setBackgroundResource(R.drawable.bg_toggle_selected);
                btnOnDisplay.setTextColor(0xFF000000);

                btnStockroom.setBackground(null);
                btnStockroom.setTextColor(0xFF555555);
                selectedLocation = "On Display";
                loadCategoryCounts();
                refreshSearchIfActive();
            });

            btnStockroom.setOnClickListener(v -> {
                btnStockroom.setBackgroundResource(R.drawable.bg_toggle_selected);
                btnStockroom.setTextColor(0xFF000000);

                btnOnDisplay.setBackground(null);
                btnOnDisplay.setTextColor(0xFF555555);
                selectedLocation = "Stockroom";
                loadCategoryCounts();
                refreshSearchIfActive();
            });
        }

        if (btnAddProduct != null) {
            // Taps on the add button open the three-option chooser (restock, new item, upload
            // list).
            btnAddProduct.setOnClickListener(v -> showAddStockDialog());
        }

        setUpSearch();

        // Binds each standard card to its category by index; custom category cards get their own
        // click handlers when they are built.
        for (int i = 0; i < STANDARD_CARD_IDS.length; i++) {
            openCategoryOnClick(findViewById(STANDARD_CARD_IDS[i]), CategoryMapper.CATEGORIES[i]);
        }

        // Builds custom category cards here; onResume calls this again, so on first launch the
        // cards are rebuilt a second time, which the tag-based removal makes harmless.
        showStoreCategories();

        // CLEAR_TOP together with SINGLE_TOP returns to an existing instance of the target
        // activity, clearing what is above it, instead of stacking a new copy;
        // overridePendingTransition(0, 0) removes the transition animation.
        findViewById(R.id.navHome).setOnClickListener(v -> {
            Intent intent = new Intent(this, DashboardActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            overridePendingTransition(0, 0);
        });

        // The Scan tab opens the same DashboardActivity as Home, with the same flags.
        findViewById(R.id.navScan).setOnClickListener(v -> {
            Intent intent = new Intent(this, DashboardActivity.class);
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

    @Override
    protected void onResume() {
        super.onResume();
        // Mirror the customization + refresh category counts every time the
        // screen is revealed.
        showStoreCategories();
        loadCategoryCounts();
        refreshSearchIfActive();
    }

    @Override
    public void onRealtimeChange() {
        // The shared catalog changed - refresh category counts and search
        // results without a manual pull.
        loadCategoryCounts();
        refreshSearchIfActive();
    }

    /**
     * Fetches real per-category counts for the current location from the
     * backend and pushes them onto the matching cards. Counts every product
     * record, not its stock quantity.
     */
    private void loadCategoryCounts() {
        // Captured so the callback can store the counts under the location that was actually
        // queried, even if the toggle changes meanwhile.
        String location = selectedLocation;
        // Paints cached counts at once; with no cache for this location, setCount blanks every
        // label until the fetch returns.
        showCounts(lastCountsByLocation.get(location));
        PantryGoApiClient.listProducts(null, location, new PantryGoApiClient.ProductListCallback() {
            @Override
            public void onSuccess(List<ProductEntity> products) {
                Map<String, Integer> counts = new HashMap<>();
                for (ProductEntity product : products) {
                    // Products with no category are counted under "Uncategorized", which matches
                    // no standard card, so they show on a card only if a custom category has that
                    // exact name.
                    String category = product.category != null ? product.category : "Uncategorized";
                    // merge adds one per record; for example two Snacks products and one
                    // uncategorized product give {Snacks=2, Uncategorized=1}.
                    counts.merge(category, 1, Integer::sum);
                }
                // The cache is always updated, so switching back to this location later paints
                // these counts instantly.
                lastCountsByLocation.put(location, counts);
                // A response for a location that is no longer selected only fills the cache and
                // does not overwrite the visible cards.
                if (location.equals(selectedLocation)) {
                    showCounts(counts);
                }
            }

            @Override
            public void onFailure(String message) {
                // On failure the previously painted cached counts, or blank labels, stay on
                // screen.
                Toast.makeText(InventoryActivity.this,
                        "Couldn't load category counts: " + message,
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showCounts(Map<String, Integer> counts) {
        // Standard labels are looked up by index, custom labels by the category name stored in
        // customCountViews; a null map blanks all of them.
        for (int i = 0; i < STANDARD_COUNT_IDS.length; i++) {
            setCount(findViewById(STANDARD_COUNT_IDS[i]), counts, CategoryMapper.CATEGORIES[i]);
        }
        for (Map.Entry<String, TextView> entry : customCountViews.entrySet()) {
            setCount(entry.getValue(), counts, entry.getKey());
        }
    }

    @Override
    public void onCustomizationChanged() {
        // showStoreCategories already repaints from the cache; the cached counts are then shown a
        // second time for the current location.
        showStoreCategories();
        Map<String, Integer> cachedCounts = lastCountsByLocation.get(selectedLocation);
        showCounts(cachedCounts);
    }

    /**
     * Shows the hardcoded standard categories the store sells, and rebuilds the
     * dynamically added ones as cards inside the categories container.
     */
    private void showStoreCategories() {
        for (int i = 0; i < STANDARD_CARD_IDS.length; i++) {
            View card = findViewById(STANDARD_CARD_IDS[i]);
            if (card != null) {
                // Standard cards are hidden rather than removed, so their click handlers and count
                // views remain bound if the category is sold again.
                card.setVisibility(StoreCustomization.sells(CategoryMapper.CATEGORIES[i])
                        ? View.VISIBLE : View.GONE);
            }
        }

        LinearLayout container = findViewById(R.id.categoriesContainer);
        if (container == null) return;

        // Drop previously built custom cards (tagged with pg_custom_category_card).
        for (int i = container.getChildCount() - 1; i >= 0; i--) {
            View child = container.getChildAt(i);
            if (child.getTag(R.id.pg_custom_category_card) != null) {
                // Only views carrying the custom-card tag are removed, leaving the layout's own
                // standard cards in place.
                container.removeViewAt(i);
            }
        }
        // The removed cards' count views are gone, so the map is cleared before new cards register
        // theirs.
        customCountViews.clear();

        for (StoreCustomization.Category category : StoreCustomization.categories()) {
            // Built-in categories already have fixed cards in the layout and would otherwise
            // appear twice.
            if (category.builtIn) continue;
            container.addView(buildCategoryCard(category));
        }

        // New cards start with empty count labels, so cached counts are painted onto them right
        // away.
        showCounts(lastCountsByLocation.get(selectedLocation));
    }

    /** Builds a card that mirrors the standard category row, but opens that category's products. */
    private View buildCategoryCard(StoreCustomization.Category category) {
        // Sizes are given in dp and converted to pixels, for example 12 dp at density 2.0 gives 24
        // px of padding and 36 dp gives a 72 px icon.
        float density = getResources().getDisplayMetrics().density;
        int padding = Math.round(12 * density);

        LinearLayout card = new LinearLayout(this);
        // This tag is what showStoreCategories looks for when it removes custom cards before a
        // rebuild.
        card.setTag(R.id.pg_custom_category_card, category.name);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setBackgroundResource(R.drawable.bg_white_card);
        card.setPadding(padding, padding, padding, padding);
        card.setClickable(true);
        card.setFocusable(true);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        cardParams.bottomMargin = padding;
        card.setLayoutParams(cardParams);

        int iconSize = Math.round(36 * density);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
        iconParams.setMarginEnd(padding);
        ImageView icon = FoodIcons.badge(this, category.icon, category.color, iconSize);
        icon.setLayoutParams(iconParams);
        card.addView(icon);

        LinearLayout texts = new LinearLayout(this);
        texts.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 makes the text column take the remaining row width, pushing the
        // chevron to the right edge.
        texts.setLayoutParams(new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        TextView title = new TextView(this);
        title.setText(category.name);
        title.setTextColor(0xFF111111);
        title.setTextSize(14);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        texts.addView(title);

        TextView count = new TextView(this);
        count.setTextColor(0xFF888888);
        count.setTextSize(11);
        // Left empty here; setCount fills it once counts are painted.
        texts.addView(count);
        card.addView(texts);

        TextView chevron = new TextView(this);
        chevron.setText(">");
        chevron.setTextColor(0xFF666666);
        chevron.setTextSize(20);
        card.addView(chevron);

        // Keyed by category name, so two custom categories with the same name would share one
        // entry and only the last card's label would be updated.
        customCountViews.put(category.name, count);
        openCategoryOnClick(card, category.name);
        return card;
    }

    private void setCount(TextView tv, Map<String, Integer> counts, String category) {
        // A view that isn't in the layout is skipped silently.
        if (tv == null) return;
        if (counts == null) {
            tv.setText("");
            return;
        }
        // Categories absent from the map show zero, for example "0 Items"; exactly one gives "1
        // Item" and three give "3 Items".
        int count = counts.getOrDefault(category, 0);
        tv.setText(count + (count == 1 ? " Item" : " Items"));
    }

    private void setUpSearch() {
        etSearch = findViewById(R.id.etSearch);
        categoriesScroll = findViewById(R.id.categoriesScroll);
        rvSearchResults = findViewById(R.id.rvSearchResults);
        tvNoSearchResults = findViewById(R.id.tvNoSearchResults);
        // Without the search box or results list, none of the search, move or filter wiring is
        // installed.
        if (etSearch == null || rvSearchResults == null) return;

        rvSearchResults.setLayoutManager(new LinearLayoutManager(this));
        // Used only on Stockroom results: MoveQuantityDialog asks how many units to move, and the
        // chosen quantity is sent to the backend with the "On Display" location.
        onMoveToDisplayClick =
                product -> MoveQuantityDialog.show(this, product.getName(), product.getRawQuantity(),
                        quantity -> PantryGoApiClient.updateLocation(product.getBarcode(), "On Display", quantity,
                                new PantryGoApiClient.Callback() {
                                    @Override
                                    public void onSuccess() {
                                        Toast.makeText(InventoryActivity.this,
                                                quantity + " of " + product.getName() + " moved to On Display",
                                                Toast.LENGTH_SHORT).show();
                                        // Rerunning the search reloads the Stockroom list, so the
                                        // moved quantity is reflected in the results.
                                        performSearch(currentSearchQuery);
                                    }

                                    @Override
                                    public void onFailure(String message) {
                                        Toast.makeText(InventoryActivity.this,
                                                "Couldn't move it: " + message, Toast.LENGTH_LONG).show();
                                    }
                                }));

        searchAdapter = new InventoryProductAdapter(this, new ArrayList<>(), product -> {
            // Tapping a result opens EditProductActivity with the row's values passed as extras.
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
        }, "Stockroom".equals(selectedLocation) ? onMoveToDisplayClick : null);
        rvSearchResults.setAdapter(searchAdapter);

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                // Each edit starts a new fetch; earlier responses are discarded by the staleness
                // check in performSearch.
                performSearch(s.toString().trim());
            }
        });

        Spinner spinnerExpiry = findViewById(R.id.spinnerExpiryFilter);
        if (spinnerExpiry != null) {
            ArrayAdapter<String> filterAdapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_item, EXPIRY_FILTER_LABELS);
            filterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerExpiry.setAdapter(filterAdapter);
            spinnerExpiry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Reselecting the current filter, including the spinner's initial report of
                    // position 0, does not trigger a fetch.
                    if (position == expiryFilter) return;
                    expiryFilter = position;
                    performSearch(currentSearchQuery);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            });
        }
    }

    /**
     * Whether the categories grid should be replaced by the live results list -
     * true as soon as there is any typed text OR any non-"All" expiry quick
     * filter active. They compound together rather than being mutually
     * exclusive (e.g. "show me only the Expiring ones that also match 'pasta'").
     */
    private boolean isSearchActive() {
        return !currentSearchQuery.isEmpty() || expiryFilter != FILTER_ALL;
    }

    /** Re-runs the current search/filter, if either is active, against the newly selected location. */
    private void refreshSearchIfActive() {
        if (isSearchActive()) {
            performSearch(currentSearchQuery);
        }
    }

    /**
     * Whether a product with this expiry date (an ISO yyyy-MM-dd string)
     * passes the active {@link #expiryFilter}. An unparseable/absent date
     * counts as "No expiry date" for filtering purposes.
     */
    private boolean matchesExpiryFilter(String isoExpiryDate) {
        // With the All filter no date parsing happens at all.
        if (expiryFilter == FILTER_ALL) return true;

        // A null result stands for an absent or unparseable date.
        Integer daysUntilExpiry = daysUntil(isoExpiryDate);
        switch (expiryFilter) {
            case FILTER_EXPIRED:
                // Expired means strictly in the past, so an expiry of yesterday gives -1 and
                // passes.
                return daysUntilExpiry != null && daysUntilExpiry < 0;
            case FILTER_EXPIRING:
                // Expiring covers today through 30 days ahead inclusive: 0 and 30 pass, 31 does
                // not.
                return daysUntilExpiry != null
                        && daysUntilExpiry >= 0
                        && daysUntilExpiry <= EXPIRING_SOON_WINDOW_DAYS;
            case FILTER_GOOD:
                // Good starts at 31 days out, so the Expiring and Good ranges do not overlap.
                return daysUntilExpiry != null && daysUntilExpiry > EXPIRING_SOON_WINDOW_DAYS;
            case FILTER_NONE:
                return daysUntilExpiry == null;
            default:
                // Only reachable with a filter value outside 0 to 4, in which case nothing
                // matches.
                return false;
        }
    }

    /**
     * Whole days from today until the given ISO yyyy-MM-dd date, or null if it
     * doesn't parse (unknown/absent). Rounds rather than floor-dividing so a
     * daylight-saving boundary inside the range can't drop the result by a day.
     */
    private static Integer daysUntil(String isoExpiryDate) {
        if (isoExpiryDate == null || isoExpiryDate.isEmpty()) return null;
        try {
            // A fresh formatter per call means no SimpleDateFormat instance, which is not
            // thread-safe, is shared between calls.
            SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // Non-lenient parsing rejects impossible dates such as month 13 instead of rolling
            // them into the next year, so they count as no expiry.
            isoFormat.setLenient(false);
            // Keep only the date portion of a full datetime.
            String datePart = isoExpiryDate.length() > 10 ? isoExpiryDate.substring(0, 10) : isoExpiryDate;
            Date expiry = isoFormat.parse(datePart);
            // Formatting and re-parsing today drops the time of day, so both dates are local
            // midnights and the difference is whole days.
            Date today = isoFormat.parse(isoFormat.format(new Date()));
            // For example, a 23-hour gap across a daylight-saving change gives 0.958 days, which
            // rounds to 1 rather than truncating to 0.
            return (int) Math.round((expiry.getTime() - today.getTime()) / (1000d * 60 * 60 * 24));
        } catch (ParseException | NullPointerException parseEx) {
            return null;
        }
    }

    /**
     * Filters products for the selected location whose name, batch number
     * (or a generated one), or barcode matches the query (case-insensitive),
     * AND whose expiry date passes the active {@link #expiryFilter}, and
     * renders them as live results. Fetches the list fresh every call.
     */
    private void performSearch(String query) {
        // Stored before anything else so responses from earlier calls can see they are stale.
        currentSearchQuery = query;

        // With no text and the All filter, the category cards come back and no fetch is made.
        if (!isSearchActive()) {
            if (categoriesScroll != null) categoriesScroll.setVisibility(View.VISIBLE);
            rvSearchResults.setVisibility(View.GONE);
            if (tvNoSearchResults != null) tvNoSearchResults.setVisibility(View.GONE);
            return;
        }

        if (categoriesScroll != null) categoriesScroll.setVisibility(View.GONE);
        rvSearchResults.setVisibility(View.VISIBLE);

        // Lowercased once; name, batch and barcode are lowercased per product for a
        // case-insensitive contains match.
        final String lowerQuery = query.toLowerCase(Locale.US);
        // Captured alongside the query. A response is applied only if all three still match the
        // current state.
        final int filterAtRequest = expiryFilter;
        final String locationAtRequest = selectedLocation;
        PantryGoApiClient.listProducts(null, selectedLocation, new PantryGoApiClient.ProductListCallback() {
            @Override
            public void onSuccess(List<ProductEntity> products) {
                // Ignore responses for a query/filter/location that's since been replaced.
                if (!query.equals(currentSearchQuery) || filterAtRequest != expiryFilter
                        || !locationAtRequest.equals(selectedLocation)) return;

                List<InventoryProduct> results = new ArrayList<>();
                for (ProductEntity product : products) {
                    String name = product.name != null ? product.name : "";
                    String batch = product.batchNumber != null
                            ? product.batchNumber
                            : ToInventoryDialog.generateBatchNumber(product.category);
                    String barcode = product.barcode != null ? product.barcode : "";

                    // An empty query matches every product, so an expiry filter alone lists all
                    // products in range.
                    boolean textMatch = lowerQuery.isEmpty()
                            || name.toLowerCase(Locale.US).contains(lowerQuery)
                            || batch.toLowerCase(Locale.US).contains(lowerQuery)
                            || barcode.toLowerCase(Locale.US).contains(lowerQuery);
                    if (!textMatch) continue;
                    if (!matchesExpiryFilter(product.expiryDate)) continue;

                    // Price is shown with a peso sign prefix, "0.00" when missing; expiry shows an
                    // em dash when absent; quantity 12 with unit "pcs" becomes "12 pcs".
                    String price = "\u20b1 " + (product.sellingPrice != null ? product.sellingPrice : "0.00");
                    String expiry = product.expiryDate != null ? product.expiryDate : "\u2014";
                    String quantity = product.quantity + (product.unit != null ? " " + product.unit : "");

                    results.add(new InventoryProduct(
                            name, price, expiry, batch, quantity, product.quantity,
                            product.barcode, product.category, product.location,
                            product.unit, product.costPrice).withBatchCount(product.batchCount));
                }
                // The move action is refreshed from the current location on every applied
                // response, so only Stockroom results offer it.
                searchAdapter.setMoveListener("Stockroom".equals(selectedLocation) ? onMoveToDisplayClick : null);
                searchAdapter.setProducts(results);
                if (tvNoSearchResults != null) {
                    // The empty-results label shows only when a finished, current search returns
                    // no rows.
                    tvNoSearchResults.setVisibility(results.isEmpty() ? View.VISIBLE : View.GONE);
                }
            }

            @Override
            public void onFailure(String message) {
                // Failures use the same staleness check, so an error for an abandoned query shows
                // no toast.
                if (!query.equals(currentSearchQuery) || filterAtRequest != expiryFilter
                        || !locationAtRequest.equals(selectedLocation)) return;
                Toast.makeText(InventoryActivity.this,
                        "Couldn't search: " + message,
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** Adds an OnClickListener to a category card so taps open CategoryDetailActivity. */
    private void openCategoryOnClick(View card, String categoryName) {
        if (card == null) return;
        // selectedLocation and the cached counts are read when the card is tapped, not when the
        // listener is attached.
        card.setOnClickListener(v -> {
            Intent intent = new Intent(this, CategoryDetailActivity.class);
            intent.putExtra("extra_category_name", categoryName);
            Map<String, Integer> counts = lastCountsByLocation.get(selectedLocation);
            // The item count extra is sent only when counts for the current location have been
            // cached.
            if (counts != null) {
                intent.putExtra("extra_item_count",
                        counts.getOrDefault(categoryName, 0));
            }
            intent.putExtra("extra_location", selectedLocation);
            startActivity(intent);
        });
    }

    private void showAddStockDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View modalView = inflater.inflate(R.layout.dialog_add_stock_option, null);
        builder.setView(modalView);
        AlertDialog dialog = builder.create();
        if (dialog.getWindow() != null) {
            // A transparent window background lets the inflated layout's own background shape show
            // instead of the default dialog frame.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        LinearLayout cardExistingItem = modalView.findViewById(R.id.cardExistingItem);
        LinearLayout cardNewItem = modalView.findViewById(R.id.cardNewItem);
        TextView btnCancelModal = modalView.findViewById(R.id.btnCancelModal);

        if (cardExistingItem != null) {
            cardExistingItem.setOnClickListener(v -> {
                // Each option dismisses the chooser before starting the next screen, so it is not
                // left open underneath.
                dialog.dismiss();
                openScanner("existing");
            });
        }

        if (cardNewItem != null) {
            cardNewItem.setOnClickListener(v -> {
                dialog.dismiss();
                openScanner("new");
            });
        }

        View cardUploadList = modalView.findViewById(R.id.cardUploadList);
        if (cardUploadList != null) {
            cardUploadList.setOnClickListener(v -> {
                dialog.dismiss();
                startActivity(new Intent(this, ImportProductsActivity.class));
            });
        }

        if (btnCancelModal != null) {
            btnCancelModal.setOnClickListener(v -> dialog.dismiss());
        }

        dialog.show();
    }

    /**
     * @param mode "new" to add a brand-new item, "existing" to restock an item
     *             the staff member has already scanned before.
     */
    private void openScanner(String mode) {
        // The mode must be set before launching, since the scan result callback reads it only
        // after the scanner returns.
        pendingScanMode = mode;
        Intent intent = new Intent(this, BarcodeScannerActivity.class);
        scannerLauncher.launch(intent);
    }

    /** A scanned barcode may be for a single item or a whole box - resolve which. */
    private void handleScannedBarcode(String scannedBarcode) {
        // The resolved code may differ from the scanned one, and that resolved code is what gets
        // looked up and saved.
        PantryGoApiClient.resolveStockBarcode(scannedBarcode, (code, isBox) -> {
            // Set here and consumed by the next openToInventoryDialog call, which resets it.
            scannedBox = isBox;
            addScannedStock(code);
        });
    }

    private void addScannedStock(String scannedBarcode) {
        // Captured so the not-found message reflects the mode that was active when the lookup
        // started.
        final String requestedMode = pendingScanMode;

        PantryGoApiClient.findProductByBarcode(scannedBarcode, new PantryGoApiClient.ProductCallback() {
            @Override
            public void onFound(ProductEntity product) {
                Toast.makeText(InventoryActivity.this,
                        "Matched: " + product.name,
                        Toast.LENGTH_SHORT).show();
                // A backend match pre-fills the dialog with the stored name, category, expiry,
                // price and current quantity.
                openToInventoryDialog(scannedBarcode, product.name, product.category, product.expiryDate, product.sellingPrice, product.quantity);
            }

            @Override
            public void onNotFound() {
                // In restock mode a missing item only adds a warning; the flow then carries on
                // with the online lookup exactly as for a new item.
                if ("existing".equals(requestedMode)) {
                    Toast.makeText(InventoryActivity.this,
                            "No existing item with this barcode yet - add it as a new item.",
                            Toast.LENGTH_LONG).show();
                }

                Toast.makeText(InventoryActivity.this,
                        "Looking up product online…",
                        Toast.LENGTH_SHORT).show();

                ProductLookupService.lookup(scannedBarcode, new ProductLookupService.Callback() {
                    @Override
                    public void onFound(ProductLookupService.ProductInfo info) {
                        // The online category is mapped onto one of the app's known categories,
                        // using the product name as well.
                        String mappedCategory = CategoryMapper.mapToKnownCategory(info.category, info.name);
                        String brandSuffix = info.brand.isEmpty() ? "" : " (" + info.brand + ")";
                        Toast.makeText(InventoryActivity.this,
                                "Auto-filled from " + info.source + brandSuffix,
                                Toast.LENGTH_LONG).show();
                        // Only the online path passes a package size; expiry and price start empty
                        // and the existing quantity is zero.
                        openToInventoryDialog(scannedBarcode, info.name, mappedCategory, "", "", 0, info.size);
                    }

                    @Override
                    public void onNotFound() {
                        Toast.makeText(InventoryActivity.this,
                                "Not found online. Enter the details manually.",
                                Toast.LENGTH_LONG).show();
                        openToInventoryDialog(scannedBarcode, "", null, "", "", 0);
                    }

                    @Override
                    public void onError(Exception ex) {
                        // A lookup error shows a toast and opens no dialog, so the staff member
                        // has to scan again.
                        Toast.makeText(InventoryActivity.this,
                                "Couldn't reach the product lookup. Check your connection.",
                                Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onError(String message) {
                // A backend lookup error ends the flow here with the server message; the online
                // lookup is not tried.
                Toast.makeText(InventoryActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Shows the shared {@link ToInventoryDialog} pre-filled with what's known,
     * wiring Listener back to {@link InventoryActivity}'s own OCR scanners.
     */
    private void openToInventoryDialog(String barcode, String name, String category,
            String expiryDate, String sellingPrice, int existingQuantity) {
        // Callers without size information get an empty size.
        openToInventoryDialog(barcode, name, category, expiryDate, sellingPrice, existingQuantity, "");
    }

    private void openToInventoryDialog(String barcode, String name, String category,
            String expiryDate, String sellingPrice, int existingQuantity, String size) {
        // A null category becomes an empty string before the batch number is generated from it.
        String resolvedCategory = category != null ? category : "";
        ToInventoryDialog.Product product = new ToInventoryDialog.Product(
                barcode,
                name,
                expiryDate,
                resolvedCategory,
                ToInventoryDialog.generateBatchNumber(resolvedCategory),
                1,
                sellingPrice,
                existingQuantity,
                size
        );
        // The box flag is copied into this dialog's product and cleared, so a later manual or
        // unrelated dialog does not inherit it.
        product.scannedBox = scannedBox;
        scannedBox = false;

        // The handle is replaced on each call, so the three dialog scanner launchers always write
        // into the most recently opened dialog.
        activeDialogHandle = ToInventoryDialog.show(this, product, new ToInventoryDialog.Listener() {
            @Override
            public void onScanExpiryClicked() {
                dialogExpiryScannerLauncher.launch(new Intent(InventoryActivity.this,
                        ExpiryScannerActivity.class));
            }

            @Override
            public void onScanNameClicked() {
                dialogNameScannerLauncher.launch(new Intent(InventoryActivity.this,
                        ProductNameScannerActivity.class));
            }

            @Override
            public void onScanPackBarcodeClicked() {
                dialogPackScannerLauncher.launch(new Intent(InventoryActivity.this,
                        BarcodeScannerActivity.class));
            }

            @Override
            public void onConfirm(String finalBarcode, String location, int quantity,
                    String finalName, String finalCategory, String finalExpiry,
                    String finalSellingPrice, String finalCostPrice, String unit, String size) {
                // The dialog's confirmed values, including its location and quantity choice, are
                // passed unchanged to the save step.
                saveScannedProduct(finalBarcode, finalName, finalCategory, finalExpiry,
                        finalSellingPrice, finalCostPrice, location, quantity, unit, size);
            }
        });
    }

    private void saveScannedProduct(String barcode, String name, String category,
            String expiry, String sellingPrice, String costPrice,
            String location, int quantity, String unit, String size) {
        // The saved record takes its location and quantity from the dialog, and size is set
        // separately after construction.
        ProductEntity product = new ProductEntity(barcode, name, category, unit, sellingPrice, costPrice, 0, expiry, location, quantity, null);
        product.size = size;
        PantryGoApiClient.addStock(product, new PantryGoApiClient.ProductSaveCallback() {
            @Override
            public void onSuccess(String batchNumber, int savedQuantity) {
                // On success the batch number returned by the backend is shown on
                // BatchAddedActivity, whose result can restart scanning.
                Intent intent = new Intent(InventoryActivity.this, BatchAddedActivity.class);
                intent.putExtra("extra_batch_number", batchNumber);
                batchAddedLauncher.launch(intent);
            }

            @Override
            public void onFailure(String message) {
                // On failure no screen changes and the entered values are lost apart from what the
                // toast reports.
                Toast.makeText(InventoryActivity.this, "Couldn't save to inventory: " + message, Toast.LENGTH_LONG).show();
            }
        });
    }

}
