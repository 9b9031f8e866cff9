/*
 * Gates a store account behind document verification, and routes the user onward once the store is
 * approved. Static helpers ask the server for the verification status and send the user to this
 * screen, a first-run customization screen or the dashboard. The activity loads that status,
 * redraws its cards from it, and reloads on resume or on a realtime change unless a request is
 * already running. For each of three document slots, the owner photographs or picks a file. It is
 * read or shrunk to JPEG on one background thread, Base64-encoded, uploaded from the UI thread,
 * and the server's reply redraws the screen. A busy flag, set around each load, upload and
 * submission, blocks reloads, new uploads and submission, while pendingDocType and pendingPhotoUri
 * carry the chosen slot through the camera or picker round trip and across recreation.
 */
package com.example.pantrygo;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shown for store accounts that haven't finished store verification yet.
 *
 * The store owner uploads three documents (DTI certificate, BIR Form 2303 and the
 * Business Permit), enters the business name and TIN, and submits them for review by
 * the PantryGo administrator. Other members of the store only see the current status.
 */
public class StoreVerificationActivity extends AppCompatActivity implements RealtimeClient.Listener {

    /** Number of live instances of this screen. */
    private static int openCount;

    /**
     * True while at least one instance sits between onCreate, which increments the counter, and
     * onDestroy, which decrements it.
     */
    public static boolean isOpen() {
        return openCount > 0;
    }

    /**
     * These three arrays are parallel. The type at index i is the key sent to the server and
     * looked up in status.documents, and its display name and description sit at the same index.
     * indexOf maps a type back to that index.
     */
    private static final String[] DOC_TYPES = {"DTI", "BIR", "BP"};
    private static final String[] DOC_NAMES = {"DTI Certificate", "BIR Form 2303", "Business Permit"};
    private static final String[] DOC_DESCRIPTIONS = {
            "Certificate of Business Name Registration",
            "Certificate of Registration",
            "Mayor's / Business Permit for this year"
    };

    /**
     * Bundle keys for the pending slot and the camera output uri, so a result that lands after the
     * activity was recreated still goes to the right slot.
     */
    private static final String STATE_DOC_TYPE = "docType";
    private static final String STATE_PHOTO_URI = "photoUri";

    /** Longest photo edge, and the largest file that gets uploaded (3.5 MB). */
    private static final int MAX_PHOTO_DIMENSION_PX = 2000;
    /**
     * 3 * 1048576 + 512 * 1024 = 3670016 bytes. Both the PDF size check and the JPEG quality loop
     * compare against this value.
     */
    private static final int MAX_FILE_BYTES = 3 * 1024 * 1024 + 512 * 1024;

    private TextView tvStatusTitle;
    private TextView tvStatusBody;
    private View documentsCard;
    private View detailsCard;
    private LinearLayout documentsContainer;
    private EditText etBusinessName;
    private EditText etTin;
    private Button btnSubmit;
    private Button btnRefresh;

    /**
     * A single thread, so file-preparation jobs run one at a time in the order they were queued.
     * It is shut down in onDestroy.
     */
    private final ExecutorService fileExecutor = Executors.newSingleThreadExecutor();

    /**
     * The last status passed to show. submit refuses to run while this is null, i.e. before the
     * first successful load, and checks its documents map for the three types.
     */
    private PantryGoApiClient.VerificationStatus current;
    /**
     * True from setBusy(true) until a request's success or failure handler calls setBusy(false).
     * onResume, onRealtimeChange, chooseSource and submit all return early while it is set.
     */
    private boolean busy;

    // Which document slot the in-flight camera/file flow is uploading for.
    private String pendingDocType;
    /**
     * FileProvider content uri the camera writes into. The TakePicture callback reads it back, and
     * it is saved in the instance state.
     */
    private Uri pendingPhotoUri;

    /**
     * OpenDocument hands back null when the user cancels, in which case nothing happens. A picked
     * uri is prepared as a non-camera file, so it keeps its own display name.
     */
    private final ActivityResultLauncher<String[]> pickFile =
            registerForActivityResult(new ActivityResultContracts.OpenDocument(), uri -> {
                if (uri != null) {
                    prepareAndUpload(uri, false);
                }
            });

