/*
 * A cash payment screen for the current cart. The total is read from Cart once. The amount paid
 * and the change update on every keystroke. Confirming checks that enough cash was entered,
 * disables the button and calls checkout. On success the cart is completed and ReceiptActivity
 * opens with the figures returned in SaleResult. On failure the button is re-enabled and the
 * message is shown.
 */
package com.example.pantrygo;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import java.util.Locale;

public class PaymentActivity extends AppCompatActivity {

    /**
     * Captured once in onCreate, so later cart changes are not reflected here.
     */
    private double total;
    private EditText etAmountReceived;
    private TextView tvAmountPaid;
    private TextView tvChange;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);

        total = Cart.getTotal();

        TextView tvTotalDue = findViewById(R.id.tvPaymentTotalDue);
        // Locale.US keeps a dot as the decimal separator whatever the device locale is.
        tvTotalDue.setText(String.format(Locale.US, "₱%.2f", total));

        etAmountReceived = findViewById(R.id.etAmountReceived);
        tvAmountPaid = findViewById(R.id.tvAmountPaid);
        tvChange = findViewById(R.id.tvChange);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        etAmountReceived.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // Recomputes on every text change, including deletions.
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                updatePaidAndChange();
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        findViewById(R.id.btnConfirmPayment).setOnClickListener(v -> confirmPayment((AppCompatButton) v));
    }

    private void updatePaidAndChange() {
        double amountReceived = parseAmountOrZero();
        tvAmountPaid.setText(String.format(Locale.US, "₱%.2f", amountReceived));
        double change = amountReceived - total;
        // Negative change shows as zero. With 80 received against a total of 100, change is −20
        // and ₱0.00 is displayed.
        tvChange.setText(String.format(Locale.US, "₱%.2f", Math.max(change, 0)));
    }

    /**
     * Blank or unparsable input counts as 0, so it fails the check in confirmPayment whenever the
     * total is above zero.
     */
    private double parseAmountOrZero() {
        String input = etAmountReceived.getText().toString().trim();
        if (input.isEmpty()) return 0;
        try {
            return Double.parseDouble(input);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void confirmPayment(AppCompatButton btn) {
        double amountReceived = parseAmountOrZero();

        // An exact amount passes: 100 received against 100 due proceeds, with change of 0.
        if (amountReceived < total) {
            Toast.makeText(this, "Amount received is less than the total due",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // Prevent double-submit while the request is in-flight.
        btn.setEnabled(false);

        // The payment method is always "Cash", and the items are read from Cart at confirm time.
        PantryGoApiClient.checkout(Cart.getItems(), "Cash", amountReceived,
                new PantryGoApiClient.CheckoutCallback() {
            @Override
            public void onSuccess(SaleResult sale) {
                Cart.completeSale();
                Intent intent = new Intent(PaymentActivity.this, ReceiptActivity.class);
                // The receipt shows the server's SaleResult values, not the local total.
                intent.putExtra("extra_receipt_number", sale.receiptNumber);
                intent.putExtra("extra_subtotal",        sale.subtotal);
                intent.putExtra("extra_discount",        sale.discount);
                intent.putExtra("extra_total",           sale.total);
                intent.putExtra("extra_payment_method",  sale.paymentMethod);
                intent.putExtra("extra_amount_received", sale.amountReceived);
                intent.putExtra("extra_change",          sale.change);
                startActivity(intent);
                // Finishing means the back action from the receipt does not return to this screen.
                finish();
            }

            @Override
            public void onFailure(String message) {
                // Re-enabling lets the user retry after the error toast.
                btn.setEnabled(true);
                Toast.makeText(PaymentActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
