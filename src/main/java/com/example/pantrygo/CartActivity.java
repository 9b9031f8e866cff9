/*
 * Shows the shared static Cart as a list with totals, and lets the user add products by scanning
 * or typing a barcode, change or remove lines, and go on to checkout. Stockroom accounts are
 * turned away before any layout is inflated. Barcodes from the scanner result and from the
 * manual-entry dialog both end in handleScannedBarcode, which looks the product up through
 * PantryGoApiClient and adds one unit only when some of it is on display. The adapter is given the
 * list from Cart.getItems(), so each change to Cart is followed by refreshUi or a notify call to
 * keep the rows, totals and empty state in step.
 */
package com.example.pantrygo;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;

public class CartActivity extends AppCompatActivity {

    private TextView tvTitle;
    private TextView tvSubtotal;
    private TextView tvTotal;
    private TextView tvEmptyState;
    private CartItemAdapter adapter;
    private RecyclerView recyclerView;

    /**
     * registerForActivityResult must be called before the activity reaches STARTED, which is why
     * the launcher is a field initializer rather than something created on click.
     */
    private final ActivityResultLauncher<Intent> scannerLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                // A cancelled scan, or a result with no data Intent, is ignored and the cart stays
                // as it was.
                if (result.getResultCode() != RESULT_OK || result.getData() == null) return;

                // The scanner can ask for manual entry instead of returning a code; this flag is
                // checked first, so any code in the same result is not used.
                if (result.getData().getBooleanExtra("extra_manual_entry", false)) {
                    showManualBarcodeLookupDialog();
                    return;
                }

