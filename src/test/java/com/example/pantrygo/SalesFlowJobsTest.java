package com.example.pantrygo;

import static com.example.pantrygo.TestBackend.awaitToast;
import static com.example.pantrygo.TestBackend.press;
import static com.example.pantrygo.TestBackend.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

/**
 * A sale from the counter: the cart, cash payment, the receipt and sale-complete screens, printing
 * the receipt over Bluetooth, and the transaction history with its reprint, against the backend.
 */
@RunWith(RobolectricTestRunner.class)
public class SalesFlowJobsTest {

    private static final String WAFER = "4800016644290";
    private static final String BEEF = "4800361339230";

    @After
    public void tearDown() {
        TestBackend.signOut();
    }

    /** Stock-in as ToInventoryDialog's callers send it. */
    private static void stockIn(String barcode, String name, String price, int quantity, String location) {
        TestBackend.addStock(new ProductEntity(barcode, name, "Snacks", "pcs", price, "5.00", 0,
                "2030-06-30", location, quantity, null));
    }

    private static Intent awaitStarted(Activity activity) {
        AtomicReference<Intent> next = new AtomicReference<>();
        TestBackend.await(() -> {
            next.set(shadowOf(activity).getNextStartedActivity());
            return next.get() != null;
        });
        return next.get();
    }

    private static String started(Intent intent) {
        return intent.getComponent().getClassName();
    }

    /** The cart's rows, laid out afresh so they show the cart as it is now. */
    private static View cartRow(CartActivity cart, int position) {
        return TestBackend.rows(cart.findViewById(R.id.rvCartItems)).get(position);
    }

    /** Opens the scanner from the cart and hands its reply back as the device would. */
    private static void scannerReplies(CartActivity cart, Intent reply) {
        cart.findViewById(R.id.btnAddProduct).performClick();
        Intent scanner = shadowOf(cart).getNextStartedActivity();
        assertEquals(BarcodeScannerActivity.class.getName(), started(scanner));
        shadowOf(cart).receiveResult(scanner, Activity.RESULT_OK, reply);
    }

    private static void typeBarcode(CartActivity cart, String barcode) {
        scannerReplies(cart, new Intent().putExtra("extra_manual_entry", true));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(barcode);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /** Pays {@code amount} in cash for the cart as it is; the receipt's Intent. */
    private static Intent payCash(String amount) {
        PaymentActivity pay = Robolectric.buildActivity(PaymentActivity.class).setup().get();
        ((EditText) pay.findViewById(R.id.etAmountReceived)).setText(amount);
        pay.findViewById(R.id.btnConfirmPayment).performClick();
        return awaitStarted(pay);
    }

    /** What a Bluetooth socket is given to send: the bytes the printer receives. */
    private static final class PrinterInput extends PipedOutputStream {
        private final ByteArrayOutputStream received = new ByteArrayOutputStream();

        @Override public synchronized void write(int b) { received.write(b); }

        @Override public synchronized void write(byte[] b, int off, int len) { received.write(b, off, len); }

        synchronized byte[] bytes() { return received.toByteArray(); }
    }

    /**
     * A paired, switched-on printer "Counter Printer" with the connect permission granted; its
     * RFCOMM socket (the shadow device hands every request the same one) feeds the returned input.
     */
    private static PrinterInput pairPrinter() throws IOException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:AA:BB:CC");
        shadowOf(printer).setName("Counter Printer");
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
        BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(UUID.randomUUID());
        PrinterInput input = new PrinterInput();
        shadowOf(socket).setOutputStream(input);
        return input;
    }

