/*
 * Shows the back camera, reads text from its frames with on-device text recognition, and offers
 * the block with the tallest lettering as a product name, handing it back to the caller under
 * EXTRA_NAME_TEXT. onCreate wires the buttons, then either starts the camera or asks for camera
 * permission first. The static startCamera overloads bind a preview and a frame-analysis stream to
 * the owner's lifecycle, and other scanners reuse them. Each recognition result passes through
 * onTextRecognized, which stores latestGuess and refreshes the guess text and button on the UI
 * thread. onDestroy releases the executor and recognizer.
 */
package com.example.pantrygo;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.media.Image;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ProductNameScannerActivity extends AppCompatActivity {

    public static final String EXTRA_NAME_TEXT = "extra_name_text";

    private PreviewView previewView;
    private TextView tvNameGuess;
    private Button btnUseThisName;

    private ExecutorService cameraExecutor;
    private TextRecognizer textRecognizer;

    /**
     * Written by each recognition result and read by the "use this name" click handler; volatile
     * so that read sees the newest guess whichever thread wrote it.
     */
    private volatile String latestGuess;

    /**
     * Registered as a field initializer because registerForActivityResult has to be called before
     * the activity is started. A refusal ends the screen with RESULT_CANCELED rather than leaving
     * a dead preview.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                if (granted) {
                    startCamera();
                } else {
                    Toast.makeText(this, "Camera permission is required to scan the product name", Toast.LENGTH_LONG).show();
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_name_scanner);

        previewView = findViewById(R.id.previewView);
        tvNameGuess = findViewById(R.id.tvNameGuess);
        btnUseThisName = findViewById(R.id.btnUseThisName);

        cameraExecutor = Executors.newSingleThreadExecutor();
        textRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);

        findViewById(R.id.btnCloseScanner).setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });

        // Clicks before any text has been read do nothing, so the caller never gets an empty or
        // missing name with RESULT_OK.
        btnUseThisName.setOnClickListener(v -> {
            String guess = latestGuess;
            if (guess != null && !guess.isEmpty()) {
                Intent result = new Intent();
                result.putExtra(EXTRA_NAME_TEXT, guess);
                setResult(RESULT_OK, result);
                finish();
            }
        });

        // With permission already held the camera starts at once; otherwise startCamera runs only
        // from the launcher callback once access is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            requestPermissionLauncher.launch(Manifest.permission.CAMERA);
        }
    }

    private void startCamera() {
        startCamera(this, previewView, cameraExecutor, textRecognizer, this::onTextRecognized);
    }

    /**
     * Shows the back camera in previewView and hands each frame's recognized text to onText; the
     * expiry scanner shares it. Where no camera is found the owner closes with RESULT_CANCELED.
     */
    static void startCamera(AppCompatActivity owner, PreviewView previewView,
                            ExecutorService cameraExecutor, TextRecognizer textRecognizer,
                            OnSuccessListener<Text> onText) {
        // A frame with no image is closed straight away. Otherwise the proxy stays open until
        // recognition completes, whether it succeeds or fails, and only then is it closed so the
        // next frame can arrive.
        startCamera(owner, previewView, cameraExecutor, imageProxy -> {
            Image mediaImage = imageProxy.getImage();
            if (mediaImage == null) {
                imageProxy.close();
                return;
            }

            InputImage inputImage = InputImage.fromMediaImage(
                    mediaImage, imageProxy.getImageInfo().getRotationDegrees());

            textRecognizer.process(inputImage)
                    .addOnSuccessListener(onText)
                    .addOnCompleteListener(task -> imageProxy.close());
        }, () -> cancelWithoutCamera(owner));
    }

    /**
     * Shows the back camera in previewView and hands each frame to analyzer, which closes it; the
     * barcode scanner shares it. Where no camera is found onNoCamera runs.
     */
    static void startCamera(AppCompatActivity owner, PreviewView previewView,
                            ExecutorService cameraExecutor, ImageAnalysis.Analyzer analyzer,
                            Runnable onNoCamera) {
        try {
            ListenableFuture<ProcessCameraProvider> cameraProviderFuture =
                    ProcessCameraProvider.getInstance(owner);

            // The listener runs on the main executor because CameraX binds use cases to a
            // lifecycle on the main thread.
            cameraProviderFuture.addListener(() -> {
                try {
                    ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                    bindPreviewAndAnalysis(owner, cameraProvider, previewView, cameraExecutor,
                            analyzer);
                } catch (ExecutionException | InterruptedException | IllegalArgumentException
                         | IllegalStateException e) {
                    // bindToLifecycle throws IllegalArgumentException when no back camera exists.
                    onNoCamera.run();
                }
            }, ContextCompat.getMainExecutor(owner));
        } catch (IllegalStateException e) {
            // No camera implementation is configured on this device.
            onNoCamera.run();
        }
    }

    /** Tells the user and closes the owner with RESULT_CANCELED. */
    static void cancelWithoutCamera(AppCompatActivity owner) {
        Toast.makeText(owner, "Unable to start camera", Toast.LENGTH_SHORT).show();
        owner.setResult(RESULT_CANCELED);
        owner.finish();
    }

    private static void bindPreviewAndAnalysis(AppCompatActivity owner,
            ProcessCameraProvider cameraProvider, PreviewView previewView,
            ExecutorService cameraExecutor, ImageAnalysis.Analyzer analyzer) {
        Preview preview = new Preview.Builder().build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        // KEEP_ONLY_LATEST drops frames that arrive while one is still being recognized, so slow
        // recognition never builds up a backlog of stale frames.
        ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build();

        imageAnalysis.setAnalyzer(cameraExecutor, analyzer);

        // Clearing earlier bindings first lets this run again for the same owner without binding
        // the same kind of use case twice.
        cameraProvider.unbindAll();
        cameraProvider.bindToLifecycle(
                owner, CameraSelector.DEFAULT_BACK_CAMERA, preview, imageAnalysis);
    }

    private void onTextRecognized(Text result) {
        String guess = pickBiggestTextBlock(result);
        latestGuess = guess;
        runOnUiThread(() -> {
            tvNameGuess.setText(guess != null && !guess.isEmpty() ? guess : "Reading...");
            btnUseThisName.setEnabled(guess != null && !guess.isEmpty());
        });
    }

    private String pickBiggestTextBlock(Text result) {
        Text.TextBlock best = null;
        float bestLineHeight = 0f;

        for (Text.TextBlock block : result.getTextBlocks()) {
            Rect box = block.getBoundingBox();
            if (box == null) continue;
            // Blocks with no letter at all, such as a row of digits, are never offered as a name.
            if (!block.getText().matches("(?s).*\\p{L}.*")) continue;
            int lineCount = Math.max(1, block.getLines().size());
            // Height per line rather than box size picks the largest lettering. For example, a
            // 3-line block 90 px tall scores 30 and beats a 1-line block 25 px tall. On a tie the
            // earlier block is kept, since only a strictly greater height replaces it.
            float lineHeight = (float) box.height() / lineCount;

            if (lineHeight > bestLineHeight) {
                bestLineHeight = lineHeight;
                best = block;
            }
        }
        // Line breaks inside the block become spaces. Null, when no block qualifies, shows
        // "Reading..." and disables the button.
        return best != null ? best.getText().replace("\n", " ").trim() : null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Shutting the executor stops further analysis work from being queued, and closing the
        // recognizer frees its resources once the screen is gone.
        cameraExecutor.shutdown();
        textRecognizer.close();
    }
}
