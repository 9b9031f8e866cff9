/*
 * Tests the scanner screens and the dashboard and inventory flows that act on what they hand back,
 * running under Robolectric with hand-made camera frames and recognized text. The scanner tests
 * call each screen's own decoding or recognition method directly, then read its result code and
 * intent. The flow tests sign in a fresh owner, start a screen, feed a made-up scanner result
 * through receiveResult, and then drive the dialog that opens. Saved products and stock are read
 * back through TestBackend and the API client. Order matters within each test: most steps wait for
 * asynchronous work with TestBackend.await before asserting on the views it fills.
 */
package com.example.pantrygo;

import static com.example.pantrygo.TestBackend.addStock;
import static com.example.pantrygo.TestBackend.awaitToast;
import static com.example.pantrygo.TestBackend.findProduct;
import static com.example.pantrygo.TestBackend.firstEditText;
import static com.example.pantrygo.TestBackend.press;
import static com.example.pantrygo.TestBackend.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.vision.text.Text;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Scanning, stock-in and quick-sale jobs: the scanner screens (no camera here, so frames and
 * recognized text are made by hand) and their callers, which get the scanner's result handed
 * back as a device would, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanJobsTest {

    // In the stand-in's online lookup data (stubs/backend/data/products.json).
    private static final String CORN = "4800012001011";
    /**
     * Two different codes let a test scan one item and then another, and tell which one a screen
     * skipped or handed back.
     */
    private static final String SARDINES = "4800012002056";

    /**
     * On a device ML Kit's init provider (declared in the manifest) runs at start; Robolectric
     * creates it on first use. ML Kit's context outlives one test.
     */
    @Before
    public void startLikeADevice() {
        try {
            // This succeeds once an earlier test in the same process has started ML Kit; before
            // that it throws, and the catch starts it.
            MlKitContext.getInstance();
        } catch (IllegalStateException notYet) {
            // Asking the resolver for this authority makes Robolectric create the init provider,
            // and creating it starts ML Kit; try-with-resources releases the client straight away.
            try (android.content.ContentProviderClient init = RuntimeEnvironment.getApplication()
                    .getContentResolver().acquireContentProviderClient("com.example.pantrygo.mlkitinitprovider")) {
                // A null client means nothing answered the authority, so ML Kit would stay
                // unstarted and the text-recognition tests would fail later and less clearly.
                assertNotNull(init);
            }
        }
    }

    /**
     * Each test that signs in uses its own owner account, and signing out after every test keeps
     * one test's session out of the next.
     */
    @After
    public void tearDown() {
        TestBackend.signOut();
    }

    // ── Scanner screens ──────────────────────────────────────────────────────

    @Test
    public void barcodeScannerDecodesFramesSkipsTheIgnoredCodeAndOffersManualEntry() throws Exception {
        // With the permission granted, the screen goes on to open the camera, which Robolectric
        // cannot supply, so the failure path is the one that runs.
        grantCamera();
        // The ignore extra names CORN, so the first onCodeFound below must skip that code and only
        // the second code is handed back.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), BarcodeScannerActivity.class)
                .putExtra(BarcodeScannerActivity.EXTRA_IGNORE_CODE, CORN);
        BarcodeScannerActivity scanner = Robolectric.buildActivity(BarcodeScannerActivity.class, start).setup().get();
        // No camera: the screen stays, because typing the code is still a way forward.
        awaitToast("Unable to start camera - enter the barcode manually");
        assertFalse(scanner.isFinishing());

        // A camera frame: rows wider than the picture, the last row cut at its last pixel.
        BitMatrix bars = new EAN13Writer().encode(CORN, BarcodeFormat.EAN_13, 320, 120);
        // A stride of 336 for a 320-pixel-wide picture leaves 16 unused bytes after each row, as
        // camera buffers with padded rows do.
        int stride = 336;
        // 119 full strides cover rows 0 to 118, and the last row adds only its 320 pixels: 336 ×
        // 119 + 320 = 40304 bytes, so a decoder that reads a full stride past the last row would
        // run off the end.
        byte[] frame = new byte[stride * 119 + 320];
        for (int y = 0; y < 120; y++) {
            // Bars become black (0) and gaps white (255); the padding bytes stay 0 and must be
            // skipped by using the stride.
            for (int x = 0; x < 320; x++) frame[y * stride + x] = (byte) (bars.get(x, y) ? 0 : 255);
        }
        assertEquals(CORN, BarcodeScannerActivity.decodeLuminance(frame, 320, 120, stride));
        // The same code lying sideways, as a camera frame of a phone held upright.
        byte[] sideways = new byte[120 * 320];
        for (int y = 0; y < 320; y++) {
            // Pixel (x, y) of the 120-by-320 image takes bar column y and bar row 119 − x, so the
            // barcode is turned a quarter turn and its bars run across the rows.
            for (int x = 0; x < 120; x++) sideways[y * 120 + x] = (byte) (bars.get(y, 119 - x) ? 0 : 255);
        }
        // Here the stride equals the width because these rows have no padding.
        assertEquals(CORN, BarcodeScannerActivity.decodeLuminance(sideways, 120, 320, 120));
        byte[] blank = new byte[320 * 120];
        java.util.Arrays.fill(blank, (byte) 200);
        // A frame of one flat gray value holds no bars, so decoding must return null rather than a
        // code.
        assertNull(BarcodeScannerActivity.decodeLuminance(blank, 320, 120, 320));

        // The code just scanned is read again and skipped; the next code is handed back.
        Method found = BarcodeScannerActivity.class.getDeclaredMethod("onCodeFound", String.class);
        // onCodeFound is not public, so it is reached by reflection, and setAccessible lifts the
        // access check.
        found.setAccessible(true);
        // This is the code named by the ignore extra, so the screen must stay open.
        found.invoke(scanner, CORN);
        TestBackend.await(() -> true);
        assertFalse(scanner.isFinishing());
        // A code other than the ignored one ends the scan and goes into the result.
        found.invoke(scanner, SARDINES);
        TestBackend.await(scanner::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals(SARDINES, shadowOf(scanner).getResultIntent()
                .getStringExtra(BarcodeScannerActivity.EXTRA_SCANNED_CODE));

        // A second screen, built without the ignore extra, checks only the manual-entry button.
        BarcodeScannerActivity manual = Robolectric.buildActivity(BarcodeScannerActivity.class).setup().get();
        manual.findViewById(R.id.btnEnterManually).performClick();
        // The button finishes with no wait, and its result carries only the manual flag, which the
        // callers below answer with their own typing dialog.
        assertTrue(manual.isFinishing());
        assertTrue(shadowOf(manual).getResultIntent()
                .getBooleanExtra(BarcodeScannerActivity.EXTRA_MANUAL_ENTRY, false));
    }

    @Test
    public void expiryScannerOffersTheLabeledDateAndClosesWhereNoCameraIsFound() throws Exception {
        // Waiting for the camera permission: the screen is open and offers nothing yet.
        ExpiryScannerActivity scanner = Robolectric.buildActivity(ExpiryScannerActivity.class).setup().get();
        // No camera permission has been granted yet, so no frame has been read and there is
        // nothing to accept.
        View accept = scanner.findViewById(R.id.btnAccept);
        assertFalse(accept.isEnabled());

        // A packed-on date later than the expiry must not win over the label; the label sits on
        // the line above its date.
        recognize(scanner, textOf(block(40, "PKD 12 MAR 2029"), block(40, "BEST BEFORE", "06 JAN 2028")));
        // The button enables only once a date has been found in recognized text.
        TestBackend.await(accept::isEnabled);
        // The label text is printed in long form, while the result below holds the date without
        // the prefix.
        assertEquals("Expiry: January 6, 2028",
                ((TextView) scanner.findViewById(R.id.tvRawOcrText)).getText().toString());
        // A frame without a date keeps the date offered.
        recognize(scanner, textOf(block(40, "NET WT 155 g")));
        TestBackend.await(() -> true);
        // Accept hands back the date kept from the first frame, since the frame in between had no
        // date.
        accept.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals("January 6, 2028", shadowOf(scanner).getResultIntent()
                .getStringExtra(ExpiryScannerActivity.EXTRA_EXPIRY_TEXT));
        // No label anywhere: the latest date in the frame.
        assertEquals("March 12, 2029",
                ExpiryScannerActivity.findExpiryDate(textOf(block(40, "12 MAR 2029 / 01 FEB 2027"))));

        // Once the permission is granted, a new screen tries the camera, finds none and gives up.
        grantCamera();
        ExpiryScannerActivity noCamera = Robolectric.buildActivity(ExpiryScannerActivity.class).setup().get();
        // The screen finishes on its own, so wait for that instead of asserting at once.
        TestBackend.await(noCamera::isFinishing);
        // Canceled, not OK, so the caller treats this as no date at all.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(noCamera).getResultCode());
        assertEquals("Unable to start camera", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void productNameScannerOffersTheLargestPrintAndClosesWhereNoCameraIsFound() throws Exception {
        // No permission is granted here either, so the screen waits without a camera and only the
        // hand-made text below drives it.
        ProductNameScannerActivity scanner =
                Robolectric.buildActivity(ProductNameScannerActivity.class).setup().get();
        // Three small lines and a tall barcode number lose to two big lines.
        recognize(scanner, textOf(block(120, "Net weight 370 ml", "Best before end", "Keep cool"),
                block(100, "4800056006478"), block(120, "EVAPORATED", "FILLED MILK")));
        // block divides a block's height evenly over its lines, so these lines are 40, 100 and 60
        // pixels tall; the barcode number is the tallest single line, yet the two 60-pixel lines
        // are expected as the name, joined by a space.
        View use = scanner.findViewById(R.id.btnUseThisName);
        TestBackend.await(use::isEnabled);
        assertEquals("EVAPORATED FILLED MILK",
                ((TextView) scanner.findViewById(R.id.tvNameGuess)).getText().toString());
        // The chosen name goes back under EXTRA_NAME_TEXT exactly as shown in the guess view.
        use.performClick();
        assertEquals("EVAPORATED FILLED MILK", shadowOf(scanner).getResultIntent()
                .getStringExtra(ProductNameScannerActivity.EXTRA_NAME_TEXT));

        // After the grant, a second screen runs into the missing camera and closes, just as the
        // expiry scanner does.
        grantCamera();
        ProductNameScannerActivity noCamera =
                Robolectric.buildActivity(ProductNameScannerActivity.class).setup().get();
        TestBackend.await(noCamera::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(noCamera).getResultCode());
    }

    // ── Stock-in by scan ─────────────────────────────────────────────────────

    @Test
    public void newItemScannedOnTheDashboardIsLookedUpOnlineAndSavedInBoxesToTheStockroom() {
        // A new owner per test keeps the stock of other tests out of this store.
        TestBackend.signInNewOwner("scan1@shop.test", "Scan Store");
        DashboardActivity home = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        Intent scan = openFromScanSheet(home, R.id.cardNewItem);
        // receiveResult delivers the result to the dashboard as if the scanner had finished, with
        // the scanned code in the extra.
        shadowOf(home).receiveResult(scan, Activity.RESULT_OK, scanned(CORN));

        AlertDialog dialog = awaitStockDialog();
        EditText name = dialog.findViewById(R.id.etProductName);
        // The name arrives later from the online lookup, so wait for it before reading the other
        // fields it fills.
        TestBackend.await(() -> "Sweet Corn Kernels".equals(name.getText().toString()));
        assertEquals("Canned Goods", text(dialog, R.id.tvCategory));
        assertEquals("425 g", text(dialog, R.id.etSize));
        // The batch number is made once the category is known, and its prefix follows from Canned
        // Goods.
        TestBackend.await(() -> text(dialog, R.id.tvBatchNumber).startsWith("CANN-"));

        dialog.findViewById(R.id.ivScanExpiry).performClick();
        // The expiry icon starts the expiry scanner from the dashboard, so its intent is taken
        // from the dashboard's started list.
        Intent expiryScan = shadowOf(home).getNextStartedActivity();
        assertEquals(ExpiryScannerActivity.class.getName(), expiryScan.getComponent().getClassName());
        shadowOf(home).receiveResult(expiryScan, Activity.RESULT_OK,
                new Intent().putExtra(ExpiryScannerActivity.EXTRA_EXPIRY_TEXT, "January 6, 2028"));
        // The scanned date is shown in the same long form that the scanner hands back.
        assertEquals("January 6, 2028", text(dialog, R.id.etExpiration));

        // Received as 2 boxes of 12, with the box's own barcode scanned.
        ((Spinner) dialog.findViewById(R.id.spinnerReceivedAs)).setSelection(2);
        // The pack row appears only after the received-as choice changes, so wait for it before
        // filling pack fields.
        TestBackend.await(() -> dialog.findViewById(R.id.rowPack).getVisibility() == View.VISIBLE);
        set(dialog, R.id.etUnitsPerPack, "12");
        set(dialog, R.id.etQuantity, "2");
        // 2 boxes of 12 units each give 24 pieces in all.
        assertTrue(text(dialog, R.id.tvPackTotal).startsWith("2 Box × 12 = 24 Piece"));
        set(dialog, R.id.etPackCost, "240");
        // The box cost is split over its units: 240 ÷ 12 = 20.00 per piece, filled in as the cost
        // price.
        assertEquals("20.00", text(dialog, R.id.etCostPrice));
        set(dialog, R.id.etSellingPrice, "26");
        dialog.findViewById(R.id.ivScanPackBarcode).performClick();
        Intent packScan = nextScanner(home);
        shadowOf(home).receiveResult(packScan, Activity.RESULT_OK, scanned("14800012001018"));
        // The box barcode scanned here is stored apart from the product's own code.
        assertEquals("14800012001018", text(dialog, R.id.etPackBarcode));

        dialog.findViewById(R.id.btnToStockroom).performClick();
        // Saving leads to the batch-added screen; its intent is kept for the scan-another check at
        // the end.
        Intent added = awaitStarted(home, BatchAddedActivity.class);
        ProductEntity saved = findProduct(CORN);
        assertEquals("Sweet Corn Kernels", saved.name);
        assertEquals("2028-01-06", saved.expiryDate);
        // All 24 pieces count as stock, and none is on display because the stockroom button was
        // used.
        assertEquals(24, saved.quantity);
        assertEquals(0, saved.displayQuantity);
        // Prices are saved as strings, so they are parsed before they are compared.
        assertEquals(20.0, Double.parseDouble(saved.costPrice), 0.001);
        assertEquals(26.0, Double.parseDouble(saved.sellingPrice), 0.001);
        AtomicReference<String> box = new AtomicReference<>();
        // Looking up the box barcode yields the product's own code and marks it as a box code.
        PantryGoApiClient.resolveStockBarcode("14800012001018", (code, isBox) -> box.set(code + " " + isBox));
        TestBackend.await(() -> box.get() != null);
        assertEquals(CORN + " true", box.get());

        // The same dashboard should reopen the scanner after "scan another".
        scanAnotherReopensTheScanner(home, added);
    }

    @Test
    public void lookedUpCategoriesMatchTheirPluralWords() {
        // The lookup's own category list for corn chips: the chips outrank the cheese.
        assertEquals("Snacks", CategoryMapper.mapToKnownCategory("Snacks, Salty snacks, Chips, Corn chips",
                "Cheese Flavored Corn Chips"));
        // With no category list, only the product name is there to match.
        assertEquals("Snacks", CategoryMapper.mapToKnownCategory(null, "Banana Crisps"));
        // A plain category from the lookup is kept when it already matches a known one.
        assertEquals("Beverages", CategoryMapper.mapToKnownCategory("Beverages", "Calamansi Blend"));
        assertEquals("Snacks", CategoryMapper.mapToKnownCategory("Snacks", "Potato Rings"));
        // The lookup's category is "Noodles", yet the expected result is "Snacks".
        assertEquals("Snacks", CategoryMapper.mapToKnownCategory("Noodles", "Egg Mami"));
    }

    @Test
    public void existingItemScannedByItsBoxBarcodeInInventoryAddsWholeBoxesOnDisplay() {
        TestBackend.signInNewOwner("scan2@shop.test", "Scan Store");
        // Six sardines are put in the stockroom before the box is saved, so the dialog shows them
        // as current stock.
        stockIn(SARDINES, "Sardines in Tomato Sauce", "Canned Goods", "2027-05-31", "Stockroom", 6);
        TestBackend.Outcome packed = new TestBackend.Outcome();
        // This saves a box of 12 under its own barcode; packed.get waits for the call to finish
        // before the scan relies on it.
        PantryGoApiClient.savePackaging(SARDINES, "Box", 12, "94800012002053", packed);
        packed.get();

        InventoryActivity inventory = Robolectric.buildActivity(InventoryActivity.class).setup().get();
        // The add button opens a sheet, and the existing-item card on it starts the scanner.
        inventory.findViewById(R.id.btnAddProduct).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.cardExistingItem).performClick();
        Intent scan = nextScanner(inventory);
        // The scanned code is the box barcode, not the product's code.
        shadowOf(inventory).receiveResult(scan, Activity.RESULT_OK, scanned("94800012002053"));

        AlertDialog dialog = awaitStockDialog();
        // The box code is turned back into the product's code for the dialog.
        assertEquals(SARDINES, text(dialog, R.id.etBarcode));
        assertEquals("Sardines in Tomato Sauce", text(dialog, R.id.etProductName));
        assertTrue(text(dialog, R.id.tvCurrentStock).startsWith("Currently in stock: 6"));
        // The scanned box selects the saved box and its count.
        TestBackend.await(() -> "12".equals(text(dialog, R.id.etUnitsPerPack)));
        // The saved packaging fills the pack count and chooses Box, so the user does not enter
        // them again.
        assertEquals("Box", ((Spinner) dialog.findViewById(R.id.spinnerReceivedAs)).getSelectedItem());

        // A date picked on the calendar replaces the prefilled one.
        dialog.findViewById(R.id.ivPickExpiry).performClick();
        // The calendar icon opens a DatePickerDialog, the latest dialog shown.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based here, so 7 is August and the field should read 2027-08-31.
        picker.updateDate(2027, 7, 31);
        press(picker, DialogInterface.BUTTON_POSITIVE);
        assertEquals("2027-08-31", text(dialog, R.id.etExpiration));
        dialog.findViewById(R.id.btnQtyPlus).performClick();
        // One tap on plus raises the quantity from 1 to 2, meaning two boxes.
        assertEquals("2", text(dialog, R.id.etQuantity));

        dialog.findViewById(R.id.btnOnDisplay).performClick();
        Intent added = awaitStarted(inventory, BatchAddedActivity.class);
        ProductEntity saved = findProduct(SARDINES);
        // 6 pieces already held plus 2 boxes × 12 = 30 in all.
        assertEquals(30, saved.quantity);
        // Only the 24 newly received pieces go on display; the 6 earlier pieces stay in the
        // stockroom.
        assertEquals(24, saved.displayQuantity);

        // The inventory screen reopens the scanner, just as the dashboard does.
        scanAnotherReopensTheScanner(inventory, added);
    }

    /** Every check of the stock-in dialog shows; the date read from a scan leaves it as ISO. */
    @Test
    public void stockInDialogMarksEachMistakeAndHandsOnTheScannedDateAsIso() {
        TestBackend.signInNewOwner("scan3@shop.test", "Scan Store");
        DashboardActivity home = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // Manual entry from the stock scanner opens a blank dialog under a made-up code.
        Intent scan = openFromScanSheet(home, R.id.cardNewItem);
        shadowOf(home).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra(BarcodeScannerActivity.EXTRA_MANUAL_ENTRY, true));
        AlertDialog blank = awaitStockDialog();
        // A manual entry has no real code, so the dialog makes one up that starts with MANUAL.
        assertTrue(text(blank, R.id.etBarcode).startsWith("MANUAL"));
        // The blank dialog is closed so that the dialog shown next becomes the latest one.
        blank.dismiss();

        List<String> confirmed = new ArrayList<>();
        // Every text field starts empty and the quantity starts at 1, so the first save finds
        // several fields missing.
        ToInventoryDialog.Product product = new ToInventoryDialog.Product(CORN, "", "", "",
                ToInventoryDialog.generateBatchNumber(""), 1, "", 0);
        // The listener turns each confirmed save into one pipe-joined line, without the size, so
        // the final check is one string comparison.
        ToInventoryDialog.Handle handle = ToInventoryDialog.show(home, product, new ToInventoryDialog.Listener() {
            @Override public void onConfirm(String barcode, String location, int quantity, String name,
                    String category, String expiry, String sellingPrice, String costPrice, String unit, String size) {
                confirmed.add(String.join("|", barcode, location, String.valueOf(quantity), name,
                        category, expiry, sellingPrice, costPrice, unit));
            }
            @Override public void onScanExpiryClicked() { }
            @Override public void onScanNameClicked() { }
        });
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View stockroom = dialog.findViewById(R.id.btnToStockroom);
        // With no category yet, no batch number can be made.
        assertEquals("Pick a category first", text(dialog, R.id.tvBatchNumber));

        stockroom.performClick();
        // The message lists each missing field in this order, and the listener is not called.
        assertEquals("Please fix the fields in red: Product Name, Expiration, Product Category, "
                + "Cost Price, Selling Price", ShadowToast.getTextOfLatestToast());
        // The name scanner's text drops the barcode read with it.
        handle.setName(CORN + " Sweet Corn");
        // setName drops the scanned barcode from the front of the name text.
        assertEquals("Sweet Corn", text(dialog, R.id.etProductName));
        set(dialog, R.id.etProductName, CORN);
        set(dialog, R.id.etExpiration, "06/01/2028");
        set(dialog, R.id.etCostPrice, "0");
        set(dialog, R.id.etSellingPrice, "15");
        // Two taps from 1 stop at 0 rather than going below zero.
        dialog.findViewById(R.id.btnQtyMinus).performClick();
        dialog.findViewById(R.id.btnQtyMinus).performClick();
        // The quantity of 0 is not named in the message below, so it is not one of the checks.
        assertEquals("0", text(dialog, R.id.etQuantity));
        ((Spinner) dialog.findViewById(R.id.spinnerReceivedAs)).setSelection(1);
        set(dialog, R.id.etUnitsPerPack, "1");
        set(dialog, R.id.etPackBarcode, CORN);
        // A name equal to the barcode, a date in a form the dialog does not read, a cost of 0, a
        // pack of 1 and a pack barcode equal to the product code are all refused at once.
        stockroom.performClick();
        assertEquals("Please fix the fields in red: Product Name (not the barcode), "
                + "Expiration (not a valid date), Product Category, Cost Price, How many in 1 Pack, "
                + "Pack Barcode", ShadowToast.getTextOfLatestToast());
        // No save so far, so the listener has not been called.
        assertTrue(confirmed.isEmpty());

        set(dialog, R.id.etProductName, "Sweet Corn");
        // The long form from the expiry scanner is accepted and later handed on as ISO.
        handle.setExpiry("January 6, 2028");
        dialog.findViewById(R.id.rowCategory).performClick();
        AlertDialog categories = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first category in the list is Canned Goods; the click is handled on the main looper,
        // which idle runs before the check.
        shadowOf(categories).clickOnItem(0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Canned Goods", text(dialog, R.id.tvCategory));
        // Choosing the category makes a batch number of CANN- followed by digits.
        TestBackend.await(() -> text(dialog, R.id.tvBatchNumber).matches("CANN-\\d+"));
        set(dialog, R.id.etCostPrice, "10");
        set(dialog, R.id.etUnitsPerPack, "6");
        set(dialog, R.id.etPackBarcode, "");
        // From 0, one tap on plus gives 1 pack; with 6 per pack the confirmed quantity is 6
        // pieces.
        dialog.findViewById(R.id.btnQtyPlus).performClick();
        stockroom.performClick();
        // A save that passes every check closes the dialog.
        assertFalse(dialog.isShowing());
        // The quantity is given in pieces, the expiry as ISO, and the prices as typed: selling 15,
        // cost 10.
        assertEquals(Collections.singletonList(CORN + "|Stockroom|6|Sweet Corn|Canned Goods|2028-01-06|15|10|Piece"),
                confirmed);
    }

    // ── Selling by scan ──────────────────────────────────────────────────────

    @Test
    public void quickSaleTakesTheFirstScannedItemStraightToPayment() {
        TestBackend.signInNewOwner("sell1@shop.test", "Scan Store");
        // Three on display, so a sale of one is allowed.
        stockIn(SARDINES, "Sardines in Tomato Sauce", "Canned Goods", "2027-05-31", "On Display", 3);
        DashboardActivity home = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        Intent scan = openFromScanSheet(home, R.id.cardQuickSale);
        shadowOf(home).receiveResult(scan, Activity.RESULT_OK, scanned(SARDINES));
        // A quick sale skips the cart screen and goes straight to payment.
        awaitStarted(home, PaymentActivity.class);
        assertEquals(1, Cart.getItemCount());
        // One sardine at the selling price of 26 set in stockIn.
        assertEquals(26.0, Cart.getTotal(), 0.001);
    }

    @Test
    public void addToCartLoopRescansIgnoringTheLastCodeStopsAtDisplayStockAndEndsInTheCart() {
        TestBackend.signInNewOwner("sell2@shop.test", "Scan Store");
        // One on display for the sardines and none for the corn, so each later scan is refused for
        // a different reason.
        stockIn(SARDINES, "Sardines in Tomato Sauce", "Canned Goods", "2027-05-31", "On Display", 1);
        stockIn(CORN, "Sweet Corn Kernels", "Canned Goods", "2027-06-30", "Stockroom", 5);
        DashboardActivity home = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        Intent scan = openFromScanSheet(home, R.id.cardAddToCart);

        shadowOf(home).receiveResult(scan, Activity.RESULT_OK, scanned(SARDINES));
        // After each handled scan the loop starts the scanner again.
        scan = nextScanner(home);
        // The code just added is passed as the ignore code, so the same can still in view is not
        // added twice.
        assertEquals(SARDINES, scan.getStringExtra(BarcodeScannerActivity.EXTRA_IGNORE_CODE));
        awaitToast("Added Sardines in Tomato Sauce (1 in cart)");

        // Only one on display, and the other item is still in the stockroom.
        shadowOf(home).receiveResult(scan, Activity.RESULT_OK, scanned(SARDINES));
        scan = nextScanner(home);
        // A second sardine would exceed the one on display, so it is refused and the loop goes on.
        awaitToast("Only 1 Sardines in Tomato Sauce left in stock");
        // A typed code takes the same path.
        openManualDialog(home, scan);
        // A typed code is checked the same way as a scanned one and leads to the next scan.
        typeBarcode(CORN);
        scan = nextScanner(home);
        awaitToast("Sweet Corn Kernels is in the Stockroom, not on display yet");
        // Both refused items left the cart as it was, with the one sardine.
        assertEquals(1, Cart.getItemCount());

        // Canceling the scanner ends the loop and opens the cart.
        shadowOf(home).receiveResult(scan, Activity.RESULT_CANCELED, null);
        awaitStarted(home, CartActivity.class);
    }

    @Test
    public void refillRequestByScanAsksHowManyAndSendsIt() {
        TestBackend.signInNewOwner("refill1@shop.test", "Scan Store");
        stockIn(SARDINES, "Sardines in Tomato Sauce", "Canned Goods", "2027-05-31", "Stockroom", 8);
        DashboardActivity home = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        Intent scan = openFromScanSheet(home, R.id.cardRequestRefill);
        // An unknown code gives a message, not a request.
        shadowOf(home).receiveResult(scan, Activity.RESULT_OK, scanned(CORN));
        awaitToast("This item isn't in your inventory yet");

        scan = openFromScanSheet(home, R.id.cardRequestRefill);
        shadowOf(home).receiveResult(scan, Activity.RESULT_OK, scanned(SARDINES));
        // The dialog title names the scanned product, which confirms the code was matched.
        TestBackend.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && "Request Refill: Sardines in Tomato Sauce".equals(shadowOf(ShadowDialog.getLatestDialog()).getTitle()));
        AlertDialog refill = (AlertDialog) ShadowDialog.getLatestDialog();
        View send = refill.getButton(DialogInterface.BUTTON_POSITIVE);
        send.performClick();
        // Sending with no quantity keeps the dialog open and marks the field.
        assertTrue(refill.isShowing());
        EditText howMany = firstEditText(refill);
        assertEquals("Enter a quantity above 0", String.valueOf(howMany.getError()));
        howMany.setText("5");
        send.performClick();
        // A quantity above 0 sends the request and closes the dialog.
        awaitToast("Refill request sent");
        assertFalse(refill.isShowing());
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private static void grantCamera() {
        // Granted on the application, so it holds for every screen built afterwards in the same
        // test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    private static Intent scanned(String code) {
        // Mirrors the result the barcode scanner gives after a successful scan.
        return new Intent().putExtra(BarcodeScannerActivity.EXTRA_SCANNED_CODE, code);
    }

    /** Opens the dashboard's scan sheet, picks a card and returns the scanner it started. */
    private static Intent openFromScanSheet(DashboardActivity home, int card) {
        home.findViewById(R.id.navScan).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(card).performClick();
        return nextScanner(home);
    }

    private static Intent nextScanner(Activity caller) {
        // getNextStartedActivity removes the intent it returns, so each call sees the next started
        // screen.
        Intent next = shadowOf(caller).getNextStartedActivity();
        // Fails at once if the caller started some other screen instead of the scanner.
        assertEquals(BarcodeScannerActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private static Intent awaitStarted(Activity caller, Class<? extends Activity> screen) {
        AtomicReference<Intent> started = new AtomicReference<>();
        // Each pass takes one started intent and keeps it only if it is for the wanted screen;
        // intents for other screens are dropped along the way.
        TestBackend.await(() -> {
            Intent next = shadowOf(caller).getNextStartedActivity();
            if (next != null && next.getComponent().getClassName().equals(screen.getName())) started.set(next);
            return started.get() != null;
        });
        return started.get();
    }

    /** The batch-added screen's "scan another" goes back to its caller, which reopens the scanner. */
    private static void scanAnotherReopensTheScanner(AppCompatActivity caller, Intent added) {
        // The screen is built from the intent the caller started, so it shows the batch number the
        // caller sent.
        BatchAddedActivity batch = Robolectric.buildActivity(BatchAddedActivity.class, added).setup().get();
        String number = added.getStringExtra(BatchAddedActivity.EXTRA_BATCH_NUMBER);
        assertTrue(number.startsWith("CANN-"));
        assertEquals("Added to inventory as batch " + number,
                ((TextView) batch.findViewById(R.id.tvBatchNumber)).getText().toString());
        batch.findViewById(R.id.btnScanToAddMore).performClick();
        // RESULT_FIRST_USER is the code that means scan another.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(batch).getResultCode());
        // The result is handed to the caller by hand, since Robolectric does not pass a finished
        // screen's result back on its own.
        shadowOf(caller).receiveResult(added, Activity.RESULT_FIRST_USER, null);
        nextScanner(caller);
    }

    private static void openManualDialog(Activity caller, Intent scan) {
        // Hands the caller the same result that the manual-entry button gives.
        shadowOf(caller).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra(BarcodeScannerActivity.EXTRA_MANUAL_ENTRY, true));
    }

    private static void typeBarcode(String code) {
        AlertDialog enter = (AlertDialog) ShadowDialog.getLatestDialog();
        // The title proves this is the typing dialog and not some other latest dialog.
        assertEquals("Enter Barcode", shadowOf(enter).getTitle());
        firstEditText(enter).setText(code);
        press(enter, DialogInterface.BUTTON_POSITIVE);
    }

    private static AlertDialog awaitStockDialog() {
        // The latest dialog counts only when it is showing and has the stockroom button, which
        // other dialogs lack.
        TestBackend.await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.btnToStockroom) != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void set(Dialog dialog, int id, String value) {
        ((TextView) dialog.findViewById(id)).setText(value);
    }

    /** Stock put in through the app's own call, priced 20 cost / 26 selling. */
    private static void stockIn(String barcode, String name, String category, String expiry,
                                String location, int quantity) {
        // The quick-sale total of 26 comes from the selling price set here.
        addStock(new ProductEntity(barcode, name, category, "Piece", "26", "20", 0,
                expiry, location, quantity, null));
    }

    /** Hands recognized text to a scanner screen as its recognizer's success listener does. */
    private static void recognize(Activity scanner, Text text) throws Exception {
        // The method is looked up on the screen's own class, so this works for each scanner screen
        // that declares onTextRecognized.
        Method recognized = scanner.getClass().getDeclaredMethod("onTextRecognized", Text.class);
        recognized.setAccessible(true);
        recognized.invoke(scanner, text);
    }

    private static Text textOf(Text.TextBlock... blocks) {
        List<String> all = new ArrayList<>();
        for (Text.TextBlock block : blocks) all.add(block.getText());
        // The full text joins the block texts line by line, as a real recognizer result would.
        return new Text(String.join("\n", all), java.util.Arrays.asList(blocks));
    }

    /** A recognized block of the given height in pixels, one recognized line per text line. */
    private static Text.TextBlock block(int height, String... lines) {
        List<Text.Line> recognized = new ArrayList<>();
        for (String line : lines) {
            // Integer division gives each line an equal share of the block's height, for example
            // 120 over 3 lines is 40 pixels each.
            recognized.add(new Text.Line(line, new Rect(0, 0, 200, height / lines.length),
                    new ArrayList<>(), "en", null, new ArrayList<>(), 0f, 1f));
        }
        // The block keeps its full height, so block and line sizes both match what the test
        // states.
        return new Text.TextBlock(String.join("\n", lines), new Rect(0, 0, 200, height),
                new ArrayList<>(), "en", null, recognized);
    }
}
