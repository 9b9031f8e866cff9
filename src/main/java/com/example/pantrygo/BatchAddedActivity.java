package com.example.pantrygo;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Confirms that a stock-in was saved and shows its batch number (EXTRA_BATCH_NUMBER, may be
 * absent). "Scan another" finishes with RESULT_FIRST_USER so the caller reopens the scanner;
 * "Done" finishes with RESULT_OK.
 */
public class BatchAddedActivity extends AppCompatActivity {

    public static final String EXTRA_BATCH_NUMBER = "extra_batch_number";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_batch_added);

        String batchNumber = getIntent().getStringExtra(EXTRA_BATCH_NUMBER);
        TextView tvBatchNumber = findViewById(R.id.tvBatchNumber);
        // The server may not send a number back; the stock is saved either way.
        tvBatchNumber.setText(batchNumber != null && !batchNumber.trim().isEmpty()
                ? "Added to inventory as batch " + batchNumber.trim()
                : "Added to inventory");

        findViewById(R.id.btnScanToAddMore).setOnClickListener(v -> {
            setResult(RESULT_FIRST_USER);
            finish();
        });

        findViewById(R.id.tvBackHome).setOnClickListener(v -> {
            setResult(RESULT_OK);
            finish();
        });
    }
}