    private static String latin1(byte[] bytes) {
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    /** One 32-column receipt line with the label left and the amount right. */
    private static String row(String left, String right) {
        StringBuilder line = new StringBuilder(left);
        while (line.length() + right.length() < 32) line.append(' ');
        return line.append(right).append('\n').toString();
    }

    // ── Cart ─────────────────────────────────────────────────────────────────

    @Test
    public void cartAddsDisplayedProductsByScanOrTypedBarcodeAndEditsItsLines() {
        TestBackend.signInNewOwner("cart1@shop.test", "Sari Store");
        stockIn(WAFER, "Choco Wafer", "12.50", 5, "On Display");
        stockIn(BEEF, "Corned Beef", "45.00", 3, "Stockroom");
        CartActivity cart = Robolectric.buildActivity(CartActivity.class).setup().get();

        assertEquals("CART (0 items)", text(cart, R.id.tvCartTitle));
        assertEquals(View.VISIBLE, cart.findViewById(R.id.tvCartEmptyState).getVisibility());
        cart.findViewById(R.id.btnCheckout).performClick();
        assertEquals("Add a product first", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(cart).getNextStartedActivity());

        // Scanned twice: one line of two.
        scannerReplies(cart, new Intent().putExtra("extra_scanned_code", WAFER));
        TestBackend.await(() -> Cart.getItemCount() == 1);
        scannerReplies(cart, new Intent().putExtra("extra_scanned_code", WAFER));
        TestBackend.await(() -> Cart.getItems().get(0).quantity == 2);
        assertEquals("CART (1 items)", text(cart, R.id.tvCartTitle));
        assertEquals("₱25.00", text(cart, R.id.tvCartSubtotal));
        assertEquals("₱25.00", text(cart, R.id.tvCartTotal));
        assertEquals(View.GONE, cart.findViewById(R.id.tvCartEmptyState).getVisibility());

        // Typed barcodes: only what is on display goes in.
        typeBarcode(cart, BEEF);
        awaitToast("Corned Beef is in the Stockroom, not on display yet");
        typeBarcode(cart, "999");
        awaitToast("This item isn't in your inventory yet");
        typeBarcode(cart, "");
        assertEquals("Enter a barcode number", ShadowToast.getTextOfLatestToast());
        assertEquals(1, Cart.getItemCount());

        View row = cartRow(cart, 0);
        assertEquals("Choco Wafer", text(row, R.id.tvCartItemName));
        assertEquals("₱12.50 each", text(row, R.id.tvCartItemSubtitle));
        assertEquals("2", text(row, R.id.tvCartItemQuantity));
        row.findViewById(R.id.btnCartQtyPlus).performClick();
        assertEquals("₱37.50", text(cart, R.id.tvCartTotal));
        assertEquals("₱37.50", text(cartRow(cart, 0), R.id.tvCartItemLineTotal));
        cartRow(cart, 0).findViewById(R.id.btnCartQtyMinus).performClick();
        cartRow(cart, 0).findViewById(R.id.btnCartQtyMinus).performClick();
        row = cartRow(cart, 0);
        assertEquals("1", text(row, R.id.tvCartItemQuantity));
        assertFalse(row.findViewById(R.id.btnCartQtyMinus).isEnabled());
        assertEquals("₱12.50", text(cart, R.id.tvCartTotal));

        row.findViewById(R.id.btnCartRemove).performClick();
        assertEquals(0, Cart.getItemCount());
        assertEquals("CART (0 items)", text(cart, R.id.tvCartTitle));
        assertEquals("₱0.00", text(cart, R.id.tvCartTotal));
        assertEquals(View.VISIBLE, cart.findViewById(R.id.tvCartEmptyState).getVisibility());

        scannerReplies(cart, new Intent().putExtra("extra_scanned_code", WAFER));
        TestBackend.await(() -> Cart.getItemCount() == 1);
        cart.findViewById(R.id.btnCheckout).performClick();
        assertEquals(PaymentActivity.class.getName(), started(shadowOf(cart).getNextStartedActivity()));
        cart.findViewById(R.id.btnTransactionHistory).performClick();
        assertEquals(TransactionHistoryActivity.class.getName(), started(shadowOf(cart).getNextStartedActivity()));
    }

    @Test
    public void stockroomAccountCannotOpenTheCart() {
        TestBackend.signInNewOwner("cart2@shop.test", "Sari Store");
        TestBackend.signInStaff("Stockroom", "stock2");

        CartActivity cart = Robolectric.buildActivity(CartActivity.class).create().get();
        assertTrue(cart.isFinishing());
        assertEquals("Cart isn't available for your account", ShadowToast.getTextOfLatestToast());
    }

    // ── Cash payment ─────────────────────────────────────────────────────────

    @Test
    public void cashPaymentRefusesShortAmountsAndRecordsTheSaleAgainstDisplayStock() {
        TestBackend.signInNewOwner("pay1@shop.test", "Sari Store");
        stockIn(WAFER, "Choco Wafer", "12.50", 2, "On Display");
        // The cart takes more than the shelf holds; the server refuses it.
        Cart.addOrIncrement(WAFER, "Choco Wafer", 12.50, 3);
        PaymentActivity pay = Robolectric.buildActivity(PaymentActivity.class).setup().get();
        assertEquals("₱37.50", text(pay, R.id.tvPaymentTotalDue));
        EditText received = pay.findViewById(R.id.etAmountReceived);
        View confirm = pay.findViewById(R.id.btnConfirmPayment);

        received.setText("20");
        assertEquals("₱20.00", text(pay, R.id.tvAmountPaid));
        assertEquals("₱0.00", text(pay, R.id.tvChange));
        confirm.performClick();
        assertEquals("Amount received is less than the total due", ShadowToast.getTextOfLatestToast());
        assertTrue(confirm.isEnabled());

        received.setText("50");
        assertEquals("₱12.50", text(pay, R.id.tvChange));
        confirm.performClick();
        assertFalse(confirm.isEnabled());
        awaitToast("Only 2 Choco Wafer left on display.");
        assertTrue(confirm.isEnabled());
        assertEquals(1, Cart.getItemCount());
        assertNull(shadowOf(pay).getNextStartedActivity());

        Cart.setQuantity(WAFER, 2);
        Intent receipt = payCash("100");
        assertEquals(ReceiptActivity.class.getName(), started(receipt));
        assertTrue(receipt.getStringExtra("extra_receipt_number").matches("OR-\\d{8}-0001"));
        assertEquals(25.0, receipt.getDoubleExtra("extra_total", 0), 0.001);
        assertEquals(100.0, receipt.getDoubleExtra("extra_amount_received", 0), 0.001);
        assertEquals(75.0, receipt.getDoubleExtra("extra_change", 0), 0.001);
        assertEquals("Cash", receipt.getStringExtra("extra_payment_method"));
        assertEquals(0, Cart.getItemCount());
        assertEquals(2, Cart.getLastSaleItems().get(0).quantity);
        assertEquals(0, TestBackend.findProduct(WAFER).displayQuantity);
    }

    // ── Receipt and sale complete ────────────────────────────────────────────

    @Test
    public void receiptShowsTheServersFiguresAndStoreHeaderThenSaleComplete() {
        TestBackend.signInNewOwner("rcpt1@shop.test", "Sari Store");
        stockIn(WAFER, "Choco Wafer", "12.50", 5, "On Display");
        Cart.addOrIncrement(WAFER, "Choco Wafer", 12.50, 2);
        Intent sale = payCash("100");
        ReceiptActivity receipt = Robolectric.buildActivity(ReceiptActivity.class, sale).setup().get();

        String number = sale.getStringExtra("extra_receipt_number");
        assertEquals(number, text(receipt, R.id.tvReceiptBadge));
        assertEquals("₱25.00", text(receipt, R.id.tvReceiptSubtotal));
        assertEquals("₱25.00", text(receipt, R.id.tvReceiptTotal));
        assertEquals("Payment (Cash)", text(receipt, R.id.tvReceiptPaymentLabel));
        assertEquals("₱100.00", text(receipt, R.id.tvReceiptAmountReceived));
        assertEquals("₱75.00", text(receipt, R.id.tvReceiptChange));
        LinearLayout lines = receipt.findViewById(R.id.receiptLineItemsContainer);
        assertEquals(1, lines.getChildCount());
        assertEquals("₱12.50 × 2", text(lines.getChildAt(0), R.id.tvReceiptLineDetail));
        assertEquals("₱25.00", text(lines.getChildAt(0), R.id.tvReceiptLineTotal));
        TestBackend.await(() -> text(receipt, R.id.tvReceiptStoreName).equals("Sari Store"));
        assertEquals("Cashier: Ana Cruz (Admin)", text(receipt, R.id.tvReceiptCashier));
        assertEquals(View.GONE, receipt.findViewById(R.id.tvReceiptTin).getVisibility());

        // Permission denied: the sale is done, so it moves on unprinted.
        receipt.findViewById(R.id.btnPrintReceipt).performClick();
        int request = shadowOf(receipt).getLastRequestedPermission().requestCode;
        receipt.onRequestPermissionsResult(request, new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Bluetooth permission was denied - receipt not printed", ShadowToast.getTextOfLatestToast());
        Intent done = shadowOf(receipt).getNextStartedActivity();
        assertEquals(SaleCompleteActivity.class.getName(), started(done));
        assertEquals(25.0, done.getDoubleExtra("extra_total", 0), 0.001);
        assertTrue(receipt.isFinishing());

        SaleCompleteActivity complete = Robolectric.buildActivity(SaleCompleteActivity.class, done).setup().get();
        assertEquals("₱25.00", text(complete, R.id.tvSaleCompleteTotal));
        complete.findViewById(R.id.btnNewTransaction).performClick();
        Intent next = shadowOf(complete).getNextStartedActivity();
        assertEquals(CartActivity.class.getName(), started(next));
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, next.getFlags());
        assertTrue(complete.isFinishing());
        complete = Robolectric.buildActivity(SaleCompleteActivity.class, done).setup().get();
        complete.findViewById(R.id.tvBackHome).performClick();
        assertEquals(DashboardActivity.class.getName(), started(shadowOf(complete).getNextStartedActivity()));
    }

    // ── Printing ─────────────────────────────────────────────────────────────

    @Test
    public void receiptPrintsToThePickedPairedPrinterAsEscPos() throws Exception {
        TestBackend.signInNewOwner("print1@shop.test", "Sari Store");
        stockIn(WAFER, "Choco Wafer", "1250", 5, "On Display");
        Cart.addOrIncrement(WAFER, "Choco Wafer", 1250, 2);
        Intent sale = payCash("3000");
        PrinterInput printer = pairPrinter();
        ReceiptActivity receipt = Robolectric.buildActivity(ReceiptActivity.class, sale).setup().get();
        TestBackend.await(() -> text(receipt, R.id.tvReceiptStoreName).equals("Sari Store"));

        receipt.findViewById(R.id.btnPrintReceipt).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Choose receipt printer", shadowOf(picker).getTitle().toString());
        assertEquals("Counter Printer", shadowOf(picker).getItems()[0].toString());
        shadowOf(picker).clickOnItem(0);
        assertEquals("Connecting to printer...", text(receipt, R.id.btnPrintReceipt));
        assertEquals(SaleCompleteActivity.class.getName(), started(awaitStarted(receipt)));
        assertEquals("Receipt printed", ShadowToast.getTextOfLatestToast());
        assertEquals("Counter Printer", ReceiptPrinter.selectedName(receipt));

        byte[] bytes = printer.bytes();
        // Initialise, centre, then the bundled logo as GS v 0 strips: 48 bytes (384 dots) by 8 rows.
        assertArrayEquals(new byte[]{0x1B, 0x40, 0x1B, 0x61, 0x01, 0x1D, 0x76, 0x30, 0x00, 48, 0, 8, 0},
                Arrays.copyOf(bytes, 13));
        String paper = latin1(bytes);
        assertTrue(paper.contains("\n\u001BE\u0001\u001D!\u0001Sari Store\n\u001D!\u0000\u001BE\u0000"));
        assertTrue(paper.contains("Cashier: Ana Cruz (Admin)\n\u001Ba\u0000--------------------------------\n"));
        assertTrue(paper.contains(row("Choco Wafer", "P2,500.00") + "  P1,250.00 x 2\n"));
        assertTrue(paper.contains("\u001BE\u0001\u001D!\u0001" + row("TOTAL", "P2,500.00")));
        assertTrue(paper.contains(row("Payment (Cash)", "P3,000.00") + "\u001BE\u0001" + row("Change", "P500.00")));
        assertTrue(paper.endsWith("\u001Ba\u0001\nThank you for shopping!\n"
                + sale.getStringExtra("extra_receipt_number") + " - Powered by PantryGo\n\u001Bd\u0004\u001DV\u0001"));
    }

    @Test
    public void customStoreLogoShowsLargerAndPrintsCroppedAndCentred() throws Exception {
        TestBackend.signInNewOwner("print3@shop.test", "Sari Store");
        // A 60 x 30 black block in a white margin, uploaded as the store's logo.
        Bitmap art = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        art.eraseColor(Color.WHITE);
        new Canvas(art).drawRect(20, 10, 80, 40, new Paint());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        art.compress(Bitmap.CompressFormat.PNG, 100, png);
        TestBackend.Outcome uploaded = new TestBackend.Outcome();
        PantryGoApiClient.uploadCustomizationLogo(Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP),
                "image/png", uploaded);
        assertEquals("ok", uploaded.get());
        StoreCustomization.refresh(true);
        TestBackend.await(() -> StoreCustomization.storeLogo() != null);

        stockIn(WAFER, "Choco Wafer", "12.50", 5, "On Display");
        Cart.addOrIncrement(WAFER, "Choco Wafer", 12.50, 1);
        Intent sale = payCash("20");
        PrinterInput printer = pairPrinter();
        ReceiptPrinter.saveSelected(RuntimeEnvironment.getApplication(), ReceiptPrinter.pairedDevices().get(0));
        ReceiptActivity receipt = Robolectric.buildActivity(ReceiptActivity.class, sale).setup().get();
        assertEquals(Math.round(64 * receipt.getResources().getDisplayMetrics().density),
                receipt.findViewById(R.id.ivLogo).getLayoutParams().height);

        receipt.findViewById(R.id.btnPrintReceipt).performClick();
        assertEquals(SaleCompleteActivity.class.getName(), started(awaitStarted(receipt)));
        byte[] bytes = printer.bytes();
        // Cropped to the block and scaled to 176 dots wide, centred on the 384-dot paper: the top
        // row is inked from dot 104 to 279. Strips of at most 8 rows of 48 bytes, then a line feed.
        byte[] row = new byte[48];
        Arrays.fill(row, 13, 35, (byte) 0xFF);
        assertArrayEquals(row, Arrays.copyOfRange(bytes, 13, 61));
        int at = 5;
        int strips = 0;
        while (bytes[at] == 0x1D && bytes[at + 1] == 0x76) {
            assertArrayEquals(new byte[]{0x30, 0x00, 48, 0}, Arrays.copyOfRange(bytes, at + 2, at + 6));
            assertTrue(bytes[at + 6] <= 8);
            at += 8 + 48 * bytes[at + 6];
            strips++;
        }
        assertTrue(strips >= 11);
        assertArrayEquals(new byte[]{0x0A, 0x1B, 0x45, 0x01}, Arrays.copyOfRange(bytes, at, at + 4));
    }

