package com.example.pantrygo;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows the back camera, reads the text in each frame and offers the expiry date found in it. A
 * date on a labeled line ("EXP 06 JAN 2028") is preferred; otherwise the latest date anywhere in
 * the frame is offered. It returns the date text under EXTRA_EXPIRY_TEXT with RESULT_OK, or
 * RESULT_CANCELED when closed or refused the camera.
 */
public class ExpiryScannerActivity extends AppCompatActivity {

    public static final String EXTRA_EXPIRY_TEXT = "extra_expiry_text";

    private PreviewView previewView;
    private TextView tvRawOcrText;
    private Button btnUseThisDate;

    private ExecutorService cameraExecutor;
    private TextRecognizer textRecognizer;

    /** The date offered by the button; null until one has been read. */
    private volatile String latestDate;

    /**
     * A field, because result launchers have to be registered before the activity is started.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                if (granted) {
                    startCamera();
                } else {
                    Toast.makeText(this, "Camera permission is required to scan the expiry date", Toast.LENGTH_LONG).show();
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expiry_scanner);

        previewView = findViewById(R.id.previewView);
        tvRawOcrText = findViewById(R.id.tvRawOcrText);
        btnUseThisDate = findViewById(R.id.btnAccept);

        cameraExecutor = Executors.newSingleThreadExecutor();

        findViewById(R.id.btnCloseScanner).setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });

        btnUseThisDate.setEnabled(false);
        btnUseThisDate.setOnClickListener(v -> {
            String date = latestDate;
            if (date != null) {
                Intent result = new Intent();
                result.putExtra(EXTRA_EXPIRY_TEXT, date);
                setResult(RESULT_OK, result);
                finish();
            }
        });

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            requestPermissionLauncher.launch(Manifest.permission.CAMERA);
        }
    }

    private void startCamera() {
        try {
            // Made here rather than in onCreate, so a device without text recognition only loses
            // the camera, not the screen.
            if (textRecognizer == null) {
                textRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
            }
        } catch (IllegalStateException e) {
            // No text recognizer is set up on this device.
            ProductNameScannerActivity.cancelWithoutCamera(this);
            return;
        }
        ProductNameScannerActivity.startCamera(this, previewView, cameraExecutor, textRecognizer,
                this::onTextRecognized);
    }

    private void onTextRecognized(Text result) {
        String found = findExpiryDate(result);
        // A frame with no date keeps the last one offered, so the button doesn't flicker.
        if (found != null) latestDate = found;
        String date = latestDate;
        String raw = result.getText().replace("\n", " ").trim();
        runOnUiThread(() -> {
            if (date != null) {
                tvRawOcrText.setText("Expiry: " + date);
            } else {
                tvRawOcrText.setText(raw.isEmpty() ? "Reading..." : "Reading: " + raw);
            }
            btnUseThisDate.setEnabled(date != null);
        });
    }

    /**
     * The expiry date in recognized text: a date on a labeled line if any, else the latest date
     * anywhere in it, else null.
     */
    static String findExpiryDate(Text result) {
        String labeled = findLabeledDate(result);
        return labeled != null ? labeled : ExpiryDateParser.findAnyDate(result.getText());
    }

    /**
     * The first date that follows an expiry label. Each line is tried on its own, then each block
     * with its lines joined, so a label printed on the line above its date still counts.
     */
    private static String findLabeledDate(Text result) {
        for (Text.TextBlock block : result.getTextBlocks()) {
            for (Text.Line line : block.getLines()) {
                String date = ExpiryDateParser.findInLine(line.getText());
                if (date != null) return date;
            }
        }
        for (Text.TextBlock block : result.getTextBlocks()) {
            String date = ExpiryDateParser.findInLine(block.getText().replace("\n", " "));
            if (date != null) return date;
        }
        return null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cameraExecutor.shutdown();
        if (textRecognizer != null) textRecognizer.close();
    }
}
