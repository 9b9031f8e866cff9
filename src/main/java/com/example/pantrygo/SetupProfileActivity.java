/*
 * Collects first-time profile details, an optional photo and a default selling markup, then opens
 * home. Continue validates the form fields, then the markup, disables the button and sends the
 * profile. Only after that succeeds is the markup sent as a customization request, and home opens
 * whether or not the markup save worked. Picking a photo uploads it at once, apart from the
 * Continue flow. The static openCount and profileSaved are shared by all instances and let other
 * screens ask isFillingIn() while a setup screen is open and unsaved.
 */
package com.example.pantrygo;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.json.JSONException;
import org.json.JSONObject;

public class SetupProfileActivity extends AppCompatActivity {

    private EditText etFirstName;
    private EditText etLastName;
    private EditText etContactNumber;
    private EditText etStoreName;
    private EditText etMarkup;
    private Spinner spinnerGender;
    private ImageView ivUploadedPhoto;
    private View tvUploadPlus;

    /**
     * registerForActivityResult must run before the activity starts, hence the field initializer.
     * GetContent passes onPhotoPicked a null Uri when the user backs out of the picker.
     */
    private final ActivityResultLauncher<String> photoPickerLauncher = registerForActivityResult(
            new ActivityResultContracts.GetContent(), this::onPhotoPicked);

    // Counts the open instances of this screen and whether the profile has been
    // saved, so other screens can tell whether the user is still filling it in.
    private static int openCount = 0;
    private static boolean profileSaved = false;
    /**
     * Example: one instance open and no save yet gives true. After the profile request succeeds it
     * gives false, even while the screen is still open.
     */
    public static boolean isFillingIn() {
        return openCount > 0 && !profileSaved;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every onCreate adds one and resets the saved flag, and onDestroy subtracts one. A
        // recreated instance is therefore counted once and treated as unsaved again.
        openCount++;
        profileSaved = false;
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_setup_profile);

