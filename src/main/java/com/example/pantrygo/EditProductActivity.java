/*
 * Fills a product form and sends it to the Add-to-Inventory dialog, which saves it. The form is
 * filled in one of two ways. If EXTRA_NAME is present, the intent extras fill it directly.
 * Otherwise a barcode is looked up, first in the backend through PantryGoApiClient and then online
 * through ProductLookupService. openInventoryConfirm checks the form, builds a
 * ToInventoryDialog.Product and shows the dialog; the dialog's confirm callback calls saveProduct.
 * Two pieces of state link the steps: currentQuantity comes from the extras or a matched entity
 * and becomes the dialog's starting quantity, and activeDialogHandle lets the dialog's scanner
 * results write back into the open dialog.
 */
package com.example.pantrygo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

/**
 * Dual-mode product editor.
 *
 * EXTRA_NAME present    → opened directly from search result (pre-filled from the extras)
 * EXTRA_BARCODE present → {@link PantryGoApiClient#findProductByBarcode}: a match fills the form,
 *                         otherwise the barcode is looked up online
 */
public class EditProductActivity extends AppCompatActivity {

    // ── Intent extras ─────────────────────────────────────────────────────────
    public static final String MODE_NEW      = "new";
    public static final String MODE_EXISTING = "existing";
    /**
     * This value sits at index 0 of the category spinner, so it is selected until something else
     * is chosen, and openInventoryConfirm refuses to continue while it is still selected.
     */
    private static final String CATEGORY_PLACEHOLDER = "Select Category";

    /**
     * intentFor writes these keys and onCreate reads them; whether EXTRA_NAME is present decides
     * between pre-filling the form and looking up the barcode.
     */
    public static final String EXTRA_NAME       = "extra_name";
    public static final String EXTRA_CATEGORY   = "extra_category";
    public static final String EXTRA_PRICE      = "extra_price";
    public static final String EXTRA_EXPIRY     = "extra_expiry";
    public static final String EXTRA_BARCODE    = "extra_barcode";
    public static final String EXTRA_QUANTITY   = "extra_quantity";
    public static final String EXTRA_UNIT       = "extra_unit";
    public static final String EXTRA_COST_PRICE = "extra_cost_price";

    // ── Views ─────────────────────────────────────────────────────────────────
    private TextView       tvModalTitle;
    private EditText       etProductName, etBarcode, etExpiryDate;
    private EditText       etSellingPrice, etCostPrice, etMarkup;
    private Spinner        spinnerCategory, spinnerUnit;
    private AppCompatButton btnCancel, btnUpdate;
    private ImageView      ivScanBarcode, ivScanExpiry;

    // ── Data ──────────────────────────────────────────────────────────────────
    private final String[] categories = buildCategoriesWithPlaceholder();
    /**
     * Uses the same unit strings as ToInventoryDialog, so a stored unit is matched by an exact
     * string comparison in selectSpinnerValue.
     */
    private final String[]   units          = ToInventoryDialog.UNITS;
    /**
     * Starts at 1; it is replaced by EXTRA_QUANTITY (default 1) or by a matched entity's quantity,
     * and is passed on as the dialog's starting quantity.
     */
    private int currentQuantity              = 1;
    private MarkupFields markupFields;

