/*
 * Shows a paged list of past sales and lets the user open any sale's receipt in a dialog and send
 * it to a Bluetooth printer. Each page arrives through an API client callback. Rows are appended,
 * and loadedCount becomes the offset for the next request. Store details are fetched once at start
 * and used as the receipt header; until they arrive, the field defaults are printed. A print runs
 * startPrint, then the permission check, then printSale, which falls back to showPrinterPicker
 * when no printer is saved. pendingSale and pendingPrintButton carry the request across the
 * permission prompt.
 */
package com.example.pantrygo;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Full transaction history, loaded 30 at a time with a Load more button. */
public class TransactionHistoryActivity extends AppCompatActivity {

    /**
     * Sent as the request limit. A reply with exactly this many rows is taken to mean more may
     * exist, so Load more stays visible.
     */
    private static final int PAGE_SIZE = 30;

    private LinearLayout containerTransactions;
    private TextView tvState;
    private TextView btnLoadMore;

    /**
     * Running count of rows received, used as the offset for the next page. For example, after two
     * full pages it is 60, so the third request asks for 30 rows starting at 60.
     */
    private int loadedCount = 0;
    /**
     * Set before a request and cleared in both callbacks, so repeated taps never start overlapping
     * page requests.
     */
    private boolean loading = false;

    // store details for receipt printing (from the profile)
    private String storeName = "PantryGo";
    /**
     * Header values used when the profile has not loaded yet or failed to load; loadStoreDetails
     * overwrites them on success.
     */
    private String storeAddress = "";
    private String storePhone = "";
    private String storeTin = "";

    // pending print, resumed after the Bluetooth permission is granted
    private SaleDetail pendingSale;
    /**
     * The last sale and button that asked to print, kept so the permission result can resume that
     * same print. Every new print request overwrites them.
     */
    private Button pendingPrintButton;
    /** Set by a long press, so a grant opens the printer picker instead of printing. */
    private boolean pendingPick;
    /**
     * Registered as a field initializer so the launcher exists before the activity starts, which
     * the activity result API requires. A grant resumes through printSale, which may still open
     * the picker, or straight to the picker after a long press; a denial restores the button.
     */
    private final ActivityResultLauncher<String> bluetoothPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                if (granted && pendingSale != null && pendingPick) {
                    showPrinterPicker(pendingSale, pendingPrintButton);
                } else if (granted && pendingSale != null) {
                    printSale(pendingSale, pendingPrintButton);
                } else if (!granted) {
                    Toast.makeText(this, "Bluetooth permission was denied - receipt not printed",
                            Toast.LENGTH_LONG).show();
                    setPrinting(pendingPrintButton, false);
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_transaction_history);

        EdgeInsets.applyToTopBar(this, R.id.historyHeader);
        View scroll = findViewById(R.id.historyScroll);
        // Captured once so the navigation-bar inset is added to the layout's own bottom padding
        // instead of piling up on every inset pass.
        final int scrollPaddingBottom = scroll.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(scroll, (v, insets) -> {
            Insets navigationBars =
                    insets.getInsets(WindowInsetsCompat.Type.navigationBars());
            v.setPadding(v.getPaddingLeft(), v.getPaddingTop(),
                    v.getPaddingRight(), navigationBars.bottom + scrollPaddingBottom);
            // Returning the insets unconsumed lets other views, such as the header, still receive
            // them.
            return insets;
        });

        containerTransactions = findViewById(R.id.containerTransactions);
        tvState = findViewById(R.id.tvHistoryState);
        btnLoadMore = findViewById(R.id.btnLoadMore);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        btnLoadMore.setOnClickListener(v -> loadPage());

        // The profile and first-page requests run independently. A print made before the profile
        // reply arrives uses the field defaults.
        loadStoreDetails();