    @Test
    public void printFailureOffersAnotherPrinterAndRetry() throws Exception {
        TestBackend.signInNewOwner("print2@shop.test", "Sari Store");
        stockIn(WAFER, "Choco Wafer", "12.50", 5, "On Display");
        Cart.addOrIncrement(WAFER, "Choco Wafer", 12.50, 1);
        Intent sale = payCash("20");
        PrinterInput printer = pairPrinter();
        ReceiptPrinter.saveSelected(RuntimeEnvironment.getApplication(), ReceiptPrinter.pairedDevices().get(0));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ReceiptActivity receipt = Robolectric.buildActivity(ReceiptActivity.class, sale).setup().get();

        // The saved printer is used straight away, without the picker.
        receipt.findViewById(R.id.btnPrintReceipt).performClick();
        TestBackend.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Couldn't print to Counter Printer", shadowOf(failed).getTitle().toString());
        assertEquals("Turn on Bluetooth to print the receipt", shadowOf(failed).getMessage().toString());
        assertEquals("Print Receipt", text(receipt, R.id.btnPrintReceipt));

        press(failed, DialogInterface.BUTTON_NEUTRAL);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Choose receipt printer", shadowOf(picker).getTitle().toString());
        shadowOf(picker).clickOnItem(0);
        TestBackend.await(() -> ShadowAlertDialog.getLatestAlertDialog() != picker);
        failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Turn on Bluetooth to print the receipt", shadowOf(failed).getMessage().toString());
        assertNull(shadowOf(receipt).getNextStartedActivity());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        press(failed, DialogInterface.BUTTON_POSITIVE);
        assertEquals(SaleCompleteActivity.class.getName(), started(awaitStarted(receipt)));
        assertEquals("Receipt printed", ShadowToast.getTextOfLatestToast());
        assertTrue(latin1(printer.bytes()).contains("Powered by PantryGo"));
    }