    // ── Scanner result launcher ───────────────────────────────────────────────
    private final ActivityResultLauncher<Intent> scannerLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                        // Acts only on RESULT_OK with data; the scanned code is written into the
                        // barcode field and then looked up, and a backend match can overwrite the
                        // name, prices, expiry, category and unit already on the form.
                        if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                            String scanned = result.getData().getStringExtra("extra_scanned_code");
                            if (scanned != null) {
                                etBarcode.setText(scanned);
                                lookupBarcode(scanned);
                            }
                        }
                    });

    // ── Factory ───────────────────────────────────────────────────────────────
    public static Intent intentFor(Context ctx, ProductEntity p) {
        // Because EXTRA_NAME is set, onCreate pre-fills the form instead of running a lookup. If
        // p.name is null it falls through to the barcode branch instead. A null selling price is
        // sent as "0.00" and a null expiry as "—", which then appears as-is in the expiry field.
        Intent i = new Intent(ctx, EditProductActivity.class);
        i.putExtra(EXTRA_BARCODE,    p.barcode);
        i.putExtra(EXTRA_NAME,       p.name);
        i.putExtra(EXTRA_CATEGORY,   p.category);
        i.putExtra(EXTRA_PRICE,      p.sellingPrice != null ? p.sellingPrice : "0.00");
        i.putExtra(EXTRA_EXPIRY,     p.expiryDate   != null ? p.expiryDate   : "—");
        i.putExtra(EXTRA_QUANTITY,   p.quantity);
        i.putExtra(EXTRA_UNIT,       p.unit);
        i.putExtra(EXTRA_COST_PRICE, p.costPrice);
        return i;
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────
    private static String[] buildCategoriesWithPlaceholder() {
        // Puts the placeholder first and the store's category names after it, so with 8 store
        // names the array has 9 entries and each store name's index goes up by one. It runs while
        // the activity object is being built, so it captures the category list as it stands at
        // that moment.
        String[] storeCategories = StoreCustomization.categoryNames();
        String[] out = new String[storeCategories.length + 1];
        out[0] = CATEGORY_PLACEHOLDER;
        System.arraycopy(storeCategories, 0, out, 1, storeCategories.length);
        return out;
    }

    /**
     * Fills the main form's expiry field with the scanned text; the toast asks the user to compare
     * it with the package, because the detected text is used exactly as returned.
     */
    private final ActivityResultLauncher<Intent> expiryScannerLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                        if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                            String detected = result.getData().getStringExtra("extra_expiry_text");
                            if (detected != null) {
                                etExpiryDate.setText(detected);
                                Toast.makeText(this,
                                        "Detected \"" + detected + "\" - please check it against the package",
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    });

    /** Live handle to the currently-open Add-to-Inventory dialog (if any), used by the scanner result callbacks. */
    private ToInventoryDialog.Handle activeDialogHandle;

    /**
     * Results go into the open Add-to-Inventory dialog through activeDialogHandle; if no dialog
     * has been shown, the handle is null and the detected text is dropped without any toast.
     */
    private final ActivityResultLauncher<Intent> dialogExpiryScannerLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                        if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                            String detected = result.getData().getStringExtra("extra_expiry_text");
                            if (detected != null && activeDialogHandle != null) {
                                activeDialogHandle.setExpiry(detected);
                                Toast.makeText(this,
                                        "Detected \"" + detected + "\" - please check it against the package",
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    });

    /**
     * Same as the expiry launcher above, but writes the detected product name into the dialog's
     * name field.
     */
    private final ActivityResultLauncher<Intent> dialogNameScannerLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                        if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                            String detected = result.getData().getStringExtra("extra_name_text");
                            if (detected != null && activeDialogHandle != null) {
                                activeDialogHandle.setName(detected);
                                Toast.makeText(this,
                                        "Detected \"" + detected + "\" - please check it against the package",
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_product);
        EdgeInsets.applyToTopBar(this, R.id.scrollContainer);

        tvModalTitle  = findViewById(R.id.tvModalTitle);
        etProductName = findViewById(R.id.etProductName);
        etBarcode     = findViewById(R.id.etBarcode);
        etExpiryDate  = findViewById(R.id.etExpiryDate);
        etSellingPrice = findViewById(R.id.etSellingPrice);
        etCostPrice = findViewById(R.id.etCostPrice);
        etMarkup = findViewById(R.id.etMarkup);
        // The MarkupFields object needs all three price fields, so it is built only after each of
        // them has been found.
        markupFields = new MarkupFields(etCostPrice, etSellingPrice, etMarkup);
        spinnerCategory = findViewById(R.id.spinnerCategory);
        spinnerUnit     = findViewById(R.id.spinnerUnit);
        btnCancel     = findViewById(R.id.btnCancel);
        btnUpdate     = findViewById(R.id.btnUpdate);
        ivScanBarcode = findViewById(R.id.ivScanBarcode);
        ivScanExpiry  = findViewById(R.id.ivScanExpiry);

        // The adapter positions match the categories array exactly, which is what lets
        // selectSpinnerValue pick a category by its index in that array.
        ArrayAdapter<String> catAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, categories);
        spinnerCategory.setAdapter(catAdapter);

        ArrayAdapter<String> unitAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, units);
        spinnerUnit.setAdapter(unitAdapter);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        btnCancel.setOnClickListener(v -> finish());
        btnUpdate.setOnClickListener(v -> openInventoryConfirm());
        ivScanBarcode.setOnClickListener(v ->
                scannerLauncher.launch(new Intent(this, BarcodeScannerActivity.class)));
        ivScanExpiry.setOnClickListener(v ->
                expiryScannerLauncher.launch(new Intent(this, ExpiryScannerActivity.class)));
        // Attaches a date picker to the expiry field; the field can still be typed into or filled
        // by the expiry scanner.
        ExpiryDateField.attachPicker(this, etExpiryDate, findViewById(R.id.ivPickExpiry));
        // Determine launch mode
        String barcodeExtra = getIntent().getStringExtra(EXTRA_BARCODE);
        String nameExtra    = getIntent().getStringExtra(EXTRA_NAME);

        // The name check comes first, so when both extras are present (as intentFor sends them)
        // the barcode is only shown and never looked up.
        if (nameExtra != null) {
            // Opened from search result — pre-fill everything
            etProductName.setText(nameExtra);
            etBarcode.setText(barcodeExtra != null ? barcodeExtra : "");
            selectSpinnerValue(spinnerCategory, categories, getIntent().getStringExtra(EXTRA_CATEGORY));
            String price = getIntent().getStringExtra(EXTRA_PRICE);
            if (price != null) etSellingPrice.setText(price);
            String expiry = getIntent().getStringExtra(EXTRA_EXPIRY);
            if (expiry != null) etExpiryDate.setText(expiry);
            // Falls back to 1 when the extra is missing.
            currentQuantity = getIntent().getIntExtra(EXTRA_QUANTITY, 1);
            selectSpinnerValue(spinnerUnit, units, getIntent().getStringExtra(EXTRA_UNIT));
            String costPrice = getIntent().getStringExtra(EXTRA_COST_PRICE);
            if (costPrice != null) etCostPrice.setText(costPrice);
        } else if (barcodeExtra != null) {
            // Barcode passed — scanner already filled it, query API
            etBarcode.setText(barcodeExtra);
            // The name and prices start empty; the asynchronous lookup started below may fill them
            // in later.
            etProductName.setText("");
            etSellingPrice.setText("");
            etCostPrice.setText("");
            lookupBarcode(barcodeExtra);
        }

        // Recomputes the markup once, after whichever branch ran has set the prices; if neither
        // branch ran, it works from the empty fields.
        markupFields.sync();
    }

    // ── Backend lookup ────────────────────────────────────────────────────────
    private void lookupBarcode(String barcode) {
        // A backend match fills the whole form and sets the title to "Add Stock". If there is no
        // match, the title becomes "New Item" and the barcode is looked up online. A backend error
        // only shows its message and skips the online lookup.
        PantryGoApiClient.findProductByBarcode(barcode, new PantryGoApiClient.ProductCallback() {
            @Override
            public void onFound(ProductEntity p) {
                applyEntity(p);
                tvModalTitle.setText("Add Stock");
                Toast.makeText(EditProductActivity.this,
                        "Matched existing item: " + p.name, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onNotFound() {
                tvModalTitle.setText("New Item");
                Toast.makeText(EditProductActivity.this,
                        "Looking up product online…", Toast.LENGTH_SHORT).show();
                // No match in the backend - look the barcode up online
                ProductLookupService.lookup(barcode, new ProductLookupService.Callback() {
                    @Override
                    public void onFound(ProductLookupService.ProductInfo info) {
                        // An online match fills only the name and, when a category maps, the
                        // category; prices, expiry and unit are left as they were.
                        etProductName.setText(info.name);
                        // Select the mapped display category if one matched; otherwise leave default
                        String mapped = CategoryMapper.mapToKnownCategory(info.category, info.name);
                        if (mapped != null) {
                            selectSpinnerValue(spinnerCategory, categories, mapped);
                        }
                        // Expects info.brand and info.category to be non-null. An empty brand adds
                        // no parenthesis, and an empty category is reported as "none returned"; if
                        // no category mapped, the toast ends with "(no match)".
                        String brandNote = info.brand.isEmpty() ? "" : " (" + info.brand + ")";
                        String catNote = info.category.isEmpty()
                                ? "none returned"
                                : info.category;
                        Toast.makeText(EditProductActivity.this,
                                "Auto-filled from " + info.source + brandNote
                                        + "\nCategory: " + catNote
                                        + (mapped != null ? " -> " + mapped : " (no match)"),
                                Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onNotFound() {
                        Toast.makeText(EditProductActivity.this,
                                "Not found online. Enter the details manually.",
                                Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onError(Exception e) {
                        Toast.makeText(EditProductActivity.this,
                                "Couldn't reach the product lookup. Check your connection.",
                                Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onError(String msg) {
                Toast.makeText(EditProductActivity.this, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    // ── Field helpers ─────────────────────────────────────────────────────────
    private void applyEntity(ProductEntity p) {
        // Overwrites the form with the stored product. Category and unit values that are missing
        // from their lists leave the spinner where it was.
        etProductName.setText(p.name);
        etExpiryDate.setText(p.expiryDate);
        etSellingPrice.setText(p.sellingPrice);
        etCostPrice.setText(p.costPrice);
        // Must run after both prices have been set, otherwise the markup would be worked out from
        // the old cost and selling values.
        markupFields.sync();   // guarantees the markup reflects the loaded prices
        selectSpinnerValue(spinnerCategory, categories, p.category);
        selectSpinnerValue(spinnerUnit, units, p.unit);
        // Carries the stored quantity into the dialog later opened by openInventoryConfirm.
        currentQuantity = p.quantity;
    }

    /**
     * Uses an exact, case-sensitive match through indexOf, so "dairy" does not select "Dairy". A
     * null, empty or unknown value leaves the current selection, which is the placeholder for a
     * fresh category spinner.
     */
    private void selectSpinnerValue(Spinner spinner, String[] list, String value) {
        if (value == null || value.isEmpty()) return;
        int pos = java.util.Arrays.asList(list).indexOf(value);
        if (pos >= 0) spinner.setSelection(pos);
    }

    // ── Validation ────────────────────────────────────────────────────────────
    private void openInventoryConfirm() {
        // Checks run in this order: name, then category, then barcode; the first one that fails
        // shows its toast and stops.
        String name     = etProductName.getText().toString().trim();
        String barcode  = etBarcode.getText().toString().trim();
        String category = (String) spinnerCategory.getSelectedItem();

        if (name.isEmpty()) {
            Toast.makeText(this, "Product name is required", Toast.LENGTH_SHORT).show();
            return;
        }
        if (CATEGORY_PLACEHOLDER.equals(category)) {
            Toast.makeText(this, "Please select a category", Toast.LENGTH_SHORT).show();
            return;
        }
        if (barcode.isEmpty()) {
            Toast.makeText(this, "Barcode is required", Toast.LENGTH_SHORT).show();
            return;
        }

        // The batch number is generated from the chosen category at this point, before the dialog
        // opens, so changing the category inside the dialog does not regenerate it.
        ToInventoryDialog.Product data = new ToInventoryDialog.Product(
                barcode,
                name,
                etExpiryDate.getText().toString().trim(),
                category,
                ToInventoryDialog.generateBatchNumber(category),
                currentQuantity,
                etSellingPrice.getText().toString().trim(),
                0,
                "",   // size - entered in the Add-to-Inventory dialog's Size field
                etCostPrice.getText().toString().trim()
        );
        data.exactTotal = true;

        // The handle is kept so the dialog's expiry and name scanners, which return through this
        // activity, can write into the dialog; opening the dialog again replaces it.
        activeDialogHandle = ToInventoryDialog.show(this, data,
                new ToInventoryDialog.Listener() {
                    @Override
                    public void onConfirm(String barcode, String location, int quantity,
                                          String name, String category, String expiry,
                                          String price, String costPrice,
                                          String unit, String size) {
                        // The dialog's unit argument is not passed on; saveProduct reads the unit
                        // from this screen's spinner instead.
                        saveProduct(barcode, location, quantity, name, category, expiry, price, costPrice, size);
                    }

                    @Override
                    public void onScanExpiryClicked() {
                        Intent i = new Intent(EditProductActivity.this, ExpiryScannerActivity.class);
                        dialogExpiryScannerLauncher.launch(i);
                    }

                    @Override
                    public void onScanNameClicked() {
                        Intent i = new Intent(EditProductActivity.this, ProductNameScannerActivity.class);
                        dialogNameScannerLauncher.launch(i);
                    }
                });
    }

    private void saveProduct(String barcode, String firstLocation, int quantity,
                             String name, String category, String expiry,
                             String price, String costPrice, String size) {
        String unit = (String) spinnerUnit.getSelectedItem();
        ProductEntity product = new ProductEntity(
                barcode, name, category, unit, price, costPrice,
                0, expiry,
                firstLocation, quantity, null);
        // The size comes from the dialog's Size field, because the Product sent to the dialog had
        // an empty size.
        product.size = size;

        PantryGoApiClient.saveProduct(product, new PantryGoApiClient.ProductSaveCallback() {
            @Override
            public void onSuccess(String batchNumber, int totalQuantity) {
                Toast.makeText(EditProductActivity.this,
                        name + " saved to " + firstLocation + " (qty: " + quantity + ")",
                        Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onFailure(String msg) {
                Toast.makeText(EditProductActivity.this, "Couldn't save to inventory: " + msg,
                        Toast.LENGTH_LONG).show();
            }
        });
    }
}
