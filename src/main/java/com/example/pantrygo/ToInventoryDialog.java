/*
 * Builds the add-to-stock checklist dialog for one scanned product and wires all of its behaviour.
 * It pre-fills fields from a Product, loads the saved packaging and catalog values for the
 * barcode, and keeps a server batch-number preview current as the category, barcode and expiry
 * change. The lambdas share mutable state through one-element arrays: the quantity, the latest
 * preview request and the saved pack. Confirming validates every field, turns packs into a piece
 * total, saves changed packaging and passes the result to the Listener. The returned Handle lets
 * scan screens write into the open dialog, and those writes fire the same watchers as typing.
 */
package com.example.pantrygo;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The "To Inventory" checklist dialog.
 */
public class ToInventoryDialog {

    // Barcodes that are real products with no expiry stamped on the label.
    private static final List<String> NO_EXPIRY_BARCODES = Arrays.asList(
            "2000000000011", "2000000000028", "2000000000035",
            "2000000000042", "2000000000059"
    );

    /** Whether this product is allowed to have no expiry date. */
    public static boolean isExpiryOptional(String barcode) {
        // A null barcode is never exempt, and surrounding spaces are trimmed before matching, so a
        // listed code padded with spaces still counts.
        return barcode != null && NO_EXPIRY_BARCODES.contains(barcode.trim());
    }

    /**
     * Must match the first entry of RECEIVED_AS exactly. packOf compares the spinner text with it
     * to decide whether the user is counting pieces, and the catalog lookup treats index 0 as no
     * pack.
     */
    private static final String SAME_AS_UNIT = "Same as unit";
    // Largest accepted count of units in one pack.
    private static final int MAX_UNITS_PER_PACK = 10000;

    /**
     * These are the starting unit choices. The dialog copies them into a growable list, so a unit
     * saved for a barcode but missing here can be added while the dialog runs.
     */
    public static final String[] UNITS = {"Piece", "Pack", "Box", "Can", "Pouch", "Bottle", "Sachet"};
    /**
     * Index 0 means counting pieces. Every other entry is a kind of pack, and its size goes in the
     * units-per-pack field.
     */
    private static final String[] RECEIVED_AS = {"Same as unit", "Pack", "Box", "Case", "Bundle", "Sack"};

    /**
     * Values that seed the dialog. quantity starts the quantity field, and existingQuantity only
     * drives the in-stock note when it is above zero.
     */
    public static class Product {
        public final String barcode;
        public final String name;
        public final String expiryDate;
        public final String category;
        public final String batchNumber;
        public final int quantity;
        public final String sellingPrice;
        public final int existingQuantity;
        public final String size;
        public final String costPrice; // "" if unknown

        // Cost price and size default to blank for callers that do not have them.

        public Product(String barcode, String name, String expiryDate, String category,
                       String batchNumber, int quantity, String sellingPrice,
                       int existingQuantity) {
            this(barcode, name, expiryDate, category, batchNumber, quantity,
                    sellingPrice, existingQuantity, "", "");
        }

        public Product(String barcode, String name, String expiryDate, String category,
                       String batchNumber, int quantity, String sellingPrice,
                       int existingQuantity, String size) {
            this(barcode, name, expiryDate, category, batchNumber, quantity,
                    sellingPrice, existingQuantity, size, "");
        }

        /**
         * Only size and cost price are normalised here: a null becomes "", so fillIfUnchanged and
         * the text fields always get a string for them.
         */
        public Product(String barcode, String name, String expiryDate, String category,
                       String batchNumber, int quantity, String sellingPrice,
                       int existingQuantity, String size, String costPrice) {
            this.barcode = barcode;
            this.name = name;
            this.expiryDate = expiryDate;
            this.category = category;
            this.batchNumber = batchNumber;
            this.quantity = quantity;
            this.sellingPrice = sellingPrice;
            this.existingQuantity = existingQuantity;
            this.size = size != null ? size : "";
            this.costPrice = costPrice != null ? costPrice : "";
        }

        // When true, the box or pack barcode already gave the exact total in pieces.
        public boolean exactTotal;
        /**
         * Set by the caller after construction. exactTotal hides the pack inputs, stops the
         * catalog lookup after the size, and forces a per-pack of 1 on confirm. scannedBox makes
         * the lookup select the saved pack and fill in its size and barcode.
         */
        public boolean scannedBox;
    }

    /**
     * onConfirm gets the piece total already multiplied out, and the expiry in parsed form, or ""
     * when it is exempt. The pack-scan hook defaults to doing nothing, so implementers may leave
     * it out.
     */
    public interface Listener {
        void onConfirm(String barcode, String location, int quantity,
                       String name, String category, String expiry, String sellingPrice,
                       String costPrice, String unit, String size);
        default void onScanPackBarcodeClicked() {}
        void onScanExpiryClicked();
        void onScanNameClicked();
    }

