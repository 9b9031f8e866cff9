/*
 * Builds a three-field form for a refill request on one barcode, shows it in an alert dialog, and
 * passes the quantity, aisle and shelf to PantryGoApiClient.requestRefill once the positive
 * button's check passes. The dialog stays open until the request succeeds. On failure the button
 * is enabled again so the user can retry.
 */
package com.example.pantrygo;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

/** Quantity + shelf-location dialog for requesting a refill. */
public final class RefillRequestDialog {

    private RefillRequestDialog() { }

    /** Shows the dialog and posts the request; toasts success/failure itself. */
    public static void show(Context context, String barcode, String productName) {
        EditText etQuantity = field(context, "How many to bring out?", InputType.TYPE_CLASS_NUMBER);
        EditText etAisle = field(context, "Aisle (optional)", InputType.TYPE_CLASS_TEXT);
        EditText etShelf = field(context, "Shelf (optional)", InputType.TYPE_CLASS_TEXT);

        LinearLayout form = new LinearLayout(context);
        form.setOrientation(LinearLayout.VERTICAL);
        // Converts 20 dp to pixels. For example, density 2.0 gives 40 px on the sides and 20 px on
        // top.
        int pad = Math.round(20 * context.getResources().getDisplayMetrics().density);
        form.setPadding(pad, pad / 2, pad, 0);
        form.addView(etQuantity);
        form.addView(etAisle);
        form.addView(etShelf);

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("Request Refill: " + productName)
                .setView(form)
                .setPositiveButton("Send Request", null)   // validated below, can't dismiss on error
                .setNegativeButton("Cancel", null)
                .create();
        // show() must run before getButton, which returns null until the dialog is shown. The
        // listener replaces the default dismiss-on-click, so a bad quantity keeps the dialog open.
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            int quantity = parseQuantity(etQuantity.getText().toString().trim());
            if (quantity <= 0) {
                etQuantity.setError("Enter a quantity above 0");
                return;
            }
            // Disabled while the request is in flight so repeated taps can't send it twice. Only
            // onFailure turns it back on.
            view.setEnabled(false);
            PantryGoApiClient.requestRefill(barcode, quantity,
                    etAisle.getText().toString().trim(),
                    etShelf.getText().toString().trim(),
                    new PantryGoApiClient.Callback() {
                        @Override public void onSuccess() {
                            dialog.dismiss();
                            Toast.makeText(context, "Refill request sent",
                                    Toast.LENGTH_SHORT).show();
                        }

                        @Override public void onFailure(String message) {
                            view.setEnabled(true);
                            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                        }
                    });
        });
    }

    private static EditText field(Context context, String hint, int inputType) {
        EditText field = new EditText(context);
        field.setHint(hint);
        field.setInputType(inputType);
        field.setSingleLine(true);
        return field;
    }

    private static int parseQuantity(String text) {
        // Empty or non-numeric text, or a number outside int range, becomes 0, which the click
        // handler rejects as not above 0.
        try { return Integer.parseInt(text); } catch (NumberFormatException e) { return 0; }
    }
}