    /**
     * The result is a Boolean that may be null, so Boolean.TRUE.equals treats null like false. A
     * photo is uploaded only if the camera reports it saved.
     */
    private final ActivityResultLauncher<Uri> takePhoto =
            registerForActivityResult(new ActivityResultContracts.TakePicture(), saved -> {
                if (Boolean.TRUE.equals(saved) && pendingPhotoUri != null) {
                    prepareAndUpload(pendingPhotoUri, true);
                }
            });

    /**
     * Only reached from chooseSource when CAMERA isn't yet granted. A grant continues straight
     * into launchCamera for the slot already in pendingDocType.
     */
    private final ActivityResultLauncher<String> cameraPermission =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                if (granted) {
                    launchCamera();
                } else {
                    Toast.makeText(this,
                            "Camera permission is needed to take a photo. You can choose a file instead.",
                            Toast.LENGTH_LONG).show();
                }
            });

    /**
     * Replaces whatever is on screen with the screen this owner should see: this one if the
     * store isn't verified yet, otherwise CustomizationActivity (first run) / DashboardActivity.
     * Falls back to the dashboard if the status can't be loaded.
     */
    public static void openHome(Activity from) {
        // Each branch starts a new cleared task and finishes the caller. A failed status request
        // still lets the user in through the dashboard rather than stranding them.
        PantryGoApiClient.getVerificationStatus(new PantryGoApiClient.VerificationCallback() {
            @Override public void onSuccess(PantryGoApiClient.VerificationStatus status, String message) {
                if (!status.isVerified()) {
                    open(from, StoreVerificationActivity.class);
                } else {
                    openVerifiedHome(from, status);
                }
            }

            @Override public void onFailure(String reason) {
                open(from, DashboardActivity.class);
            }
        });
    }

    private static void openVerifiedHome(Activity from, PantryGoApiClient.VerificationStatus status) {
        // Customization opens only for owners whose customization is still pending. Non-owners of
        // such a store go to the dashboard. The "setup" extra is passed as true.
        if (status.customizationPending && status.isOwner) {
            Intent i = new Intent(from, CustomizationActivity.class)
                    .putExtra("setup", true)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            from.startActivity(i);
            from.finish();
        } else {
            open(from, DashboardActivity.class);
        }
    }

    private static void open(Activity from, Class<?> screen) {
        Intent i = new Intent(from, screen);
        // CLEAR_TASK together with NEW_TASK drops every activity in the task, so Back cannot
        // return to the screen that was replaced.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        from.startActivity(i);
        from.finish();
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the decrement in onDestroy; together they drive isOpen.
        openCount++;
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_store_verification);

        // Restoring these lets a camera or picker result that arrives after recreation still find
        // its slot and photo uri.
        if (savedInstanceState != null) {
            pendingDocType = savedInstanceState.getString(STATE_DOC_TYPE);
            pendingPhotoUri = savedInstanceState.getParcelable(STATE_PHOTO_URI);
        }

        tvStatusTitle = findViewById(R.id.tvStatusTitle);
        tvStatusBody = findViewById(R.id.tvStatusBody);
        documentsCard = findViewById(R.id.documentsCard);
        detailsCard = findViewById(R.id.detailsCard);
        documentsContainer = findViewById(R.id.documentsContainer);
        etBusinessName = findViewById(R.id.etBusinessName);
        etTin = findViewById(R.id.etTin);
        btnSubmit = findViewById(R.id.btnSubmit);
        btnRefresh = findViewById(R.id.btnRefresh);

        View root = findViewById(R.id.verificationRoot);
        View header = findViewById(R.id.headerLayout);
        // Captured once, so each inset pass adds the bar height to the layout's own top padding
        // instead of stacking on padding from an earlier pass.
        final int headerTop = header.getPaddingTop();
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            header.setPadding(header.getPaddingLeft(), bars.top + headerTop,
                    header.getPaddingRight(), header.getPaddingBottom());
            // The bottom padding is the larger of the navigation bar and the keyboard, so the form
            // can scroll above the IME. Returning CONSUMED stops the children from applying the
            // insets again.
            v.setPadding(0, 0, 0, Math.max(bars.bottom, ime.bottom));
            return WindowInsetsCompat.CONSUMED;
        });

        findViewById(R.id.btnLogOut).setOnClickListener(v -> confirmLogOut());
        btnSubmit.setOnClickListener(v -> submit());
        btnRefresh.setOnClickListener(v -> loadStatus());
        // The groups are end offsets, so the field is formatted as 3-3-3-5 digits, with 14 digits
        // at most.
        etTin.addTextChangedListener(new DigitGroupFormatter(new int[] {3, 6, 9, 14}, '-'));
    }

    /** Groups raw digits, e.g. a TIN as 123-456-789-00000 (or 123-456-789 for a 9-digit TIN). */
    private static String groupDigits(String raw, int[] groups, char separator) {
        String digits = raw.replaceAll("\\D", "");
        // Digits past the last group (the 14th for a TIN) are dropped, and any non-digit input is
        // stripped. The field can therefore hold only digits and separators.
        int max = groups[groups.length - 1];
        if (digits.length() > max) digits = digits.substring(0, max);
        StringBuilder out = new StringBuilder();
        // The groups are end offsets into the digit string, not group lengths. With {3, 6, 9, 14}
        // "12345678900000" becomes 123-456-789-00000 and "1234567890" becomes 123-456-789-0. No
        // digits gives "".
        int start = 0;
        for (int end : groups) {
            // For "1234": 0..3 gives "123", then 3..6 gives "-4", then start 6 is past the end and
            // the loop stops, giving "123-4".
            if (start >= digits.length()) break;
            if (out.length() > 0) out.append(separator);
            out.append(digits, start, Math.min(end, digits.length()));
            start = end;
        }
        return out.toString();
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written on every save, even when null, so a recreated instance reads back exactly the
        // pending state.
        outState.putString(STATE_DOC_TYPE, pendingDocType);
        outState.putParcelable(STATE_PHOTO_URI, pendingPhotoUri);
    }

    @Override protected void onResume() {
        super.onResume();
        // The reload is skipped while busy; the running request's own handlers update the screen
        // when it answers.
        if (!busy) loadStatus();
    }

    @Override public void onRealtimeChange() {
        if (!busy) loadStatus();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        openCount--;
        // shutdown lets a queued or running job finish. Its UI-thread step checks isFinishing and
        // isDestroyed before touching views.
        fileExecutor.shutdown();
    }

    private void loadStatus() {
        // Disables and dims both buttons until one of the two callbacks clears the flag.
        setBusy(true);
        PantryGoApiClient.getVerificationStatus(new PantryGoApiClient.VerificationCallback() {
            @Override public void onSuccess(PantryGoApiClient.VerificationStatus status, String message) {
                setBusy(false);
                show(status);
            }

            @Override public void onFailure(String reason) {
                setBusy(false);
                // On failure the cards from the last successful show stay as they were. Only the
                // title, the body and the refresh button (relabelled "Try again") change.
                tvStatusTitle.setText("Couldn't load your verification");
                showBody(reason);
                btnRefresh.setText("Try again");
                btnRefresh.setVisibility(View.VISIBLE);
            }
        });
    }

    /** Fills every card from the server's current answer about this store. */
    private void show(PantryGoApiClient.VerificationStatus status) {
        // A reply that arrives after the activity is finishing is dropped, so it neither redraws
        // views nor starts navigation.
        if (isFinishing() || isDestroyed()) return;
        current = status;

        // Already approved -> move on.
        if (status.isVerified()) {
            Toast.makeText(this, "Your store is verified!", Toast.LENGTH_SHORT).show();
            // An approved store leaves this screen immediately; nothing else is drawn.
            openVerifiedHome(this, status);
            return;
        }

        boolean owner = status.isOwner;
        // Only an owner can edit, and only when the server also reports the status as editable.
        // Everyone else gets a read-only view.
        boolean editable = owner && status.isEditable();
        boolean pending = "pending".equals(status.status);

        String title;
        String body;
        // The green title colour is the default; only the rejected branch swaps in red.
        int titleColor = Color.parseColor("#0E5B35");
        if (pending) {
            title = "Pending verification";
            StringBuilder pendingBody = new StringBuilder("Thanks! The PantryGo administrator is reviewing your documents. You can use the app as soon as your store is approved.");
            // Each optional detail line is appended only when the server sent that field.
            if (status.businessName != null) {
                pendingBody.append("\n\nBusiness name: ").append(status.businessName);
            }
            if (status.tin != null) {
                pendingBody.append("\nTIN: ").append(status.tin);
            }
            if (status.submittedAt != null) {
                pendingBody.append("\nSubmitted: ").append(status.submittedAt);
            }
            body = pendingBody.toString();
        } else if ("rejected".equals(status.status)) {
            title = "Your documents were not approved.";
            titleColor = Color.parseColor("#A12828");
            // A null or empty reason is shown as "No reason given".
            String reason = TextUtils.isEmpty(status.reason)
                    ? "No reason given" : status.reason;
            StringBuilder rejectedBody = new StringBuilder("Reason: ").append(reason);
            if (owner) rejectedBody.append("\n\nPlease fix the documents below and submit again.");
            body = rejectedBody.toString();
        } else {
            title = "Verify your store";
            body = "Before you can use PantryGo, upload your store's DTI certificate, BIR Form 2303 and Business Permit. The PantryGo administrator will review them.";
        }
        // Non-owners get a note about who can upload, except while the store is pending and the
        // documents are already under review.
        if (!owner && !pending) {
            body += "\n\nOnly the store owner can upload the documents. Please ask your store owner to verify the store.";
        }

        tvStatusTitle.setText(title);
        tvStatusTitle.setTextColor(titleColor);
        showBody(body);

        // Owners see the documents card even when it isn't editable (for example while pending),
        // so they can see which files are on record. They just get no upload buttons.
        documentsCard.setVisibility(owner ? View.VISIBLE : View.GONE);
        findViewById(R.id.tvDocumentsHint)
                .setVisibility(editable ? View.VISIBLE : View.GONE);
        renderDocuments(status, editable);

        detailsCard.setVisibility(editable ? View.VISIBLE : View.GONE);
        if (editable) {
            // Only empty fields are prefilled, so a redraw after an upload doesn't overwrite what
            // the owner has typed. The TIN set here passes through the DigitGroupFormatter.
            if (etBusinessName.length() == 0 && status.businessName != null) {
                etBusinessName.setText(status.businessName);
            }
            if (etTin.length() == 0 && status.tin != null) {
                etTin.setText(status.tin);
            }
        }
        btnSubmit.setVisibility(editable ? View.VISIBLE : View.GONE);

        // The refresh button only shows when there is no form to submit.
        btnRefresh.setText("Check status again");
        // Refresh and Submit are never visible together: editable shows Submit, anything else
        // shows the refresh button.
        btnRefresh.setVisibility(editable ? View.GONE : View.VISIBLE);
    }

    private void showBody(String body) {
        tvStatusBody.setText(body);
        tvStatusBody.setVisibility(View.VISIBLE);
    }

    private void renderDocuments(PantryGoApiClient.VerificationStatus status, boolean editable) {
        // Rows are rebuilt from scratch on every show, so labels and click handlers always match
        // the latest status.
        documentsContainer.removeAllViews();
        for (int i = 0; i < DOC_TYPES.length; i++) {
            final String docType = DOC_TYPES[i];
            // A non-null filename in the documents map, keyed by document type, means that slot
            // has a file on record.
            String filename = status.documents.get(docType);
            boolean uploaded = filename != null;

            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, dp(14), 0, 0);

            LinearLayout texts = new LinearLayout(this);
            texts.setOrientation(LinearLayout.VERTICAL);
            // Zero width with weight 1 lets the text column take all the space left over after the
            // wrap-content upload chip on the right.
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            row.addView(texts, tp);

            TextView name = new TextView(this);
            name.setText(DOC_NAMES[i]);
            name.setTextColor(Color.parseColor("#111111"));
            name.setTextSize(14);
            name.setTypeface(name.getTypeface(), android.graphics.Typeface.BOLD);
            texts.addView(name);

            TextView description = new TextView(this);
            description.setText(DOC_DESCRIPTIONS[i]);
            description.setTextColor(Color.parseColor("#888888"));
            description.setTextSize(11);
            texts.addView(description);

            TextView fileInfo = new TextView(this);
            fileInfo.setText(uploaded
                    ? "✓ " + filename
                    : "Not uploaded yet");
            fileInfo.setTextColor(Color.parseColor(uploaded ? "#0E5B35" : "#A12828"));
            fileInfo.setTextSize(12);
            fileInfo.setSingleLine(true);
            // Ellipsizing in the middle keeps the start of a long filename and its extension
            // visible.
            fileInfo.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            fileInfo.setPadding(0, dp(3), 0, 0);
            texts.addView(fileInfo);

            if (editable) {
                TextView upload = new TextView(this);
                upload.setText(uploaded
                        ? "Replace"
                        : "Upload");
                upload.setTextColor(Color.parseColor("#0B4D2C"));
                upload.setTextSize(13);
                upload.setTypeface(upload.getTypeface(), android.graphics.Typeface.BOLD);
                upload.setGravity(Gravity.CENTER);
                upload.setMinHeight(dp(40));
                upload.setBackgroundResource(R.drawable.bg_assistant_chip);
                upload.setPadding(dp(16), dp(8), dp(16), dp(8));
                // docType is a fresh final per iteration, so each chip opens the chooser for its
                // own slot.
                upload.setOnClickListener(v -> chooseSource(docType));

                LinearLayout.LayoutParams up = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                up.setMarginStart(dp(10));
                row.addView(upload, up);
            }

            documentsContainer.addView(row);
        }
    }

    private void chooseSource(String docType) {
        // Ignored while busy, so a second upload can't start over a running one.
        if (busy) return;
        // Set before the dialog shows, and left set if the dialog is dismissed; the next
        // chooseSource overwrites it.
        pendingDocType = docType;
        new AlertDialog.Builder(this)
                .setTitle(DOC_NAMES[indexOf(docType)])
                .setItems(new String[]{
                        "Take a photo",
                        "Choose a photo or PDF"
                }, (dialog, which) -> {
                    // Item 0 is "Take a photo"; any other item opens the document picker.
                    if (which == 0) {
                        if (ContextCompat.checkSelfPermission(this,
                                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                            launchCamera();
                        } else {
                            cameraPermission.launch(Manifest.permission.CAMERA);
                        }
                    } else {
                        // The picker offers only JPEG, PNG, WebP and PDF. prepareAndUpload still
                        // decides PDF versus image from the resolver's reported type.
                        pickFile.launch(new String[]{"image/jpeg", "image/png", "image/webp",
                                "application/pdf"});
                    }
                })
                .show();
    }

    private void launchCamera() {
        try {
            File dir = new File(getCacheDir(), "document_photos");
            // Failing to create the folder throws into the catch below, which shows the fallback
            // toast.
            if (!dir.exists() && !dir.mkdirs()) throw new IllegalStateException("no cache dir");
            // The file is named after the slot, for example DTI.jpg, so retaking a photo for a
            // slot overwrites the same cache file.
            File photo = new File(dir, pendingDocType + ".jpg");
            pendingPhotoUri = FileProvider.getUriForFile(this,
                    getPackageName() + ".fileprovider", photo);
            takePhoto.launch(pendingPhotoUri);
        } catch (Exception e) {
            Toast.makeText(this, "Couldn't open the camera. Please choose a file instead.",
                    Toast.LENGTH_LONG).show();
        }
    }

    /** Downscales/re-encodes photos off the main thread, then uploads. */
    private void prepareAndUpload(Uri uri, boolean fromCamera) {
        // The slot is read on the UI thread before the job is queued, so a later chooseSource
        // can't change which slot this upload targets. With no slot, nothing happens and busy
        // stays unset.
        final String docType = pendingDocType;
        if (docType == null) return;
        setBusy(true);
        Toast.makeText(this,
                "Uploading " + DOC_NAMES[indexOf(docType)] + "...",
                Toast.LENGTH_SHORT).show();

        fileExecutor.execute(() -> {
            byte[] bytes;
            String mimeType;
            String filename;
            String error = null;
            try {
                // Only a resolver type of exactly application/pdf is sent as-is; every other type
                // goes through the image path and is re-encoded as JPEG.
                String resolverType = getContentResolver().getType(uri);
                if ("application/pdf".equals(resolverType)) {
                    bytes = readAll(uri);
                    mimeType = "application/pdf";
                    filename = displayName(uri, docType + ".pdf");
                    // readAll stops soon after passing the limit, so any oversize PDF yields more
                    // than MAX_FILE_BYTES and ends in this error.
                    if (bytes.length > MAX_FILE_BYTES) {
                        error = "The PDF is too large. Please keep it under 3.5 MB.";
                    }
                } else {
                    bytes = shrinkPhoto(uri);
                    mimeType = "image/jpeg";
                    // Camera photos are named after the document; picked files keep their
                    // own name with a .jpg extension.
                    filename = fromCamera
                            ? DOC_NAMES[indexOf(docType)].replace(' ', '-') + "-photo.jpg"
                            : withJpgExtension(displayName(uri, docType + ".jpg"));
                    // shrinkPhoto returns null when the uri doesn't decode as an image.
                    if (bytes == null) error = "Couldn't read that file. Please choose a JPG, PNG or PDF.";
                }
            } catch (Exception e) {
                // Any read, decode or encode failure clears every result, so only the error
                // reaches the UI step.
                bytes = null;
                mimeType = null;
                filename = null;
                error = "Couldn't read that file. Please try again.";
            }

            final String finalError = error;
            final String finalMime = mimeType;
            final String finalName = filename;
            // Encoded on the background thread as one unbroken Base64 line, and only when there is
            // no error. In that case bytes is non-null.
            final String data = finalError != null
                    ? null : Base64.encodeToString(bytes, Base64.NO_WRAP);

            // The UI step and the upload request run on the main thread, after the screen is
            // checked to still be alive.
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                // A local error clears busy and shows a toast without sending any request.
                if (finalError != null) {
                    setBusy(false);
                    Toast.makeText(this, finalError, Toast.LENGTH_LONG).show();
                    return;
                }
                PantryGoApiClient.uploadVerificationDocument(docType, finalName, finalMime, data,
                        new PantryGoApiClient.VerificationCallback() {
                            @Override public void onSuccess(PantryGoApiClient.VerificationStatus status,
                                                            String message) {
                                setBusy(false);
                                Toast.makeText(StoreVerificationActivity.this,
                                        DOC_NAMES[indexOf(docType)] + " uploaded",
                                        Toast.LENGTH_SHORT).show();
                                // The server's reply includes the new filename, so redrawing turns
                                // this slot's row into "✓ name" with a Replace chip.
                                show(status);
                            }

                            @Override public void onFailure(String reason) {
                                // On upload failure the screen is left unchanged; only the reason
                                // is shown.
                                setBusy(false);
                                Toast.makeText(StoreVerificationActivity.this, reason,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
            });
        });
    }

    /**
     * Decodes a photo at no more than {@code maxDimension} on its long edge and fixes its
     * rotation. Null when the uri doesn't decode as an image.
     */
    @Nullable
    static Bitmap decodeUpright(Context context, Uri uri, int maxDimension) throws Exception {
        // The first pass reads only the dimensions, so no pixel memory is allocated.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        // A stream that isn't a decodable image leaves the width or height at zero or below, and
        // this returns null.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 1;
        // Doubles the sample size while a decode at twice the current size would still have its
        // long edge at or above maxDimension. For a 6000 px edge: 6000/2 = 3000 goes to
        // 2, then 6000/4 = 1500 stops, so it decodes at 3000 px. The step below then scales to
        // 2000 px.
        while (Math.max(bounds.outWidth, bounds.outHeight) / (opts.inSampleSize * 2)
                >= maxDimension) {
            opts.inSampleSize *= 2;
        }
        Bitmap bitmap;
        // The uri is reopened because the first stream has already been consumed.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in, null, opts);
        }
        if (bitmap == null) return null;

        // The scale is capped at 1, so small images are never enlarged. A 3000 px decode gives
        // 2000/3000 ≈ 0.667, landing on 2000 px.
        float scale = Math.min(1f,
                (float) maxDimension / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        // A third stream is opened for EXIF. Rotation is applied after scaling, and only 90, 180
        // and 270 are handled; other orientation values leave the pixels as they are.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            ExifInterface exif = new ExifInterface(in);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) matrix.postRotate(90);
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) matrix.postRotate(180);
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) matrix.postRotate(270);
        } catch (Exception ignored) {
            // Bad EXIF should not reject the upload; the photo might just be sideways.
        }
        // Filtering is on so the downscale is smoothed. Width and height swap when the matrix
        // rotates by 90 or 270.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                matrix, true);
    }

    /**
     * Decodes a photo at a safe resolution, fixes its rotation and re-encodes it as JPEG,
     * stepping the quality down until it fits under {@link #MAX_FILE_BYTES}.
     */
    @Nullable
    private byte[] shrinkPhoto(Uri uri) throws Exception {
        Bitmap upright = decodeUpright(this, uri, MAX_PHOTO_DIMENSION_PX);
        if (upright == null) return null;

        // Quality steps 85, 70, 55, 40. At 40 the bytes are returned whatever their size, so the
        // loop always ends.
        int quality = 85;
        while (true) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            upright.compress(Bitmap.CompressFormat.JPEG, quality, out);
            if (out.size() <= MAX_FILE_BYTES || quality <= 40) {
                return out.toByteArray();
            }
            quality -= 15;
        }
    }

    private byte[] readAll(Uri uri) throws Exception {
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            // openInputStream may return null, which becomes an exception and the caller's generic
            // "try again" error.
            if (in == null) throw new IllegalStateException("no stream");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[16 * 1024];
            int read;
            while ((read = in.read(chunk)) != -1) {
                out.write(chunk, 0, read);
                // At most one 16 KB chunk past the limit is read, for example 3670016 + 16384
                // bytes, which still tells the caller the file is too large.
                if (out.size() > MAX_FILE_BYTES) break; // no point reading more than the limit
            }
            return out.toByteArray();
        }
    }

    private String displayName(Uri uri, String fallback) {
        // The provider's display name is used when it has one; a null cursor, no row, a null value
        // or any exception falls back to the slot-based name.
        try (Cursor cursor = getContentResolver().query(uri,
                new String[]{android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        } catch (Exception ignored) {
        }
        return fallback;
    }

    private static String withJpgExtension(String name) {
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps dot-leading names whole: ".scan" becomes ".scan.jpg", "a.b.png" becomes
        // "a.b.jpg", and "scan" becomes "scan.jpg".
        String base = dot > 0 ? name.substring(0, dot) : name;
        return base + ".jpg";
    }

    private void submit() {
        if (busy || current == null) return;

        // Checked against the last status shown, in array order, so the first missing document is
        // named in the toast.
        for (int i = 0; i < DOC_TYPES.length; i++) {
            if (!current.documents.containsKey(DOC_TYPES[i])) {
                Toast.makeText(this, "Please upload your " + DOC_NAMES[i] + " first",
                        Toast.LENGTH_LONG).show();
                return;
            }
        }
        String businessName = etBusinessName.getText().toString().trim();
        String tin = etTin.getText().toString().trim();
        // The trimmed name must be at least two characters long.
        if (businessName.length() < 2) {
            etBusinessName.setError("Please enter the registered business name");
            etBusinessName.requestFocus();
            return;
        }
        // Only the digits are validated, but the trimmed text with its separators is what gets
        // sent.
        String tinDigits = tin.replaceAll("\\D", "");
        // A TIN is 9 digits, or 12 to 14 digits with the branch code.
        if (tinDigits.isEmpty()) {
            etTin.setError("TIN is required");
            etTin.requestFocus();
            return;
        }
        // Accepted lengths are 9, 12, 13 and 14. For example, 10 or 11 digits are rejected, and
        // the formatter already caps input at 14.
        if (tinDigits.length() != 9
                && (tinDigits.length() < 12 || tinDigits.length() > 14)) {
            etTin.setError("Please enter a valid TIN (e.g. 123-456-789-00000)");
            etTin.requestFocus();
            return;
        }

        setBusy(true);
        PantryGoApiClient.submitVerification(tin, businessName, new PantryGoApiClient.VerificationCallback() {
            @Override public void onSuccess(PantryGoApiClient.VerificationStatus status, String message) {
                setBusy(false);
                if (message != null) Toast.makeText(StoreVerificationActivity.this, message,
                        Toast.LENGTH_LONG).show();
                show(status);
                ((ScrollView) findViewById(R.id.scrollContent)).smoothScrollTo(0, 0);
            }

            @Override public void onFailure(String reason) {
                setBusy(false);
                Toast.makeText(StoreVerificationActivity.this, reason, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void confirmLogOut() {
        new AlertDialog.Builder(this)
                .setTitle("Log out?")
                .setMessage("You can log in again any time to finish verifying your store.")
                .setPositiveButton("Log out", (dialog, which) -> {
                    // The session is cleared before navigating, and open then replaces the whole
                    // task with the login screen.
                    PantryGoApiClient.clearSession();
                    open(this, LoginActivity.class);
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void setBusy(boolean value) {
        // Only the two buttons are disabled and dimmed; upload chips stay clickable but
        // chooseSource returns early while busy.
        busy = value;
        btnSubmit.setEnabled(!value);
        btnSubmit.setAlpha(value ? 0.5f : 1f);
        btnRefresh.setEnabled(!value);
        btnRefresh.setAlpha(value ? 0.5f : 1f);
    }

    private static int indexOf(String docType) {
        for (int i = 0; i < DOC_TYPES.length; i++) {
            if (DOC_TYPES[i].equals(docType)) return i;
        }
        // An unknown type falls back to index 0, so it is labelled as the first document.
        return 0;
    }

    private int dp(int value) {
        // Converts dp to whole pixels: 14 dp at density 2.0 is 28 px, and 14 dp at 1.5 is 21 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Keeps a field in its digit grouping as you type or paste: the TIN field in the familiar
     * 123-456-789-00000 grouping, a phone number field (PhoneNumberFormat) in 0917 123 4567.
     */
    static class DigitGroupFormatter implements TextWatcher {
        private final int[] groups;
        private final char separator;
        /**
         * Set around the replace below, because replacing the text fires afterTextChanged again;
         * the nested call returns at once.
         */
        private boolean formatting;

        DigitGroupFormatter(int[] groups, char separator) {
            this.groups = groups;
            this.separator = separator;
        }

        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override public void afterTextChanged(Editable s) {
            if (formatting) return;
            // getSelectionEnd can be -1 when there is no selection, so it is clamped to 0.
            int cursor = Math.max(0, Selection.getSelectionEnd(s));
            String digitsBeforeCursor = s.subSequence(0, Math.min(cursor, s.length()))
                    .toString().replaceAll("\\D", "");
            String formatted = StoreVerificationActivity.groupDigits(s.toString(), groups, separator);
            // Already-formatted text returns early, which also leaves the cursor where the user
            // put it.
            if (formatted.contentEquals(s)) return;

            formatting = true;
            s.replace(0, s.length(), formatted);
            formatting = false;

            // Put the cursor after the same number of digits it was before the reformat.
            int newCursor = 0;
            int counted = 0;
            while (newCursor < formatted.length() && counted < digitsBeforeCursor.length()) {
                if (Character.isDigit(formatted.charAt(newCursor))) counted++;
                newCursor++;
            }
            Selection.setSelection(s, newCursor);
        }
    }
}