        loadPage();
    }

    /** Fetches the next page of transactions and appends the rows. */
    private void loadPage() {
        // A second call while a request is in flight returns at once, e.g. a retry tap racing the
        // Load more button.
        if (loading) return;
        loading = true;
        btnLoadMore.setText("Loading...");
        btnLoadMore.setEnabled(false);

        // Requests the next page with PAGE_SIZE as the limit and loadedCount as the offset.
        PantryGoApiClient.getRecentTransactions(PAGE_SIZE, loadedCount,
                new PantryGoApiClient.RecentTransactionsCallback() {
                    @Override
                    public void onSuccess(List<RecentTransaction> transactions) {
                        // The reply can arrive after the user has left the screen, so view updates
                        // are skipped once the activity is finishing or destroyed.
                        if (isFinishing() || isDestroyed()) return;
                        loading = false;
                        btnLoadMore.setText("Load more");
                        btnLoadMore.setEnabled(true);

                        for (RecentTransaction t : transactions) {
                            addRow(t);
                        }
                        // The offset advances by the actual count, so a short last page of 12
                        // after a full page of 30 makes the next offset 42.
                        loadedCount += transactions.size();

                        // The empty state shows only when nothing at all has been loaded; an empty
                        // later page keeps the existing rows. The text is reset on every success
                        // because the failure path may have replaced it with an error.
                        boolean any = loadedCount > 0;
                        containerTransactions.setVisibility(any ? View.VISIBLE : View.GONE);
                        tvState.setVisibility(any ? View.GONE : View.VISIBLE);
                        tvState.setText("No transactions yet. Completed sales will show up here.");

                        // a full page means there may be more to load
                        btnLoadMore.setVisibility(transactions.size() == PAGE_SIZE
                                ? View.VISIBLE : View.GONE);
                    }

                    @Override
                    public void onFailure(String message) {
                        if (isFinishing() || isDestroyed()) return;
                        loading = false;
                        btnLoadMore.setText("Load more");
                        btnLoadMore.setEnabled(true);

                        // A failure on the first page turns the state text into a tap-to-retry
                        // prompt. Failures on later pages keep the loaded rows and only show a
                        // toast.
                        if (loadedCount == 0) {
                            tvState.setVisibility(View.VISIBLE);
                            tvState.setText(message + "\nTap to try again.");
                            tvState.setOnClickListener(v -> {
                                // The listener is removed before retrying so one tap starts one
                                // request; another failure installs it again.
                                tvState.setOnClickListener(null);
                                tvState.setText("Loading transactions...");
                                loadPage();
                            });
                        } else {
                            Toast.makeText(TransactionHistoryActivity.this, message,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    private void addRow(RecentTransaction t) {
        // A divider goes before every row except the first, so N rows get N-1 one-pixel lines. The
        // child count also includes dividers, but only a count of zero matters here.
        if (containerTransactions.getChildCount() > 0) {
            View divider = new View(this);
            divider.setBackgroundColor(Color.parseColor("#EEEEEE"));
            containerTransactions.addView(divider,
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }

        View row = LayoutInflater.from(this)
                .inflate(R.layout.item_recent_transaction, containerTransactions, false);
        ((TextView) row.findViewById(R.id.tvReceiptNumber)).setText(t.receiptNumber);

        // The meta line starts with the raw createdAt text. The item count is left out when it is
        // 0 or less, and the cashier is left out when null or empty; one item reads "1 item" and
        // more read "N items".
        StringBuilder meta = new StringBuilder(t.createdAt);
        if (t.itemCount > 0) {
            meta.append(" \u00b7 ").append(t.itemCount)
                    .append(t.itemCount == 1 ? " item" : " items");
        }
        if (t.cashierName != null && !t.cashierName.isEmpty()) {
            meta.append(" \u00b7 ").append(t.cashierName);
        }
        ((TextView) row.findViewById(R.id.tvDateTime)).setText(meta.toString());

        ((TextView) row.findViewById(R.id.tvAmount))
                .setText(String.format(Locale.US, "\u20b1%,.2f", t.total));
        ((TextView) row.findViewById(R.id.tvPaymentMethod)).setText(t.paymentMethod);

        // Resolves the theme's selectable background so the row shows press feedback when tapped.
        TypedValue ripple = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, ripple, true);
        row.setBackgroundResource(ripple.resourceId);
        row.setOnClickListener(v -> showReceipt(t));

        containerTransactions.addView(row);
    }

    /** Loads the sale detail and shows its receipt in a dialog. */
    private void showReceipt(RecentTransaction transaction) {
        // Rows without a positive id don't open a receipt, and no request is made.
        if (transaction.id <= 0) return;
        PantryGoApiClient.getSaleDetail(transaction.id, new PantryGoApiClient.SaleDetailCallback() {
            @Override
            public void onSuccess(SaleDetail sale) {
                if (isFinishing() || isDestroyed()) return;

                // Inflated with a null parent because the dialog supplies the container for the
                // view.
                View content = LayoutInflater.from(TransactionHistoryActivity.this)
                        .inflate(R.layout.dialog_sale_receipt, null);

                ((TextView) content.findViewById(R.id.tvSaleReceiptNumber))
                        .setText(sale.receiptNumber);
                ((TextView) content.findViewById(R.id.tvSaleDateTime))
                        .setText(formatSaleTime(sale.createdAt));
                ((TextView) content.findViewById(R.id.tvSaleCashier))
                        .setText(cashierLine(sale));

                LinearLayout productsList = content.findViewById(R.id.containerSaleItems);
                LayoutInflater inflater = LayoutInflater.from(TransactionHistoryActivity.this);
                // Each detail line shows unit price and quantity without grouping separators, e.g.
                // "12.50 × 3", while the totals rows below use grouped amounts.
                for (SaleDetail.Line line : sale.lines) {
                    View row = inflater.inflate(R.layout.item_receipt_line, productsList, false);
                    ((TextView) row.findViewById(R.id.tvReceiptLineName)).setText(line.name);
                    ((TextView) row.findViewById(R.id.tvReceiptLineDetail)).setText(String
                            .format(Locale.US, "\u20b1%.2f \u00d7 %d",
                                    line.unitPrice, line.quantity));
                    ((TextView) row.findViewById(R.id.tvReceiptLineTotal))
                            .setText(String.format(Locale.US, "\u20b1%.2f", line.lineTotal));
                    productsList.addView(row);
                }

                LinearLayout totalsList = content.findViewById(R.id.containerSaleTotals);
                // Total and Change are shown bold. The payment label includes the method name in
                // parentheses.
                addTotalRow(totalsList, "Subtotal", sale.subtotal, false);
                addTotalRow(totalsList, "Discount", sale.discount, false);
                addTotalRow(totalsList, "Total", sale.total, true);
                addTotalRow(totalsList, "Payment (" + sale.paymentMethod + ")",
                        sale.amountReceived, false);
                addTotalRow(totalsList, "Change", sale.changeAmount, true);

                // Both buttons get null listeners here. getButton returns null until the dialog is
                // shown, so the Print button is wired in the show listener.
                AlertDialog dialog = new AlertDialog.Builder(TransactionHistoryActivity.this)
                        .setView(content)
                        .setPositiveButton("Print Receipt", null)
                        .setNegativeButton("Close", null)
                        .create();

                // tap prints to the saved printer (asking once if none chosen);
                // hold picks a different printer. Doesn't close the dialog.
                dialog.setOnShowListener(d -> {
                    Button btnPrint = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    btnPrint.setTextColor(Color.parseColor("#1B5E20"));
                    btnPrint.setOnClickListener(v -> startPrint(sale, btnPrint));
                    // A long press sets the same pending state as startPrint and then asks for a
                    // printer, after the permission prompt if one is needed. Returning true
                    // consumes the event, so the click listener doesn't also fire.
                    btnPrint.setOnLongClickListener(v -> {
                        pendingSale = sale;
                        pendingPrintButton = btnPrint;
                        pendingPick = true;
                        if (needsBluetoothPermission()) {
                            bluetoothPermissionLauncher.launch(android.Manifest.permission.BLUETOOTH_CONNECT);
                        } else {
                            showPrinterPicker(sale, btnPrint);
                        }
                        return true;
                    });
                });
                dialog.show();
            }

            @Override
            public void onFailure(String message) {
                Toast.makeText(TransactionHistoryActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /** True on Android 12+ when the Bluetooth connect permission isn't granted yet. */
    private boolean needsBluetoothPermission() {
        // Before API level S, BLUETOOTH_CONNECT is not a runtime permission, so this returns false
        // there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED;
    }

    /** Prints the sale, asking for the Bluetooth permission first if needed. */
    private void startPrint(SaleDetail sale, Button button) {
        // Stored even when the permission is already held, so later callbacks always see the
        // latest request.
        pendingSale = sale;
        pendingPrintButton = button;
        pendingPick = false;
        if (needsBluetoothPermission()) {
            bluetoothPermissionLauncher.launch(android.Manifest.permission.BLUETOOTH_CONNECT);
        } else {
            printSale(sale, button);
        }
    }

    /** Disables the Print button while a receipt is going through to the printer. */
    private void setPrinting(Button btnPrint, boolean printing) {
        // A null button is tolerated because the permission callback can run with no pending
        // button.
        if (btnPrint == null) return;
        btnPrint.setEnabled(!printing);
        btnPrint.setText(printing ? "Printing..." : "Print Receipt");
    }

    /**
     * Prints the sale as a receipt to the chosen printer, asking for a printer
     * first if none is saved.
     */
    private void printSale(SaleDetail sale, Button btnPrint) {
        // With no saved printer, the picker opens and calls back into printSale after saving a
        // choice. The button is not disabled yet at this point.
        if (ReceiptPrinter.selectedName(this) == null) {
            showPrinterPicker(sale, btnPrint);
            return;
        }
        setPrinting(btnPrint, true);

        // map the sale lines to cart items so the receipt builder can use them
        List<CartItem> lines = new ArrayList<>();
        for (SaleDetail.Line l : sale.lines) {
            // Each sale line becomes a CartItem with an empty first argument, the name, the unit
            // price and the quantity. The server's lineTotal is not passed on.
            lines.add(new CartItem("", l.name, l.unitPrice, l.quantity));
        }
        byte[] data = ReceiptPrinter.buildReceipt(
                this,
                storeName, storeAddress, storePhone, storeTin,
                cashierLine(sale),
                sale.receiptNumber, formatSaleTime(sale.createdAt),
                lines,
                sale.subtotal, sale.discount, sale.total,
                sale.paymentMethod, sale.amountReceived, sale.changeAmount);

        // Both callbacks hand their work to runOnUiThread before touching views or showing
        // dialogs.
        ReceiptPrinter.print(this, data, new ReceiptPrinter.Callback() {
            @Override
            public void onSuccess() {
                runOnUiThread(() -> {
                    setPrinting(btnPrint, false);
                    Toast.makeText(TransactionHistoryActivity.this,
                            "Receipt printed", Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onFailure(String message) {
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    setPrinting(btnPrint, false);
                    // Try again goes back through startPrint, so the permission is checked again.
                    // Choose another opens the picker. Cancel leaves the button enabled, since it
                    // was already reset above.
                    new AlertDialog.Builder(TransactionHistoryActivity.this)
                            .setTitle("Couldn't print to "
                                    + ReceiptPrinter.selectedName(TransactionHistoryActivity.this))
                            .setMessage(message)
                            .setPositiveButton("Try again", (d, w) -> startPrint(sale, btnPrint))
                            .setNeutralButton("Choose another printer", (d, w) ->
                                    showPrinterPicker(sale, btnPrint))
                            .setNegativeButton("Cancel", null)
                            .show();
                });
            }
        });
    }

    /** Picks a printer and saves it as the default, then retries the print. */
    private void showPrinterPicker(SaleDetail sale, Button btnPrint) {
        // With no paired devices, a toast explains why and the button is reset, so it never stays
        // stuck on "Printing...".
        List<BluetoothDevice> paired = ReceiptPrinter.pairedDevices();
        if (paired.isEmpty()) {
            Toast.makeText(this,
                    "No paired devices - pair your printer in Bluetooth settings first",
                    Toast.LENGTH_LONG).show();
            setPrinting(btnPrint, false);
            return;
        }

        String[] names = new String[paired.size()];
        for (int i = 0; i < paired.size(); i++) {
            String name = paired.get(i).getName();
            // Falls back to the device address when the name is null, so every entry has a label.
            // names and paired share indexes, so which selects the matching device.
            names[i] = name != null ? name : paired.get(i).getAddress();
        }

        new AlertDialog.Builder(this)
                .setTitle("Choose receipt printer")
                .setItems(names, (d, which) -> {
                    // The choice is saved before printing, so printSale finds a selected printer
                    // and doesn't reopen the picker.
                    ReceiptPrinter.saveSelected(this, paired.get(which));
                    printSale(sale, btnPrint);
                })
                .setNegativeButton("Cancel", (d, w) -> setPrinting(btnPrint, false))
                .show();
    }

    /** Fetches the store name/address/contact shown at the top of a receipt. */
    private void loadStoreDetails() {
        PantryGoApiClient.getProfile(new PantryGoApiClient.ProfileCallback() {
            @Override
            public void onSuccess(UserProfile profile) {
                // Null fields fall back field by field. The name gets a placeholder, the phone
                // shows a dash after "Tel: ", and the TIN line is dropped entirely when missing or
                // empty.
                storeName = profile.storeName != null ? profile.storeName : "My Grocery Store";
                storeAddress = profile.address != null ? profile.address : "";
                storePhone = "Tel: " + (profile.phone != null ? profile.phone : "\u2014");
                storeTin = profile.tin != null && !profile.tin.isEmpty() ? "TIN: " + profile.tin : "";
            }

            @Override
            public void onFailure(String message) {
                // keep the defaults - printing still works without the details
            }
        });
    }

    /** The cashier line for a receipt, labeling owner accounts as "Owner". */
    private static String cashierLine(SaleDetail sale) {
        // The role "Admin" is shown as Owner, and a null or empty role leaves out the parentheses;
        // e.g. role "Staff" gives "Cashier: name (Staff)". The name is concatenated as it is.
        String role = "Admin".equals(sale.cashierRole) ? "Owner" : sale.cashierRole;
        return "Cashier: " + sale.cashierName
                + (role != null && !role.isEmpty() ? " (" + role + ")" : "");
    }

    /** Adds a "label ... amount" row to the receipt's totals list. */
    private void addTotalRow(LinearLayout container, String label, double amount, boolean emphasized) {
        // Top and bottom padding are in raw pixels. The label below takes weight 1 with zero width
        // to fill the free space, which pushes the amount to the right edge.
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, 4, 0, 4);

        TextView labelView = new TextView(this);
        labelView.setText(label);
        labelView.setTextColor(Color.parseColor(emphasized ? "#000000" : "#555555"));
        labelView.setTextSize(14);

        TextView amountView = new TextView(this);
        // Formatted in the US locale with grouping and two decimals, e.g. 1234.5 becomes
        // "1,234.50" after the currency sign.
        amountView.setText(String.format(Locale.US, "\u20b1%,.2f", amount));
        amountView.setTextColor(Color.parseColor(emphasized ? "#000000" : "#555555"));
        amountView.setTextSize(14);
        amountView.setGravity(Gravity.END);

        if (emphasized) {
            labelView.setTypeface(null, Typeface.BOLD);
            amountView.setTypeface(null, Typeface.BOLD);
        }

        row.addView(labelView, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(amountView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        container.addView(row);
    }

    /** Formats the backend's yyyy-MM-dd'T'HH:mm:ss timestamp for the receipt. */
    private static String formatSaleTime(String isoTime) {
        try {
            // A new formatter is created on each call. The input is read as local date-time text
            // and rewritten as full month name, day, year, a dot, and a 12-hour time with AM/PM.
            Date parsed = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(isoTime);
            return new SimpleDateFormat("MMMM d, yyyy \u00b7 h:mm a", Locale.US).format(parsed);
        } catch (Exception ignored) {
            // Any exception, including unparseable or null input, returns the input unchanged.
            return isoTime;
        }
    }
}