    /** Handle that lets scan screens push values into the open dialog. */
    public static class Handle {
        /**
         * These are the live views from one show() call. Each setter goes through setText, so the
         * dialog's watchers react as if the user had typed: a new expiry restarts the
         * batch-preview debounce, and any write clears that field's red error mark.
         */
        private final EditText etExpiration;
        private final EditText etProductName;
        private final EditText etBarcode;
        private final EditText etPackBarcode;

        private Handle(EditText etExpiration, EditText etProductName,
                       EditText etBarcode, EditText etPackBarcode) {
            this.etExpiration = etExpiration;
            this.etProductName = etProductName;
            this.etBarcode = etBarcode;
            this.etPackBarcode = etPackBarcode;
        }

        /**
         * The pack barcode only counts on confirm while a pack is selected under Received As; with
         * "Same as unit" it is ignored.
         */
        public void setPackBarcode(String code) {
            etPackBarcode.setText(code);
        }

        public void setExpiry(String text) {
            etExpiration.setText(text);
        }

        /**
         * The barcode stripped from the scanned name is the current barcode field text, not the
         * barcode the dialog opened with.
         */
        public void setName(String text) {
            // Discard scanner garbage and barcode confusion before it reaches the field.
            etProductName.setText(ToInventoryDialog.cleanName(text,
                    etBarcode.getText().toString()));
        }
    }

    /**
     * A clean product name out of whatever a label read or the catalog held: drops the barcode,
     * any run of 8 or more digits, stray separators at the ends and doubled spaces.
     * Returns "" when no letter is left.
     */
    public static String cleanName(String name, String barcode) {
        if (name == null) return "";
        String n = name;
        String bc = barcode == null ? "" : barcode.trim();
        // Each occurrence of the barcode becomes a space rather than nothing, so the words on
        // either side stay apart.
        if (!bc.isEmpty()) n = n.replace(bc, " ");
        // Long digit runs and stray separators at the ends fall away.
        n = n.replaceAll("\\b\\d{8,}\\b", " ");
        // Only the ends are trimmed here, of runs of spaces, hyphens, en dashes, pipes, colons or
        // commas. The digit removal above needs word boundaries, so digits joined to letters
        // survive it.
        n = n.replaceAll("[\\s\\-–|:,]+$", "").replaceAll("^[\\s\\-–|:,]+", "");
        n = n.replaceAll("\\s{2,}", " ").trim();
        // Names with no real words are worse than blank.
        if (!n.matches(".*\\p{L}.*")) return "";
        // Example: "Rice 12345678 - " with barcode "12345678" becomes "Rice   - ", then loses the
        // trailing "   - " and returns "Rice". A name made only of digits and dashes keeps no
        // letter and returns "".
        return n;
    }

    /** Shows the "To Inventory" dialog pre-filled with the given product. */
    public static Handle show(Context context, Product product, Listener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The view is inflated with no parent and then handed to the builder, which places it in
        // the dialog.
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_to_inventory, null);
        builder.setView(view);
        AlertDialog dialog = builder.create();
        // The transparent window background lets the layout's own background show in place of the
        // default dialog frame.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // --- Views ---
        EditText etBarcode = view.findViewById(R.id.etBarcode);
        EditText etProductName = view.findViewById(R.id.etProductName);
        EditText etExpiration = view.findViewById(R.id.etExpiration);
        TextView tvCategory = view.findViewById(R.id.tvCategory);
        TextView tvBatchNumber = view.findViewById(R.id.tvBatchNumber);
        EditText etQuantity = view.findViewById(R.id.etQuantity);
        TextView tvCurrentStock = view.findViewById(R.id.tvCurrentStock);
        EditText etSellingPrice = view.findViewById(R.id.etSellingPrice);
        EditText etCostPrice = view.findViewById(R.id.etCostPrice);
        EditText etSize = view.findViewById(R.id.etSize);

        // Required fields get a red asterisk on their labels.
        ImageView ivScanExpiry = view.findViewById(R.id.ivScanExpiry);
        ImageView ivScanName = view.findViewById(R.id.ivScanName);
        // These labels get their asterisk once. The expiry label is handled apart because whether
        // it is required depends on the barcode.
        markRequired(view.findViewById(R.id.tvLabelName));
        markRequired(view.findViewById(R.id.tvLabelCategory));
        markRequired(view.findViewById(R.id.tvLabelCostPrice));
        markRequired(view.findViewById(R.id.tvLabelSellingPrice));

        // No-expiry items may leave this blank.
        TextView tvLabelExpiration = view.findViewById(R.id.tvLabelExpiration);
        // The plain text and colour are captured before any asterisk is added. Each run of
        // updateExpiryLabel restores them first, so " *" or " (optional)" never stacks up.
        CharSequence expirationLabel = tvLabelExpiration.getText();
        int expirationLabelColor = tvLabelExpiration.getCurrentTextColor();
        Runnable updateExpiryLabel = () -> {
            tvLabelExpiration.setText(expirationLabel);
            if (isExpiryOptional(etBarcode.getText().toString())) {
                tvLabelExpiration.append(" (optional)");
                tvLabelExpiration.setTextColor(expirationLabelColor);
            } else {
                markRequired(tvLabelExpiration);
                tvLabelExpiration.setTextColor(REQUIRED_RED);
            }
        };

