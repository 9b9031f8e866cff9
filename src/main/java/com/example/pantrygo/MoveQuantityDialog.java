package com.example.pantrygo;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/** Asks how many units of a Stockroom product to move to the display, with a -/+ stepper. */
public final class MoveQuantityDialog {

    public interface Callback {
        void onQuantityChosen(int quantity);
    }

    private MoveQuantityDialog() { }

    /**
     * Shows the stepper, starting at {@code maxQuantity} (move everything) and bounded to
     * 1..maxQuantity. {@code callback} runs only on "Move", with the chosen count. With nothing
     * in stock the dialog is not shown and a toast says why.
     */
    public static void show(Context context, String productName, int maxQuantity, Callback callback) {
        if (maxQuantity <= 0) {
            Toast.makeText(context, "There is no " + productName + " in the Stockroom to move",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_move_quantity, null);
        TextView tvTitle = view.findViewById(R.id.tvDialogTitle);
        TextView tvSubtitle = view.findViewById(R.id.tvDialogSubtitle);
        TextView tvName = view.findViewById(R.id.tvMoveProductName);
        TextView tvQty = view.findViewById(R.id.tvMoveQty);
        View btnMinus = view.findViewById(R.id.btnMoveQtyMinus);
        View btnPlus = view.findViewById(R.id.btnMoveQtyPlus);

        tvTitle.setText("Move to Display");
        tvSubtitle.setText(maxQuantity + " in the Stockroom");
        tvName.setText(productName);

        // One-element array so the click lambdas can change it.
        final int[] quantity = {maxQuantity};
        Runnable render = () -> {
            tvQty.setText(String.valueOf(quantity[0]));
            btnMinus.setEnabled(quantity[0] > 1);
            btnMinus.setAlpha(quantity[0] > 1 ? 1f : 0.4f);
            btnPlus.setEnabled(quantity[0] < maxQuantity);
            btnPlus.setAlpha(quantity[0] < maxQuantity ? 1f : 0.4f);
        };
        render.run();
        btnMinus.setOnClickListener(v -> {
            if (quantity[0] > 1) quantity[0]--;
            render.run();
        });
        btnPlus.setOnClickListener(v -> {
            if (quantity[0] < maxQuantity) quantity[0]++;
            render.run();
        });

        AlertDialog dialog = new AlertDialog.Builder(context).setView(view).create();
        if (dialog.getWindow() != null) {
            // Only the layout's own rounded card shows.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        view.findViewById(R.id.btnMoveCancel).setOnClickListener(v -> dialog.dismiss());
        view.findViewById(R.id.btnMoveConfirm).setOnClickListener(v -> {
            dialog.dismiss();
            callback.onQuantityChosen(quantity[0]);
        });
        dialog.show();
    }
}
