/*
 * Shows a product's expired batches in an AlertDialog and lets the user dispose of or remove each
 * one. The dialog opens with a loading line; the batch list is then fetched and, in its callback,
 * each batch that has stock and an expiry date before todayIso gets a row. A row's Dispose or
 * Remove button opens a confirmation dialog, which calls the matching PantryGoApiClient method. On
 * success that closes the list dialog and runs onChanged so the caller can reload. The
 * package-visible card builder and dp are shared helpers.
 */
package com.example.pantrygo;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/**
 * Manage an expired product's batches - one per restock, each with its own expiry date.
 *
 * <p>Two ways to get rid of an expired batch:</p>
 * <ul>
 *   <li><b>Dispose</b> - its stock is set to 0 and the batch is kept on record.</li>
 *   <li><b>Remove</b> - the batch is deleted.</li>
 * </ul>
 * Either way the loss is recorded in Sales Loss.
 */
public final class ExpiredBatchDialog {

    private ExpiredBatchDialog() {}

    /**
     * Lists every expired batch of {@code barcode} (sold-out ones don't appear) with
     * per-batch quantity, batch number, expiry date and Dispose / Remove actions.
     *
     * @param onChanged fired after any dispose/remove so the calling screen can reload
     * @param onEditProduct fired when the owner taps "Edit Product" for the general editor
     */
    public static void show(Context context, String barcode, String productName,
                            String todayIso, Runnable onChanged, Runnable onEditProduct) {
        // The list layout is created before the dialog so the asynchronous callback can repopulate
        // it while the dialog is already showing.
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(context, 16);
        list.setPadding(pad, dp(context, 8), pad, dp(context, 8));

        TextView loading = new TextView(context);
        loading.setText("Loading batches…");
        list.addView(loading);

        ScrollView scroll = new ScrollView(context);
        scroll.addView(list);

        // A null listener on Close still closes the dialog. Edit Product runs onEditProduct, which
        // has to be non-null.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(productName)
                .setView(scroll)
                .setPositiveButton("Close", null)
                .setNeutralButton("Edit Product", (d, w) -> onEditProduct.run())
                .create();
        // The dialog is shown before the fetch starts, so the loading text is visible until the
        // callback replaces it.
        dialog.show();

        PantryGoApiClient.listBatches(barcode, new PantryGoApiClient.BatchListCallback() {
            @Override
            public void onSuccess(List<ProductEntity> batches) {
                // Clears the loading line before rows are added.
                list.removeAllViews();
                for (ProductEntity batch : batches) {
                    // Only batches with stock left can be disposed or removed.
                    if (batch.quantity <= 0) {
                        continue;
                    }
                    // Compares the dates as strings, which matches date order for ISO dates such
                    // as yyyy-MM-dd. A batch expiring on todayIso itself counts as not expired,
                    // and a batch with no expiry date is skipped.
                    if (batch.expiryDate == null
                            || batch.expiryDate.compareTo(todayIso) >= 0) {
                    continue;   // not expired
                }
                    list.addView(batchRow(context, batch, productName, dialog, onChanged));
            }
            // Zero children here means every batch was filtered out, or the list was empty.
            if (list.getChildCount() == 0) {
                // No expired batch with stock left
                TextView none = new TextView(context);
                none.setText("No expired stock left for this product.");
                list.addView(none);
            }
        }

            @Override
            public void onFailure(String message) {
                // On failure, the loading line is replaced by the error message and no rows are
                // built.
                loading.setText(message);
            }
        });
    }