        // --- Pre-fill ---
        etBarcode.setText(product.barcode);
        // Run by hand because the barcode watcher that normally calls it is attached later. The
        // pre-fill writes around it happen before any watcher exists, so they start no batch
        // refresh and clear no red mark.
        updateExpiryLabel.run();
        // Strip barcode digits and junk from the pre-filled name.
        etProductName.setText(cleanName(product.name, product.barcode));
        etExpiration.setText(product.expiryDate);
        tvCategory.setText(product.category);
        tvCategory.setHint("Tap to pick a category");
        tvCategory.setHintTextColor(Color.parseColor("#9CA3AF"));
        // A null or blank category shows a placeholder in the batch field in place of the
        // product's batch number.
        boolean categoryless = product.category == null || product.category.trim().isEmpty();
        tvBatchNumber.setText(categoryless ? "Pick a category first" : product.batchNumber);
        etSellingPrice.setText(product.sellingPrice);
        etCostPrice.setText(product.costPrice);
        etSize.setText(product.size);

        // Created after both price fields are filled, so its first sync runs against the opening
        // prices.
        final MarkupFields markupFields = new MarkupFields(etCostPrice, etSellingPrice,
                view.findViewById(R.id.etMarkup));
        markupFields.sync();

        // The in-stock note is null-checked, so a layout without that view still works.
        if (tvCurrentStock != null && product.existingQuantity > 0) {
            tvCurrentStock.setText("Currently in stock: " + product.existingQuantity + " - this will add to it");
            tvCurrentStock.setVisibility(View.VISIBLE);
        }

