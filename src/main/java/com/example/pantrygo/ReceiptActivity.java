/*
 * Shows the receipt for a completed sale and lets the user print it over Bluetooth. The amounts
 * come from intent extras, the line items from Cart's last sale, and the store header from an
 * asynchronous profile load. Tapping print goes from startPrint through the permission check to
 * printThenContinue, which falls back to showPrinterPicker when no printer is saved. A long press
 * sets pendingPick so that a permission grant opens the picker instead. A print success, Skip, a
 * denied permission and an empty paired list all end in goToSaleComplete. Printing reads the store
 * fields as they stand at that moment, which are the defaults until the profile has loaded.
 */
package com.example.pantrygo;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ReceiptActivity extends AppCompatActivity {

    // Intent extras used to pass completed sale data to this screen
    public static final String EXTRA_RECEIPT_NUMBER = "extra_receipt_number";
    public static final String EXTRA_SUBTOTAL = "extra_subtotal";
    public static final String EXTRA_DISCOUNT = "extra_discount";
    public static final String EXTRA_TOTAL = "extra_total";
    public static final String EXTRA_PAYMENT_METHOD = "extra_payment_method";
    public static final String EXTRA_AMOUNT_RECEIVED = "extra_amount_received";
    public static final String EXTRA_CHANGE = "extra_change";

    private String receiptNumber;
    /**
     * Sale amounts read once in onCreate; any extra that is absent reads as 0.
     */
    private double subtotal, discount, total, amountReceived, change;
    private String paymentMethod;

    // Store identifiers shown on the receipt - loaded from the user's profile
    private String storeName = "PantryGo";
    /**
     * These defaults stay in effect for printing if the profile load fails or hasn't returned yet;
     * storeName falls back to the app name only until then.
     */
    private String storeAddress = "";
    private String storePhone = "";
    private String storeTin = "";
    private String cashierLine = "";

    // ============ PRINTING ============

    // Set by a long press, so a grant opens the printer picker instead of printing.
    private boolean pendingPick;

    // Used when the activity needs the Bluetooth permission granted before printing
    private final ActivityResultLauncher<String> bluetoothPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                // A grant from the tap prints to the saved printer when one exists and only shows
                // the picker when none is saved; a grant from the long press shows the picker.
                if (granted && pendingPick) showPrinterPicker();
                else if (granted) printThenContinue();
                else {
                    // A denied permission doesn't strand the user: they still reach the
                    // sale-complete screen, just without a printout.
                    Toast.makeText(this, "Bluetooth permission was denied - receipt not printed", Toast.LENGTH_LONG).show();
                    goToSaleComplete();
                }
            });

    private boolean needsBluetoothPermission() {
        // BLUETOOTH_CONNECT is a runtime permission only from Android 12 (API 31) on, so on older
        // versions this returns false and printing goes ahead directly.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED;
    }

    // Tapping print: uses the last chosen printer if there is one, otherwise asks.
    // Tapping and HOLDING the button opens the printer picker instead.
    private void startPrint() {
        // Cleared on every tap so that a grant following an earlier long press prints rather than
        // reopening the picker.
        pendingPick = false;
        if (needsBluetoothPermission()) {
            bluetoothPermissionLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT);
            return;
        }
        printThenContinue();
    }

    private void setPrinting(boolean printing) {
        TextView btn = findViewById(R.id.btnPrintReceipt);
        // Disabling the button while connecting keeps repeated taps from starting overlapping
        // print jobs; the failure path re-enables it, and the success path leaves this screen
        // instead.
        btn.setEnabled(!printing);
        btn.setAlpha(printing ? 0.6f : 1f);
        btn.setText(printing ? "Connecting to printer..." : "Print Receipt");
    }

    private void printThenContinue() {
        // With no saved printer the picker saves one and calls back into this method, so the
        // second pass gets past this check and prints.
        if (ReceiptPrinter.selectedName(this) == null) {
            showPrinterPicker();
            return;
        }
        setPrinting(true);
        // The printout reuses the date and time already on screen, set once in onCreate, so paper
        // and screen always agree.
        String dateTimeStr = ((TextView) findViewById(R.id.tvReceiptDateTime)).getText().toString();
        // The store header and cashier line hold profile values only if loadStoreDetails has
        // finished; otherwise the field defaults are printed.
        byte[] bytes = ReceiptPrinter.buildReceipt(this, storeName, storeAddress, storePhone, storeTin,
                cashierLine, receiptNumber, dateTimeStr, Cart.getLastSaleItems(),
                subtotal, discount, total, paymentMethod, amountReceived, change);
        ReceiptPrinter.print(this, bytes, new ReceiptPrinter.Callback() {
            @Override public void onSuccess() {
                // Both callbacks post their work with runOnUiThread, so the toast, the dialog and
                // the navigation run on the main thread whatever thread the printer reports from.
                runOnUiThread(() -> {
                    Toast.makeText(ReceiptActivity.this, "Receipt printed", Toast.LENGTH_SHORT).show();
                    goToSaleComplete();
                });
            }
            @Override public void onFailure(String message) {
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return; // already moved on, don't stack a stale dialog
                    setPrinting(false);
                    // The dialog can't be cancelled, so the user must pick one of three ways out.
                    // Try again goes back through startPrint, which rechecks the permission and
                    // resets pendingPick.
                    new AlertDialog.Builder(ReceiptActivity.this)
                            .setTitle("Couldn't print to " + ReceiptPrinter.selectedName(ReceiptActivity.this))
                            .setMessage(message)
                            .setPositiveButton("Try again", (d, w) -> startPrint())
                            .setNeutralButton("Choose another printer", (d, w) -> showPrinterPicker())
                            .setNegativeButton("Skip", (d, w) -> goToSaleComplete())
                            .setCancelable(false)
                            .show();
                });
            }
        });
    }

    private void showPrinterPicker() {
        List<BluetoothDevice> devices = ReceiptPrinter.pairedDevices();
        // With nothing paired there is no device to choose from, so the print attempt ends and the
        // flow moves on instead of leaving the user on this screen.
        if (devices.isEmpty()) {
            Toast.makeText(this, "No paired devices - pair your printer in Bluetooth settings first", Toast.LENGTH_LONG).show();
            goToSaleComplete();
            return;
        }
        String[] names = new String[devices.size()];
        for (int i = 0; i < devices.size(); i++) {
            String n = devices.get(i).getName();
            // A device with no readable name is listed by its address. The names array keeps the
            // same order as devices, so the clicked index maps straight back to the right device.
            names[i] = n != null ? n : devices.get(i).getAddress();
        }
        new AlertDialog.Builder(this)
                .setTitle("Choose receipt printer")
                .setItems(names, (dialog, which) -> {
                    // Saving before printing makes this printer the default for later taps, and it
                    // also means printThenContinue's saved-printer check passes on this call.
                    ReceiptPrinter.saveSelected(this, devices.get(which));
                    printThenContinue();
                })
                .setNegativeButton("Skip", (dialog, which) -> goToSaleComplete())
                .setCancelable(false)
                .show();
    }

    /**
     * Only the total is forwarded to the next screen. finish() removes this receipt from the back
     * stack, so pressing Back there doesn't return here or allow a second print.
     */
    private void goToSaleComplete() {
        Intent intent = new Intent(this, SaleCompleteActivity.class);
        intent.putExtra(EXTRA_TOTAL, total);
        startActivity(intent);
        finish();
    }

    // ============ LIFECYCLE ============
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receipt);

        // Back only closes this screen and doesn't go to the sale-complete screen.
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        // If the store has a custom logo, show it bigger here
        if (StoreCustomization.storeLogo() != null) {
            View logoView = findViewById(R.id.ivLogo);
            // The logo height is 64dp converted to pixels; for example, a density of 2.0 gives 128
            // px, and requestLayout applies the new height.
            int sizePx = Math.round(64 * getResources().getDisplayMetrics().density);
            logoView.getLayoutParams().height = sizePx;
            logoView.requestLayout();
        }

        // Read the completed sale data passed in the intent
        Intent intent = getIntent();
        receiptNumber = intent.getStringExtra(EXTRA_RECEIPT_NUMBER);
        subtotal = intent.getDoubleExtra(EXTRA_SUBTOTAL, 0);
        discount = intent.getDoubleExtra(EXTRA_DISCOUNT, 0);
        total = intent.getDoubleExtra(EXTRA_TOTAL, 0);
        paymentMethod = intent.getStringExtra(EXTRA_PAYMENT_METHOD);
        amountReceived = intent.getDoubleExtra(EXTRA_AMOUNT_RECEIVED, 0);
        change = intent.getDoubleExtra(EXTRA_CHANGE, 0);

        // Set the static-shape values that don't need a database lookup
        ((TextView) findViewById(R.id.tvReceiptBadge)).setText(receiptNumber);
        ((TextView) findViewById(R.id.tvReceiptSubtotal)).setText(String.format(Locale.US, "₱%.2f", subtotal));
        ((TextView) findViewById(R.id.tvReceiptDiscount)).setText(String.format(Locale.US, "₱%.2f", discount));
        ((TextView) findViewById(R.id.tvReceiptTotal)).setText(String.format(Locale.US, "₱%.2f", total));
        ((TextView) findViewById(R.id.tvReceiptPaymentLabel)).setText("Payment (" + paymentMethod + ")");
        ((TextView) findViewById(R.id.tvReceiptAmountReceived)).setText(String.format(Locale.US, "₱%.2f", amountReceived));
        ((TextView) findViewById(R.id.tvReceiptChange)).setText(String.format(Locale.US, "₱%.2f", change));
        ((TextView) findViewById(R.id.tvReceiptFooter)).setText(receiptNumber + " · Powered by PantryGo");
        ((TextView) findViewById(R.id.tvReceiptDateTime)).setText(
                new SimpleDateFormat("MMMM d, yyyy · h:mm a", Locale.US).format(new Date()));

        // The rows are built synchronously here, while the store details arrive later through a
        // callback and fill in their views when they land.
        populateLineItems();
        loadStoreDetails();

        // A tap prints to the saved printer when one exists, while a long press below always
        // offers the picker first.
        findViewById(R.id.btnPrintReceipt).setOnClickListener(v -> startPrint());
        findViewById(R.id.btnPrintReceipt).setOnLongClickListener(v -> {
            pendingPick = true;
            // pendingPick is set before requesting the permission so that the grant callback knows
            // to show the picker rather than print.
            if (needsBluetoothPermission()) bluetoothPermissionLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT);
            else showPrinterPicker();
            // Returning true consumes the long press, so the click listener does not also fire and
            // start a print.
            return true;
        });
    }

    // ============ LINE ITEMS ============

    // Adds a row for every item from the completed sale.
    private void populateLineItems() {
        LinearLayout container = findViewById(R.id.receiptLineItemsContainer);
        LayoutInflater inflater = LayoutInflater.from(this);

        // Each sale item gets one inflated row. For example, a unit price of 12.5 with quantity 3
        // shows "₱12.50 × 3", and the row total comes from lineTotal().
        for (CartItem item : Cart.getLastSaleItems()) {
            // The container is passed only for layout params, with attachToRoot false, and the row
            // is attached explicitly by addView.
            View row = inflater.inflate(R.layout.item_receipt_line, container, false);
            ((TextView) row.findViewById(R.id.tvReceiptLineName)).setText(item.name);
            ((TextView) row.findViewById(R.id.tvReceiptLineDetail))
                    .setText(String.format(Locale.US, "₱%.2f × %d", item.unitPrice, item.quantity));
            ((TextView) row.findViewById(R.id.tvReceiptLineTotal))
                    .setText(String.format(Locale.US, "₱%.2f", item.lineTotal()));
            container.addView(row);
        }
    }


    // ============ STORE DETAILS ============

    // Loads the store's name, address, phone, TIN, and cashier line from the user's profile.
    private void loadStoreDetails() {
        PantryGoApiClient.getProfile(new PantryGoApiClient.ProfileCallback() {
            @Override
            public void onSuccess(UserProfile profile) {
                storeName = profile.storeName != null ? profile.storeName : "My Grocery Store";
                storeAddress = profile.address != null ? profile.address : "";
                // A missing phone still shows a label, as "Tel: —", so this line is never empty.
                storePhone = "Tel: " + (profile.phone != null ? profile.phone : "—");
                // A null or empty TIN becomes "" and the TIN view is hidden below, so no bare
                // "TIN:" label appears.
                storeTin = profile.tin != null && !profile.tin.isEmpty() ? "TIN: " + profile.tin : "";
                String roleDisplay = profile.role != null ? profile.role : "Owner/Admin";
                // When the role is null the line reads, for example, "Cashier: <displayName()>
                // (Owner/Admin)".
                cashierLine = "Cashier: " + profile.displayName() + " (" + roleDisplay + ")";

                ((TextView) findViewById(R.id.tvReceiptStoreName)).setText(storeName);
                ((TextView) findViewById(R.id.tvReceiptAddress)).setText(storeAddress);
                ((TextView) findViewById(R.id.tvReceiptPhone)).setText(storePhone);
                TextView tvTin = findViewById(R.id.tvReceiptTin);
                tvTin.setText(storeTin);
                tvTin.setVisibility(storeTin.isEmpty() ? View.GONE : View.VISIBLE);
                ((TextView) findViewById(R.id.tvReceiptCashier)).setText(cashierLine);
            }

            @Override
            public void onFailure(String message) {
                // Store fields keep their defaults if this fails
            }
        });
    }
}
