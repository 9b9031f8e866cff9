package com.example.pantrygo;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

/**
 * Read-only list of every batch of one product line - one per restock, each with its own expiry
 * date, batch number and quantity split between display and stockroom.
 */
public final class BatchListDialog {

    private BatchListDialog() { }

    /** Shows the dialog at once with a loading line; the batch rows replace it when they arrive. */
    public static void show(Context context, String productName, String barcode) {
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(context, 16);
        list.setPadding(pad, dp(context, 8), pad, dp(context, 8));

        TextView loading = new TextView(context);
        loading.setText("Loading batches…");
        list.addView(loading);

        ScrollView scroll = new ScrollView(context);
        scroll.addView(list);

        new AlertDialog.Builder(context)
                .setTitle(productName)
                .setView(scroll)
                .setPositiveButton("Close", null)
                .show();

        PantryGoApiClient.listBatches(barcode, new PantryGoApiClient.BatchListCallback() {
            @Override
            public void onSuccess(List<ProductEntity> batches) {
                list.removeAllViews();
                for (ProductEntity batch : batches) {
                    list.addView(batchRow(context, batch));
                }
                if (batches.isEmpty()) {
                    TextView none = new TextView(context);
                    none.setText("No batches on record for this product.");
                    list.addView(none);
                }
            }

            @Override
            public void onFailure(String message) {
                // The loading line is still the only child, so the message replaces its text.
                loading.setText(message);
            }
        });
    }

    private static LinearLayout batchRow(Context context, ProductEntity batch) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(context, 12);
        row.setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(context, 10));
        bg.setColor(Color.parseColor("#F1F3F2"));
        row.setBackground(bg);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rowParams.bottomMargin = dp(context, 8);
        row.setLayoutParams(rowParams);

        TextView expiry = new TextView(context);
        expiry.setText(batch.expiryDate != null && !batch.expiryDate.isEmpty()
                ? "Expires " + batch.expiryDate : "No expiry date");
        expiry.setTextColor(Color.BLACK);
        expiry.setTextSize(14);
        expiry.setTypeface(Typeface.DEFAULT_BOLD);
        row.addView(expiry);

        // Stockroom is whatever of the batch is not on display.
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

    private static int dp(Context ctx, int v) {
        return Math.round(v * ctx.getResources().getDisplayMetrics().density);
    }
}