                String barcode = result.getData().getStringExtra("extra_scanned_code");
                // A result without the code extra is dropped without a message.
                if (barcode != null) {
                    handleScannedBarcode(barcode);
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stockroom accounts can't use the cart.
        if (PantryGoApiClient.isStockroom()) {
            Toast.makeText(this, "Cart isn't available for your account", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        setContentView(R.layout.activity_cart);

        EdgeInsets.applyToBottomNav(this, R.id.bottomNavigationView);
        // Must come after setContentView, since attach looks up android.R.id.content and the
        // bottom nav view to place the bubble; "Cart" is passed to the assistant screen as its
        // "page" extra.
        AssistantButton.attach(this, "Cart");
        EdgeInsets.applyToTopBarMargin(this, R.id.headerLayout);

        tvTitle = findViewById(R.id.tvCartTitle);
        tvSubtotal = findViewById(R.id.tvCartSubtotal);
        tvTotal = findViewById(R.id.tvCartTotal);
        tvEmptyState = findViewById(R.id.tvCartEmptyState);
        recyclerView = findViewById(R.id.rvCartItems);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // A quantity change only needs new totals plus a rebind of the rows, while a removal can
        // empty the cart, so it goes through refreshUi to update the empty-state text too.
        adapter = new CartItemAdapter(Cart.getItems(), new CartItemAdapter.Listener() {
            @Override
            public void onQuantityChanged() {
                refreshTotals();
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onRemoved() {
                refreshUi();
            }
        });
        recyclerView.setAdapter(adapter);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnTransactionHistory).setOnClickListener(v ->
                startActivity(new Intent(this, TransactionHistoryActivity.class)));

        // "Add Product" opens the scanner; the scanned barcode then goes through handleScannedBarcode.
        findViewById(R.id.btnAddProduct).setOnClickListener(v ->
                scannerLauncher.launch(new Intent(this, BarcodeScannerActivity.class)));

        // Checkout moves on to the payment screen once the cart has something in it.
        findViewById(R.id.btnCheckout).setOnClickListener(v -> {
            // Checkout is blocked on an empty cart; the count is the number of lines, so any line
            // at all is enough to proceed.
            if (Cart.getItemCount() == 0) {
                Toast.makeText(this, "Add a product first", Toast.LENGTH_SHORT).show();
                return;
            }
            startActivity(new Intent(this, PaymentActivity.class));
        });

        // CLEAR_TOP with SINGLE_TOP brings back an existing Dashboard instance from the back stack
        // instead of stacking a new one, and overridePendingTransition(0, 0) makes the switch look
        // like a tab change with no animation.
        findViewById(R.id.navHome).setOnClickListener(v -> {
            Intent intent = new Intent(this, DashboardActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            overridePendingTransition(0, 0);
        });
        // Scan opens the same Dashboard target as Home.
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
        findViewById(R.id.navProfile).setOnClickListener(v -> {
            Intent intent = new Intent(this, ProfileActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            overridePendingTransition(0, 0);
        });

        refreshUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-render the cart in case it changed while this screen was in the background.
        refreshUi();
    }

    /**
     * Numeric-only input; the text is trimmed before use. AlertDialog buttons dismiss the dialog
     * when clicked, so an empty entry shows the toast and the user must reopen the dialog to try
     * again.
     */
    private void showManualBarcodeLookupDialog() {
        final android.widget.EditText input = new android.widget.EditText(this);
        input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        input.setHint("Barcode number");

        new AlertDialog.Builder(this)
                .setTitle("Enter Barcode")
                .setView(input)
                .setPositiveButton("Look Up", (dialog, which) -> {
                    String barcode = input.getText().toString().trim();
                    if (barcode.isEmpty()) {
                        Toast.makeText(this, "Enter a barcode number", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    handleScannedBarcode(barcode);
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Adds the product with the scanned barcode straight to the cart (one of it, by default) - but only if it's actually set out on Display. A product still in the Stockroom isn't for sale yet, so scanning it shows a notice instead of adding it.
     */
    private void handleScannedBarcode(String barcode) {
        PantryGoApiClient.findProductByBarcode(barcode, new PantryGoApiClient.ProductCallback() {
            @Override
            public void onFound(ProductEntity product) {
                // Only the display quantity decides saleability: a product whose units are all in
                // the stockroom (display quantity zero or below) is reported and not added.
                if (product.displayQuantity <= 0) {
                    Toast.makeText(CartActivity.this,
                            product.name + " is in the Stockroom, not on display yet",
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // A missing or unparsable selling price becomes 0, so the item is still added, at
                // no charge; for example "12.50" gives 12.5 while null or "abc" gives 0.
                double unitPrice = parsePriceOrZero(product.sellingPrice);
                // Adds one unit; scanning the same barcode again increments that line's quantity
                // instead of making a new line.
                Cart.addOrIncrement(product.barcode, product.name, unitPrice, 1);
                refreshUi();
            }

            @Override
            public void onNotFound() {
                Toast.makeText(CartActivity.this,
                        "This item isn't in your inventory yet",
                        Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(String message) {
                // The error text from the client is shown as is.
                Toast.makeText(CartActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Used for the unit price of a scanned product: null, empty and non-numeric strings all map to
     * 0 rather than throwing.
     */
    private double parsePriceOrZero(String price) {
        if (price == null || price.isEmpty()) return 0;
        try {
            return Double.parseDouble(price);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Rebinds every row, then updates the header and totals, then shows the empty-state text only
     * when the cart has no lines.
     */
    private void refreshUi() {
        adapter.notifyDataSetChanged();
        refreshTotals();
        tvEmptyState.setVisibility(Cart.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    private void refreshTotals() {
        // The count is the number of distinct lines, not units: a line with quantity 3 and another
        // with quantity 1 show "CART (2 items)". Locale.US keeps a period as the decimal separator
        // in both strings.
        tvTitle.setText(String.format(Locale.US, "CART (%d items)", Cart.getItemCount()));
        String totalText = String.format(Locale.US, "₱%.2f", Cart.getTotal());
        // Subtotal and total are set to the same sum of line totals; for lines of 3 × 10.00 and 1
        // × 5.50 both read "₱35.50".
        tvSubtotal.setText(totalText);
        tvTotal.setText(totalText);
    }
}