    private static LinearLayout batchRow(Context context, ProductEntity batch,
                                         String productName, AlertDialog parent,
                                         Runnable onChanged) {
        // Builds the shared card with an "Expired <date>" heading on a red tint, then adds the two
        // action buttons below it.
        LinearLayout row = batchRow(context, batch, "Expired " + batch.expiryDate, "#FDECEB");

        LinearLayout actions = new LinearLayout(context);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        Button dispose = new Button(context);
        dispose.setText("Dispose");
        dispose.setOnClickListener(v -> confirm(context, batch, productName, true, parent, onChanged));
        Button remove = new Button(context);
        remove.setText("Remove");
        remove.setOnClickListener(v -> confirm(context, batch, productName, false, parent, onChanged));
        // Width 0 with weight 1 on each button splits the row into two equal halves; both buttons
        // share the same params object.
        LinearLayout.LayoutParams half = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        actions.addView(dispose, half);
        actions.addView(remove, half);
        row.addView(actions);

        return row;
    }

    /** A batch's card: the heading, its number and the display / stockroom split (BatchListDialog too). */
    static LinearLayout batchRow(Context context, ProductEntity batch, String heading, String color) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(context, 12);
        row.setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(context, 10));
        // Color.parseColor requires a valid color string such as "#FDECEB" and throws
        // IllegalArgumentException for one it cannot parse.
        bg.setColor(Color.parseColor(color));
        row.setBackground(bg);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rowParams.bottomMargin = dp(context, 8);
        row.setLayoutParams(rowParams);

        TextView expiry = new TextView(context);
        expiry.setText(heading);
        expiry.setTextColor(Color.BLACK);
        expiry.setTextSize(14);
        expiry.setTypeface(Typeface.DEFAULT_BOLD);
        row.addView(expiry);

        // Where the goods sit: on display vs the stock room.
        int stockRoom = Math.max(0, batch.quantity - batch.displayQuantity);
        TextView details = new TextView(context);
        details.setText("Batch #: " + (batch.batchNumber != null ? batch.batchNumber : "—")
                + "\nQty: " + batch.quantity
                + "  (On display " + batch.displayQuantity + " · Stockroom " + stockRoom + ")");
        details.setTextColor(Color.parseColor("#555555"));
        details.setTextSize(12);
        row.addView(details);
        return row;
    }

    private static void confirm(Context context, ProductEntity batch, String productName,
                                boolean dispose, AlertDialog parent, Runnable onChanged) {
        // The title shows the batch's whole quantity, because the loss covers everything left in
        // the batch.
        String effect = dispose
                ? "Its stock will be set to 0 and the batch kept on record."
                : "The batch will be deleted.";
        new AlertDialog.Builder(context)
                .setTitle((dispose ? "Dispose " : "Remove ") + batch.quantity + " of " + productName + "?")
                .setMessage(effect + " Either way, the loss is recorded in Sales Loss. This can't be undone.")
                .setPositiveButton(dispose ? "Dispose" : "Remove", (d, w) -> {
                    PantryGoApiClient.Callback done = new PantryGoApiClient.Callback() {
                        @Override
                        public void onSuccess() {
                            // The list dialog is closed rather than refreshed, so its rows never
                            // show stale stock; onChanged is left to reload the calling screen.
                            parent.dismiss();
                            Toast.makeText(context, dispose ? "Batch disposed" : "Batch removed",
                                    Toast.LENGTH_SHORT).show();
                            onChanged.run();
                        }

                        @Override
                        public void onFailure(String message) {
                            // On failure, only the confirmation dialog has closed (through the
                            // button click), so the batch list stays open and the user can try
                            // again.
                            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                        }
                    };
                    // Dispose and Remove both work on the batch's id, and both report back through
                    // the same callback.
                    if (dispose) {
                        PantryGoApiClient.disposeExpiredBatch(batch.id, done);
                    } else {
                        PantryGoApiClient.removeExpiredBatch(batch.id, done);
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    static int dp(Context ctx, int v) {
        // Converts dp to whole pixels using the screen density: at density 2.0, 16 dp becomes 32
        // px, and at 1.5, 8 dp becomes 12 px.
        return Math.round(v * ctx.getResources().getDisplayMetrics().density);
    }
}
