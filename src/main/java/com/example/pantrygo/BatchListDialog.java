package com.example.pantrygo;

import android.app.AlertDialog;
import android.content.Context;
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
        int pad = ExpiredBatchDialog.dp(context, 16);
        list.setPadding(pad, ExpiredBatchDialog.dp(context, 8), pad, ExpiredBatchDialog.dp(context, 8));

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
                    list.addView(ExpiredBatchDialog.batchRow(context, batch,
                            batch.expiryDate != null && !batch.expiryDate.isEmpty()
                                    ? "Expires " + batch.expiryDate : "No expiry date", "#F1F3F2"));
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
}