        View root = findViewById(R.id.main);
        // The layout's own padding is captured once. Each insets callback then adds system-bar
        // sizes to that base, not to the padding set by an earlier callback, which would keep
        // growing.
        final int paddingLeft = root.getPaddingLeft();
        final int paddingTop = root.getPaddingTop();
        final int paddingRight = root.getPaddingRight();
        final int paddingBottom = root.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(paddingLeft + systemBars.left, paddingTop + systemBars.top,
                    paddingRight + systemBars.right, paddingBottom + systemBars.bottom);
            return insets;
        });

        etFirstName = findViewById(R.id.etFirstName);
        etLastName = findViewById(R.id.etLastName);
        etContactNumber = findViewById(R.id.etContactNumber);
        etStoreName = findViewById(R.id.etStoreName);
        etMarkup = findViewById(R.id.etMarkup);
        // The markup field starts filled with the store's current default markup as formatted by
        // MarkupFields.
        etMarkup.setText(MarkupFields.format(StoreCustomization.defaultMarkupPercent()));
        spinnerGender = findViewById(R.id.spinnerGender);
        ivUploadedPhoto = findViewById(R.id.ivUploadedPhoto);
        tvUploadPlus = findViewById(R.id.tvUploadPlus);

        // Position 0 is a placeholder; validateForm rejects it by position rather than by text.
        ArrayAdapter<String> genderAdapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_spinner_item,
                new String[]{"Select Gender", "Male", "Female", "Prefer not to say"}
        );
        genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerGender.setAdapter(genderAdapter);

        findViewById(R.id.frameUpload).setOnClickListener(v ->
                photoPickerLauncher.launch("image/*"));

        findViewById(R.id.btnContinue).setOnClickListener(v -> {
            if (!validateForm()) {
                return;
            }
            // Selling price markup, saved once the profile itself has been saved.
            final double markup = readMarkup();
            if (Double.isNaN(markup)) {
                etMarkup.setError("Enter a markup from 0 to 1000");
                etMarkup.requestFocus();
                return;
            }
            String storeName = etStoreName.getText().toString().trim();
            String firstName = etFirstName.getText().toString().trim();
            String lastName = etLastName.getText().toString().trim();
            String contactNumber = etContactNumber.getText().toString().trim();
            String gender = (String) spinnerGender.getSelectedItem();

            AppCompatButton btnContinue = (AppCompatButton) v;
            // Disabling the button blocks duplicate submissions while the request is pending. Only
            // the failure path re-enables it, because success leaves the screen.
            btnContinue.setEnabled(false);

            PantryGoApiClient.completeSetupProfile(storeName, firstName, lastName, contactNumber, gender,
                    new PantryGoApiClient.Callback() {
                        @Override
                        public void onSuccess() {
                            // The flag is set before the markup step, so isFillingIn turns false
                            // even if saving the markup then fails.
                            profileSaved = true;
                            saveMarkupThenContinue(markup);
                        }

                        @Override
                        public void onFailure(String errorMessage) {
                            btnContinue.setEnabled(true);
                            Toast.makeText(SetupProfileActivity.this, errorMessage,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
        });
    }

    /** NaN when the field doesn't parse or falls outside 0-1000. */
    private double readMarkup() {
        try {
            double v = Double.parseDouble(etMarkup.getText().toString().trim());
            // Bounds are inclusive: 0 and 1000 pass, while -1 or 1000.5 become NaN. An empty or
            // non-numeric field throws NumberFormatException and also becomes NaN.
            return (v < 0 || v > 1000) ? Double.NaN : v;
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    private void saveMarkupThenContinue(double markup) {
        JSONObject req = new JSONObject();
        try {
            // Sends {"pricing": {"defaultMarkupPercent": markup}}. If the JSON can't be built, the
            // markup save is skipped and home opens anyway.
            req.put("pricing", new JSONObject().put("defaultMarkupPercent", markup));
        } catch (JSONException e) {
            continueToCustomization();
            return;
        }
        PantryGoApiClient.saveCustomization(req, new PantryGoApiClient.JsonCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                // StoreCustomization.refresh(true) is called before leaving, only after the server
                // accepted the markup.
                StoreCustomization.refresh(true);
                continueToCustomization();
            }

            @Override
            public void onFailure(String errorMessage) {
                Toast.makeText(SetupProfileActivity.this,
                        "Your markup wasn't saved. You can set it in Profile > Customization.",
                        Toast.LENGTH_LONG).show();
                // A markup failure never blocks the user, since the profile itself is already
                // saved. The toast points them to where it can be set later.
                continueToCustomization();
            }
        });
    }

    /** Opens the home screen through StoreVerificationActivity. */
    private void continueToCustomization() {
        StoreVerificationActivity.openHome(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the increment in onCreate so isFillingIn stops counting this instance.
        openCount--;
    }

    private void onPhotoPicked(Uri uri) {
        // A null Uri means the picker was dismissed, so nothing changes.
        if (uri == null) return;
        Bitmap bitmap = ProfilePhotoHelper.readAndShrink(this, uri);
        if (bitmap == null) {
            Toast.makeText(this, "Couldn't read that image", Toast.LENGTH_SHORT).show();
            return;
        }
        // The + placeholder disappears once a photo is chosen.
        tvUploadPlus.setVisibility(View.GONE);
        ivUploadedPhoto.setVisibility(View.VISIBLE);
        ProfilePhotoHelper.showCircular(ivUploadedPhoto, bitmap);

        // The upload runs on its own, apart from Continue. If it fails, the preview stays shown
        // and only a toast reports the error.
        ProfilePhotoHelper.upload(bitmap, new PantryGoApiClient.Callback() {
            @Override
            public void onSuccess() {
                Toast.makeText(SetupProfileActivity.this, "Profile photo added",
                        Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(String errorMessage) {
                Toast.makeText(SetupProfileActivity.this, errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Fields are checked in screen order, and the first empty one gets the error and focus, so
     * only one problem shows at a time. The gender spinner has no error text of its own, so it
     * uses a toast. The contact number is only checked for being non-empty.
     */
    private boolean validateForm() {
        String firstName = etFirstName.getText().toString().trim();
        String lastName = etLastName.getText().toString().trim();
        String contactNumber = etContactNumber.getText().toString().trim();
        String storeName = etStoreName.getText().toString().trim();

        if (TextUtils.isEmpty(firstName)) {
            etFirstName.setError("First name is required");
            etFirstName.requestFocus();
            return false;
        }
        if (TextUtils.isEmpty(lastName)) {
            etLastName.setError("Last name is required");
            etLastName.requestFocus();
            return false;
        }
        if (spinnerGender.getSelectedItemPosition() == 0) {
            Toast.makeText(this, "Please select your gender", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (TextUtils.isEmpty(contactNumber)) {
            etContactNumber.setError("Contact number is required");
            etContactNumber.requestFocus();
            return false;
        }
        if (TextUtils.isEmpty(storeName)) {
            etStoreName.setError("Store name is required");
            etStoreName.requestFocus();
            return false;
        }
        return true;
    }
}
