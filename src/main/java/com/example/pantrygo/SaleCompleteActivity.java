package com.example.pantrygo;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

/**
 * The last step of a sale, reached from the receipt however printing went. Shows the total and
 * offers a new transaction (the cart, empty since checkout) or the dashboard.
 */
public class SaleCompleteActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sale_complete);

        double total = getIntent().getDoubleExtra(ReceiptActivity.EXTRA_TOTAL, 0);
        // Same "₱37.50" form as the payment and receipt screens, whatever the device locale.
        ((TextView) findViewById(R.id.tvSaleCompleteTotal))
                .setText(String.format(Locale.US, "₱%.2f", total));

        // CLEAR_TOP|SINGLE_TOP reuse a cart or dashboard already in the back stack instead of
        // stacking another copy; finish() keeps Back from returning here.
        findViewById(R.id.btnNewTransaction).setOnClickListener(v -> {
            Intent intent = new Intent(this, CartActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        });
        findViewById(R.id.tvBackHome).setOnClickListener(v -> {
            Intent intent = new Intent(this, DashboardActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        });
    }
}