        // --- System-assigned batch number preview, recomputed on input ---
        Handler batchHandler = new Handler(Looper.getMainLooper());
        // The counter sits in a one-element array so the lambdas below can increment it.
        int[] batchRequest = {0}; // only the latest debounced request may write the field
        Runnable previewBatch = () -> {
            // Every run takes a new number, including the blank-category early return, so any
            // response still in flight from an earlier run is dropped. Example: request 1 goes
            // out, the user edits the expiry, and request 2 follows 400 ms later. When response 1
            // arrives, 1 differs from 2, so the field waits for response 2.
            final int request = ++batchRequest[0];
            if (tvCategory.getText().toString().trim().isEmpty()) {
                tvBatchNumber.setText("Pick a category first");
                return;
            }
            // The category and barcode are trimmed. The expiry goes through ExpiryDateField.parse,
            // which confirm shows can return null for text it cannot read.
            PantryGoApiClient.previewBatchNumber(
                    tvCategory.getText().toString().trim(),
                    etBarcode.getText().toString().trim(),
                    ExpiryDateField.parse(etExpiration.getText().toString()),
                    number -> {
                        // Drop stale responses: a newer request fired, or the dialog closed.
                        if (number != null && request == batchRequest[0] && dialog.isShowing()) {
                            tvBatchNumber.setText(number);
                        }
                    });
        };
        // This is a debounce. Each edit cancels the pending preview and schedules a new one 400 ms
        // out, so typing a whole date sends one request after the last keystroke.
        Runnable refreshBatch = () -> {
            batchHandler.removeCallbacks(previewBatch);
            batchHandler.postDelayed(previewBatch, 400);
        };
        android.text.TextWatcher batchWatcher = new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int i, int c, int a) {}
            public void onTextChanged(CharSequence s, int i, int b, int c) {}
            public void afterTextChanged(Editable s) { refreshBatch.run(); }
        };
        // Only expiry and barcode edits restart the preview here. Category changes call
        // refreshBatch directly, from the picker and from the catalog lookup.
        etExpiration.addTextChangedListener(batchWatcher);
        etBarcode.addTextChangedListener(batchWatcher);
        // A second barcode watcher switches the expiry label between required and optional as the
        // code is edited.
        etBarcode.addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int i, int c, int a) {}
            public void onTextChanged(CharSequence s, int i, int b, int c) {}
            public void afterTextChanged(Editable s) { updateExpiryLabel.run(); }
        });
        // Cancels a preview that was scheduled but has not yet run. Requests already sent are
        // filtered by the isShowing check in their callback.
        dialog.setOnDismissListener(d -> batchHandler.removeCallbacks(previewBatch));

        // The shared quantity cell is written only by the quantity watcher. The pack total, the
        // plus and minus buttons, and confirm all read it. The text is set here before that
        // watcher exists, so the cell is seeded directly.
        final int[] quantity = {product.quantity};
        etQuantity.setText(String.valueOf(quantity[0]));

        // --- Product Unit + Received As + Pack fields ---
        Spinner spinnerUnit = view.findViewById(R.id.spinnerUnit);
        Spinner spinnerReceivedAs = view.findViewById(R.id.spinnerReceivedAs);
        View rowPack = view.findViewById(R.id.rowPack);
        EditText etUnitsPerPack = view.findViewById(R.id.etUnitsPerPack);
        EditText etPackCost = view.findViewById(R.id.etPackCost);
        TextView tvPackSizeLabel = view.findViewById(R.id.tvPackSizeLabel);
        TextView tvPackCostLabel = view.findViewById(R.id.tvPackCostLabel);
        TextView tvLabelQuantity = view.findViewById(R.id.tvLabelQuantity);
        TextView tvPackTotal = view.findViewById(R.id.tvPackTotal);
        View rowPackBarcode = view.findViewById(R.id.rowPackBarcode);
        TextView tvPackBarcodeLabel = view.findViewById(R.id.tvPackBarcodeLabel);
        EditText etPackBarcode = view.findViewById(R.id.etPackBarcode);
        view.findViewById(R.id.ivScanPackBarcode).setOnClickListener(v -> {
            if (listener != null) listener.onScanPackBarcodeClicked();
        });

        // A growable ArrayList copy is used because ArrayAdapter.add fails on a fixed-size
        // array-backed list, and the catalog lookup may add a saved unit that is not in UNITS.
        ArrayAdapter<String> unitAdapter = new ArrayAdapter<>(context,
                android.R.layout.simple_spinner_dropdown_item, new ArrayList<>(Arrays.asList(UNITS)));
        spinnerUnit.setAdapter(unitAdapter);
        spinnerReceivedAs.setAdapter(new ArrayAdapter<>(context,
                android.R.layout.simple_spinner_dropdown_item, RECEIVED_AS));

        // Recomputes the pack rows and labels from the spinners, the per-pack field and the
        // quantity cell. Example: unit Piece, Received As Box, quantity 3 and 12 per pack give "3
        // Box × 12 = 36 Piece will be added." Without a valid per-pack count, the total line stays
        // hidden.
        Runnable updatePack = () -> {
            String pack = packOf(spinnerReceivedAs);
            String unit = String.valueOf(spinnerUnit.getSelectedItem());
            boolean inPacks = !pack.isEmpty();
            rowPack.setVisibility(inPacks ? View.VISIBLE : View.GONE);
            rowPackBarcode.setVisibility(inPacks ? View.VISIBLE : View.GONE);
            tvPackBarcodeLabel.setText(pack + " Barcode (optional)");
            tvPackSizeLabel.setText(unit + " in 1 " + pack);
            tvPackCostLabel.setText("Cost per " + pack);
            tvLabelQuantity.setText(inPacks
                    ? "Quantity to Add (" + pack + ")" : "Quantity to Add");
            int perPack = unitsPerPack(etUnitsPerPack);
            boolean showTotal = inPacks && perPack > 0;
            tvPackTotal.setVisibility(showTotal ? View.VISIBLE : View.GONE);
            if (showTotal) {
                tvPackTotal.setText(quantity[0] + " " + pack + " × " + perPack
                        + " = " + (quantity[0] * perPack) + " " + unit + " will be added. "
                        + "Prices are per " + unit + ".");
            }
        };
        // Derive the per-unit cost price from the pack cost.
        Runnable applyPackCost = () -> {
            // The cost price is overwritten only when a pack is selected, the per-pack count is
            // between 2 and 10,000, and the pack cost parses above zero. Example: a pack cost of
            // 120 for 12 pieces writes "10.00". Locale.US keeps the decimal point a dot whatever
            // the device language.
            int perPack = unitsPerPack(etUnitsPerPack);
            double packCost = parseAmount(etPackCost.getText().toString());
            if (!packOf(spinnerReceivedAs).isEmpty() && perPack > 0 && packCost > 0) {
                etCostPrice.setText(String.format(Locale.US, "%.2f", packCost / perPack));
                markupFields.reprice();
            }
        };
        spinnerUnit.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            public void onItemSelected(android.widget.AdapterView<?> p, View v, int pos, long id) {
                updatePack.run();
            }
            public void onNothingSelected(android.widget.AdapterView<?> p) {}
        });
        // Shared by the per-pack and pack-cost fields, because a change to either can alter both
        // the total line and the derived cost price.
        android.text.TextWatcher packWatcher = new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int i, int c, int a) {}
            public void onTextChanged(CharSequence s, int i, int b, int c) {}
            public void afterTextChanged(Editable s) {
                updatePack.run();
                applyPackCost.run();
            }
        };
        etUnitsPerPack.addTextChangedListener(packWatcher);
        etQuantity.addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int i, int c, int a) {}
            public void onTextChanged(CharSequence s, int i, int b, int c) {}
            public void afterTextChanged(Editable s) {
                // The count added is the quantity times the per-pack pieces.
                quantity[0] = (int) parseAmount(s.toString());
                updatePack.run();
            }
        });
        etPackCost.addTextChangedListener(packWatcher);
        // This first run makes the labels and row visibility match the default spinner selections
        // before any event fires.
        updatePack.run();

        // Previously saved pack for this barcode, if any.
        final String[] savedPack = {""};
        // Filled by the catalog lookup when the barcode has a saved pack. Until then they stay
        // empty and 0, so neither the auto-fill nor the hint happens.
        final int[] savedPerPack = {0};
        final String[] savedPackBarcode = {""};

        TextView tvPackHint = view.findViewById(R.id.tvPackHint);
        // The hint shows only while a saved pack exists and Received As is still "Same as unit",
        // so picking any pack hides it.
        Runnable showPackHint = () -> tvPackHint.setVisibility(
                savedPack[0].isEmpty() || !packOf(spinnerReceivedAs).isEmpty()
                        ? View.GONE : View.VISIBLE);
        spinnerReceivedAs.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            public void onItemSelected(android.widget.AdapterView<?> p, View v, int pos, long id) {
                String packNow = packOf(spinnerReceivedAs);
                // Picking the saved kind of pack fills in its per-pack count and pack barcode, but
                // only while the per-pack field is blank, so a value the user entered is kept.
                if (!packNow.isEmpty() && packNow.equals(savedPack[0])
                        && etUnitsPerPack.getText().toString().trim().isEmpty()) {
                    etUnitsPerPack.setText(String.valueOf(savedPerPack[0]));
                    etPackBarcode.setText(savedPackBarcode[0]);
                }
                updatePack.run();
                showPackHint.run();
            }
            public void onNothingSelected(android.widget.AdapterView<?> p) {}
        });

        // Exact-total products hide the pieces-and-packs inputs.
        if (product.exactTotal) view.findViewById(R.id.sectionUnits).setVisibility(View.GONE);

        // --- Catalog lookup for this barcode (size, name, category, prices, pack hint) ---
        if (product.barcode != null && !product.barcode.trim().isEmpty()) {
            String barcodeForLookup = product.barcode.trim();
            PantryGoApiClient.getPackaging(barcodeForLookup,
                    new PantryGoApiClient.JsonCallback() {
                        @Override public void onSuccess(JSONObject json) {
                            // The lookup is asynchronous. Once the dialog has closed, its views
                            // are left alone.
                            if (!dialog.isShowing()) return;
                            // Size is filled even for exact-total products.
                            JSONObject productJson = json.optJSONObject("product");
                            if (productJson != null) {
                                fillIfUnchanged(etSize, product.size, textOf(productJson, "size"));
                            }
                            // Exact-total products stop after the size and keep the name,
                            // category, prices, unit and pack they opened with.
                            if (product.exactTotal) return;
                            if (productJson != null) {
                                // Never write the barcode itself over an empty name.
                                if (etProductName.getText().toString().trim().isEmpty()) {
                                    // The catalog name is cleaned against the opening barcode. A
                                    // result with no letters leaves the field blank, and confirm
                                    // will flag it.
                                    etProductName.setText(cleanName(textOf(productJson, "name"),
                                            product.barcode));
                                }
                                // A catalog category only fills an empty category. It gets the
                                // provisional code at once, followed by a debounced server
                                // preview.
                                if (tvCategory.getText().toString().trim().isEmpty()
                                        && !textOf(productJson, "category").isEmpty()) {
                                    tvCategory.setText(textOf(productJson, "category"));
                                    tvBatchNumber.setText(generateBatchNumber(
                                            textOf(productJson, "category")));
                                    refreshBatch.run();
                                }
                                fillIfUnchanged(etCostPrice, product.costPrice,
                                        textOf(productJson, "costPrice"));
                                fillIfUnchanged(etSellingPrice, product.sellingPrice,
                                        textOf(productJson, "sellingPrice"));
                                // Re-synced because the catalog may have replaced either price.
                                markupFields.sync();
                            }
                            // Saved unit for this barcode.
                            String savedUnit = json.isNull("unit") ? "" : json.optString("unit");
                            // The isNull check above stops a JSON null from becoming the text
                            // "null". A unit the spinner lacks is appended first, so setSelection
                            // gets a valid position.
                            if (!savedUnit.isEmpty()) {
                                if (unitAdapter.getPosition(savedUnit) < 0) unitAdapter.add(savedUnit);
                                spinnerUnit.setSelection(unitAdapter.getPosition(savedUnit));
                            }

                            // indexOf gives -1 for an unknown pack name, and index 0 is "Same as
                            // unit", so only a known kind of pack (idx > 0) is remembered.
                            int idx = json.isNull("packUnit")
                                    ? -1 : Arrays.asList(RECEIVED_AS).indexOf(
                                    json.optString("packUnit"));
                            if (idx > 0) {
                                savedPack[0] = RECEIVED_AS[idx];
                                savedPerPack[0] = json.optInt("unitsPerPack");
                                savedPackBarcode[0] = textOf(json, "packBarcode");
                                // For a scanned box, the dialog switches straight to the saved
                                // pack and fills in its size and barcode, which fires the pack
                                // watchers and recomputes the total and cost. Otherwise it keeps
                                // counting pieces and shows a hint naming the saved pack.
                                if (product.scannedBox) {
                                    // it IS a box right now
                                    spinnerReceivedAs.setSelection(idx);
                                    etUnitsPerPack.setText(String.valueOf(savedPerPack[0]));
                                    etPackBarcode.setText(savedPackBarcode[0]);
                                } else {
                                    // Counting pieces: point out the saved pack.
                                    tvPackHint.setText("Counting pieces. If it came in a "
                                            + savedPack[0] + " of " + savedPerPack[0]
                                            + ", choose " + savedPack[0] + " under Received As.");
                                    showPackHint.run();
                                }
                            }
                        }
                        // A failed lookup leaves the dialog as it was filled, with no saved pack
                        // remembered.
                        @Override public void onFailure(String message) {}
                    });
        }

        // --- Close / quantity ---
        view.findViewById(R.id.btnClose).setOnClickListener(v -> dialog.dismiss());
        View btnQtyMinus = view.findViewById(R.id.btnQtyMinus);
        btnQtyMinus.setOnClickListener(v -> {
            // The buttons only write the text, and the quantity watcher updates the shared cell,
            // so typing and tapping stay in step. Minus stops at 0.
            if (quantity[0] > 0) etQuantity.setText(String.valueOf(quantity[0] - 1));
        });
        view.findViewById(R.id.btnQtyPlus).setOnClickListener(v ->
                etQuantity.setText(String.valueOf(quantity[0] + 1)));

        // --- Category picker: picking one assigns its batch prefix ---
        String[] storeCategories = StoreCustomization.categoryNames();
        View rowCategory = view.findViewById(R.id.rowCategory);
        // The category names are read once per dialog. Picking one clears the error and writes a
        // provisional code, such as "CANN-00001" for "Canned Goods". It then schedules the server
        // preview that replaces that code.
        rowCategory.setOnClickListener(v -> new AlertDialog.Builder(context)
                .setTitle("Select Category")
                .setItems(storeCategories, (d, which) -> {
                    String newCategory = storeCategories[which];
                    tvCategory.setText(newCategory);
                    tvCategory.setError(null);
                    tvBatchNumber.setText(generateBatchNumber(newCategory));
                    refreshBatch.run(); // swap the provisional code for the server's preview
                })
                .show());

        // --- Pickers ---
        ExpiryDateField.attachPicker(context, etExpiration,
                view.findViewById(R.id.ivPickExpiry));

        // --- Scanners push a date / name into the open dialog ---
        if (ivScanExpiry != null) {
            // The scan buttons only notify the listener. Their results come back through the
            // Handle returned at the end of show().
            ivScanExpiry.setOnClickListener(v -> {
                if (listener != null) listener.onScanExpiryClicked();
            });
        }
        if (ivScanName != null) {
            ivScanName.setOnClickListener(v -> {
                if (listener != null) listener.onScanNameClicked();
            });
        }

        // --- Wire the two confirm buttons ---
        final View boxBarcode = etBarcode;
        // The red highlight goes on the parent container for name and expiry, on the category row
        // for the category, and on the field itself for the rest.
        final View boxName = (View) etProductName.getParent();
        final View boxExpiry = (View) etExpiration.getParent();
        final View boxCategory = view.findViewById(R.id.rowCategory);
        final View boxCost = etCostPrice;
        final View boxSelling = etSellingPrice;

        // Editing a field clears its red mark.
        clearRedOnEdit(etBarcode, boxBarcode);
        // Any text change, typed or set by code, restores the normal background and clears the
        // error, so a catalog fill or a scan also removes a stale red mark.
        clearRedOnEdit(etProductName, boxName);
        clearRedOnEdit(etExpiration, boxExpiry);
        clearRedOnEdit(etCostPrice, boxCost);
        clearRedOnEdit(etSellingPrice, boxSelling);
        clearRedOnEdit(tvCategory, boxCategory);
        clearRedOnEdit(etUnitsPerPack, etUnitsPerPack);
        clearRedOnEdit(etPackBarcode, etPackBarcode);

        // Validation collects every problem before returning, so all bad fields turn red together
        // and the toast lists them all. Focus goes to the first flagged field that set firstError.
        View.OnClickListener confirmClick = v -> {
            List<String> missing = new ArrayList<>();
            View firstError = null;
            String barcode = etBarcode.getText().toString().trim();
            String nameText = etProductName.getText().toString().trim();
            String expiryText = etExpiration.getText().toString().trim();
            String categoryText = tvCategory.getText().toString().trim();
            if (barcode.isEmpty()) {
                markRed(boxBarcode, etBarcode, "Barcode is required");
                missing.add("Barcode");
                firstError = etBarcode;
            }
            // every product needs a real, barcode-free name
            if (nameText.isEmpty()) {
                markRed(boxName, etProductName, "Product name is required");
                missing.add("Product Name");
                if (firstError == null) firstError = etProductName;
            } else if (nameText.equals(barcode) || cleanName(nameText, barcode).isEmpty()) {
                markRed(boxName, etProductName,
                        "Enter the product's real name, not the barcode");
                missing.add("Product Name (not the barcode)");
                if (firstError == null) firstError = etProductName;
            }
            // No-expiry products may leave the date blank or as a dash.
            boolean exemptExpiry = ToInventoryDialog.isExpiryOptional(barcode)
                    && (expiryText.isEmpty() || expiryText.equals("—"));
            // The expiry is exempt only when the barcode is on the no-expiry list and the field is
            // blank or a single em dash. Any other text on those products must still parse as a
            // date.
            if (exemptExpiry) {
                etExpiration.setError(null);
                boxExpiry.setBackgroundResource(R.drawable.bg_input_field_bold);
            } else if (expiryText.isEmpty()) {
                markRed(boxExpiry, etExpiration, "Expiry date is required");
                missing.add("Expiration");
                if (firstError == null) firstError = etExpiration;
            } else if (ExpiryDateField.parse(expiryText) == null) {
                markRed(boxExpiry, etExpiration, "Not a valid date, e.g. 2026-12-31");
                missing.add("Expiration (not a valid date)");
                if (firstError == null) firstError = etExpiration;
            }
            // "Uncategorized" in any letter case counts as having no category.
            if (categoryText.isEmpty() || categoryText.equalsIgnoreCase("Uncategorized")) {
                markRed(boxCategory, tvCategory, "Pick a category");
                missing.add("Product Category");
            }
            // Both prices must be above zero.
            if (!isPositivePrice(etCostPrice)) {
                markRed(boxCost, etCostPrice, "Enter an amount above 0");
                missing.add("Cost Price");
                if (firstError == null) firstError = etCostPrice;
            }
            if (!isPositivePrice(etSellingPrice)) {
                markRed(boxSelling, etSellingPrice, "Enter an amount above 0");
                missing.add("Selling Price");
                if (firstError == null) firstError = etSellingPrice;
            }

            // A stray pack selection cannot multiply a total the box already gave.
            String pack = product.exactTotal ? "" : packOf(spinnerReceivedAs);
            // Per-pack is 1 when counting pieces, so the total equals the quantity. A selected
            // pack needs a count from 2 to 10,000, and the 0 from unitsPerPack marks anything else
            // as invalid.
            int perPack = pack.isEmpty() ? 1
                    : unitsPerPack(etUnitsPerPack);
            if (perPack == 0) {
                markRed(etUnitsPerPack, etUnitsPerPack,
                        "Enter 2 to " + MAX_UNITS_PER_PACK);
                missing.add("How many in 1 " + pack);
                if (firstError == null) firstError = etUnitsPerPack;
            }
            // The blank check reads the text, because the quantity cell turns blank into 0. The
            // product is computed in long: 10,000 per pack times 300,000 packs is 3,000,000,000,
            // which is above Integer.MAX_VALUE, so it is refused.
            if (etQuantity.getText().toString().trim().isEmpty()) {
                etQuantity.setError("Enter a quantity");
                missing.add("Quantity");
                if (firstError == null) firstError = etQuantity;
            } else if ((long) perPack * quantity[0] > Integer.MAX_VALUE) {
                etQuantity.setError("That quantity is too large");
                missing.add("Quantity");
                if (firstError == null) firstError = etQuantity;
            }
            // The pack barcode is ignored unless a pack is selected. When it is set, it may not
            // equal the piece barcode.
            String packBarcode = pack.isEmpty()
                    ? "" : etPackBarcode.getText().toString().trim();
            if (!packBarcode.isEmpty() && packBarcode.equals(barcode)) {
                markRed(etPackBarcode, etPackBarcode, "Must be different from the piece barcode");
                missing.add(pack + " Barcode");
                if (firstError == null) firstError = etPackBarcode;
            }
            if (!missing.isEmpty()) {
                if (firstError != null) firstError.requestFocus();
                Toast.makeText(context,
                        "Please fix the fields in red: " + TextUtils.join(", ", missing),
                        Toast.LENGTH_LONG).show();
                return;
            }
            // The dialog closes before the packaging save and the listener call, so both run after
            // it is gone.
            dialog.dismiss();

            // Save the pack setup when it differs from what was saved for this barcode.
            if (!product.exactTotal && !pack.isEmpty() && (!pack.equals(savedPack[0])
                    || perPack != savedPerPack[0]
                    || !packBarcode.equals(savedPackBarcode[0]))) {
                // A pack is sent only when it differs from the saved one in kind, size or barcode.
                // Success is silent, and a failure is shown only when a pack barcode was entered.
                PantryGoApiClient.savePackaging(barcode, pack, perPack, packBarcode,
                        new PantryGoApiClient.JsonCallback() {
                            @Override public void onSuccess(JSONObject json) { }
                            @Override public void onFailure(String message) {
                                if (!packBarcode.isEmpty())
                                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                            }
                        });
            }
            if (listener != null) {
                // One handler serves both buttons, and the id of the clicked view chooses the
                // location.
                String location = v.getId() == R.id.btnToStockroom ? "Stockroom" : "On Display";
                // Example: 3 boxes of 12 give 36. The long check above has already rejected any
                // product beyond the int range.
                int total = quantity[0] * perPack;
                listener.onConfirm(barcode, location, total, nameText, tvCategory.getText().toString(),
                        exemptExpiry ? "" : ExpiryDateField.parse(expiryText), etSellingPrice.getText().toString().trim(),
                        etCostPrice.getText().toString().trim(),
                        String.valueOf(spinnerUnit.getSelectedItem()),
                        etSize.getText().toString().trim());
            }
        };

        view.findViewById(R.id.btnToStockroom).setOnClickListener(confirmClick);
        view.findViewById(R.id.btnOnDisplay).setOnClickListener(confirmClick);

        // The first preview runs after show() and without the 400 ms delay. The batch field fills
        // as soon as the server answers, or shows the pick-a-category text.
        dialog.show();
        // Preview right away, category or not: shows its pending status instead of a dead field.
        previewBatch.run();
        // The Handle keeps references to these fields, so writes through it reach this dialog's
        // views and watchers.
        return new Handle(etExpiration, etProductName, etBarcode, etPackBarcode);
    }

    private static String textOf(JSONObject json, String key) {
        // JSONObject.isNull is true both for a missing key and for JSON null, so both become "" in
        // place of the text optString would give for a null.
        return json.isNull(key) ? "" : json.optString(key);
    }

    /** Fill a field with a lookup value only while it still holds what the dialog opened with. */
    private static void fillIfUnchanged(EditText field, String openedWith, String incoming) {
        // Example: a cost price that opened as "" and was left untouched takes a catalog "25.00",
        // but once the user types "30" the catalog value is dropped. An empty incoming value never
        // clears a field.
        String untouched = openedWith == null ? "" : openedWith;
        if (!incoming.isEmpty() && field.getText().toString().equals(untouched)) {
            field.setText(incoming);
        }
    }

    /** The selected pack unit, or "" when it is "Same as unit" (a piece count). */
    private static String packOf(Spinner receivedAs) {
        String picked = String.valueOf(receivedAs.getSelectedItem());
        // The comparison uses the displayed text, so it relies on SAME_AS_UNIT matching the first
        // RECEIVED_AS entry.
        return SAME_AS_UNIT.equals(picked) ? "" : picked;
    }

    /** Pieces per pack, or 0 when it is not a sane count (< 2 or > 10,000). */
    private static int unitsPerPack(EditText field) {
        try {
            // Examples: "12" gives 12; "1" and "10001" give 0; "abc" or blank gives 0 through the
            // caught exception. Callers treat 0 as no valid count.
            int n = Integer.parseInt(field.getText().toString().trim());
            return n >= 2 && n <= MAX_UNITS_PER_PACK ? n : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double parseAmount(String raw) {
        try {
            // Any text that is not a plain number reads as 0, including "" and amounts with a
            // currency sign or commas. Callers treat 0 as not set.
            return Double.parseDouble(raw.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void markRed(View box, TextView field, String reason) {
        // Box and field can be the same view, as for the pack fields, in which case the background
        // and the error land on one widget.
        box.setBackgroundResource(R.drawable.bg_input_field_error);
        field.setError(reason);
    }

    private static void clearRedOnEdit(TextView field, View box) {
        field.addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int i, int c, int a) {}
            public void onTextChanged(CharSequence s, int i, int b, int c) {}
            public void afterTextChanged(Editable s) {
                box.setBackgroundResource(R.drawable.bg_input_field_bold);
                field.setError(null);
            }
        });
    }

    /**
     * Shared by the asterisk span and the expiry label's required colour. As a static constant it
     * is set before any show() runs.
     */
    private static final int REQUIRED_RED = Color.parseColor("#DC2626");

    /** Appends a red asterisk to a field label so required fields read at a glance. */
    private static void markRequired(TextView label) {
        // A missing label is skipped. The span covers only the appended " *", so the rest of the
        // label keeps its own colour. A second call on the same text would add a second asterisk.
        if (label == null) return;
        android.text.SpannableStringBuilder text =
                new android.text.SpannableStringBuilder(label.getText());
        int start = text.length();
        text.append(" *");
        text.setSpan(new android.text.style.ForegroundColorSpan(REQUIRED_RED),
                start, text.length(), android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        label.setText(text);
    }

    private static boolean isPositivePrice(EditText field) {
        // Peso signs and commas are stripped before parsing, so "₱1,250.50" reads as 1250.5 and
        // passes. Blank text, "0", negatives and non-numbers fail.
        String raw = field.getText().toString().replace("₱", "").replace(",", "").trim();
        if (raw.isEmpty()) return false;
        try {
            return Double.parseDouble(raw) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** Generates a provisional batch number like "ELEC-00001" based on category. */
    public static String generateBatchNumber(String category) {
        // First 4 letters of category, uppercased, no spaces
        String prefix = category != null
                ? category.replaceAll("[^A-Za-z]", "").toUpperCase()
                : "GEN";
        // Examples: "Canned Goods" gives "CANNEDGOODS", then "CANN-00001". "Tea" gives
        // "TEA-00001". "123" keeps no letters and falls back to "GEN-00001", as null does.
        if (prefix.isEmpty()) {
            prefix = "GEN";
        } else {
            prefix = prefix.substring(0, Math.min(4, prefix.length()));
        }
        // Provisional only: the server preview replaces it.
        return prefix + "-00001";

    }
}
