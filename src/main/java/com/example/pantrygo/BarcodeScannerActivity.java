package com.example.pantrygo;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.ImageProxy;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.nio.ByteBuffer;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Shows the back camera and reads a barcode from the frames. It returns the code under
 * EXTRA_SCANNED_CODE with RESULT_OK, or EXTRA_MANUAL_ENTRY = true when the user chose to type the
 * details instead, or RESULT_CANCELED when closed. EXTRA_IGNORE_CODE names a code that is never
 * returned, so the item just scanned doesn't read again at once.
 */
public class BarcodeScannerActivity extends AppCompatActivity {

    public static final String EXTRA_SCANNED_CODE = "extra_scanned_code";
    public static final String EXTRA_MANUAL_ENTRY = "extra_manual_entry";
    public static final String EXTRA_IGNORE_CODE = "extra_ignore_code";

    private PreviewView previewView;
    private ExecutorService cameraExecutor;
    private String ignoreCode;

    /** Set by the first code returned, so later frames can't finish the activity twice. */
    private final AtomicBoolean delivered = new AtomicBoolean(false);

    /**
     * A field, because result launchers have to be registered before the activity is started.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                if (granted) {
                    startCamera();
                } else {
                    // Typing the code in still works without the camera, so the screen stays.
                    Toast.makeText(this, "Camera permission is required to scan barcodes", Toast.LENGTH_LONG).show();
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_scanner);

        previewView = findViewById(R.id.previewView);
        ignoreCode = getIntent().getStringExtra(EXTRA_IGNORE_CODE);
        cameraExecutor = Executors.newSingleThreadExecutor();

        findViewById(R.id.btnCloseScanner).setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });

        findViewById(R.id.btnEnterManually).setOnClickListener(v -> {
            if (!delivered.compareAndSet(false, true)) return;
            Intent result = new Intent();
            result.putExtra(EXTRA_MANUAL_ENTRY, true);
            setResult(RESULT_OK, result);
            finish();
        });

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            requestPermissionLauncher.launch(Manifest.permission.CAMERA);
        }
    }

    private void startCamera() {
        ProductNameScannerActivity.startCamera(this, previewView, cameraExecutor, imageProxy -> {
            try {
                if (!delivered.get()) {
                    String code = decodeFrame(imageProxy);
                    if (code != null) onCodeFound(code);
                }
            } finally {
                // No further frame arrives until this one is closed.
                imageProxy.close();
            }
        }, this::onNoCamera);
    }

    /** Leaves the screen open, because the manual-entry button is still a way forward. */
    private void onNoCamera() {
        Toast.makeText(this, "Unable to start camera - enter the barcode manually", Toast.LENGTH_LONG).show();
    }

    /** Reads the Y (luminance) plane of a YUV_420_888 frame and decodes it. */
    private static String decodeFrame(ImageProxy imageProxy) {
        ImageProxy.PlaneProxy yPlane = imageProxy.getPlanes()[0];
        ByteBuffer buffer = yPlane.getBuffer();
        buffer.rewind();
        byte[] y = new byte[buffer.remaining()];
        buffer.get(y);
        return decodeLuminance(y, imageProxy.getWidth(), imageProxy.getHeight(), yPlane.getRowStride());
    }

    private void onCodeFound(String code) {
        // The ignored code keeps the scanner running until another code shows up.
        if (code.equals(ignoreCode)) return;
        if (!delivered.compareAndSet(false, true)) return;
        runOnUiThread(() -> {
            Intent result = new Intent();
            result.putExtra(EXTRA_SCANNED_CODE, code);
            setResult(RESULT_OK, result);
            finish();
        });
    }

    /**
     * Decodes a barcode from an 8-bit luminance frame, or returns null when none is found. Rows
     * are rowStride bytes apart, of which the first width are pixels. The frame is tried as it is
     * and then turned a quarter, because the camera's frames lie sideways to a phone held upright
     * and a line barcode is only read along its bars.
     */
    static String decodeLuminance(byte[] y, int width, int height, int rowStride) {
        // The last row may stop at its last pixel, so the buffer is padded to whole rows.
        if (y.length < rowStride * height) {
            byte[] padded = new byte[rowStride * height];
            System.arraycopy(y, 0, padded, 0, y.length);
            y = padded;
        }
        String code = decode(new PlanarYUVLuminanceSource(
                y, rowStride, height, 0, 0, width, height, false));
        if (code != null) {
            return code;
        }
        byte[] turned = new byte[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                // Clockwise: pixel (col,row) moves to column height-1-row of row col.
                turned[col * height + (height - 1 - row)] = y[row * rowStride + col];
            }
        }
        return decode(new PlanarYUVLuminanceSource(
                turned, height, width, 0, 0, height, width, false));
    }

    private static String decode(PlanarYUVLuminanceSource source) {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            Result result = new MultiFormatReader().decode(
                    new BinaryBitmap(new HybridBinarizer(source)), hints);
            String text = result.getText();
            return text == null || text.trim().isEmpty() ? null : text.trim();
        } catch (ReaderException e) {
            return null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cameraExecutor.shutdown();
    }
}