    // ── Transaction history ──────────────────────────────────────────────────

    @Test
    public void historyPagesNewestFirstOpensAReceiptAndReprintsIt() throws Exception {
        TestBackend.signInNewOwner("hist1@shop.test", "Sari Store");
        TransactionHistoryActivity empty =
                Robolectric.buildActivity(TransactionHistoryActivity.class).setup().get();
        TestBackend.await(() -> text(empty, R.id.tvHistoryState).startsWith("No transactions yet."));
        assertEquals(View.GONE, empty.findViewById(R.id.btnLoadMore).getVisibility());

        stockIn(WAFER, "Choco Wafer", "12.50", 40, "On Display");
        for (int i = 0; i < 31; i++) {
            AtomicReference<SaleResult> sold = new AtomicReference<>();
            List<CartItem> items = Collections.singletonList(new CartItem(WAFER, "Choco Wafer", 12.50, 1));
            PantryGoApiClient.checkout(items, "Cash", 20, new PantryGoApiClient.CheckoutCallback() {
                @Override public void onSuccess(SaleResult sale) { sold.set(sale); }
                @Override public void onFailure(String message) { throw new AssertionError(message); }
            });
            TestBackend.await(() -> sold.get() != null);
        }

        TransactionHistoryActivity history =
                Robolectric.buildActivity(TransactionHistoryActivity.class).setup().get();
        LinearLayout rows = history.findViewById(R.id.containerTransactions);
        TestBackend.await(() -> rows.getChildCount() == 30 * 2 - 1);
        View loadMore = history.findViewById(R.id.btnLoadMore);
        assertEquals(View.VISIBLE, loadMore.getVisibility());
        assertTrue(text(rows.getChildAt(0), R.id.tvReceiptNumber).endsWith("-0031"));
        assertTrue(text(rows.getChildAt(0), R.id.tvDateTime).endsWith(" · 1 item · Ana Cruz"));
        assertEquals("₱12.50", text(rows.getChildAt(0), R.id.tvAmount));
        loadMore.performClick();
        TestBackend.await(() -> rows.getChildCount() == 31 * 2 - 1);
        assertTrue(text(rows.getChildAt(60), R.id.tvReceiptNumber).endsWith("-0001"));
        assertEquals(View.GONE, loadMore.getVisibility());

        rows.getChildAt(0).performClick();
        TestBackend.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(text(dialog, R.id.tvSaleReceiptNumber).endsWith("-0031"));
        assertEquals("Cashier: Ana Cruz (Owner)", text(dialog, R.id.tvSaleCashier));
        LinearLayout totals = dialog.findViewById(R.id.containerSaleTotals);
        assertEquals(5, totals.getChildCount());
        LinearLayout change = (LinearLayout) totals.getChildAt(4);
        assertEquals("Change", ((TextView) change.getChildAt(0)).getText().toString());
        assertEquals("₱7.50", ((TextView) change.getChildAt(1)).getText().toString());

        // Reprint to the printer saved earlier.
        PrinterInput printer = pairPrinter();
        ReceiptPrinter.saveSelected(history, ReceiptPrinter.pairedDevices().get(0));
        TextView print = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        print.performClick();
        assertEquals("Printing...", print.getText().toString());
        awaitToast("Receipt printed");
        assertEquals("Print Receipt", print.getText().toString());
        String paper = latin1(printer.bytes());
        assertTrue(paper.contains("Cashier: Ana Cruz (Owner)\n"));
        assertTrue(paper.contains(row("Choco Wafer", "P12.50") + "  P12.50 x 1\n"));
        assertTrue(paper.contains(row("Change", "P7.50")));
        assertTrue(paper.contains("-0031 - Powered by PantryGo\n"));
    }
}
