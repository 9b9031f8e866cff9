/*
 * Shows the signed-in user's profile and store details, lets owners edit and save the store
 * information, store hours and profile photo, and routes to the app's other screens. onCreate
 * binds views and click handlers, then loadProfile and loadProfilePhoto fill them from
 * PantryGoApiClient. The profile is fetched again in onResume and whenever RealtimeClient reports
 * a change through the Listener interface. Who may edit store information depends on
 * PantryGoApiClient.isAdmin(), which is checked at setup and again after each profile load. A save
 * validates the form, disables its button until the callback returns, and locks the fields again
 * once it succeeds.
 */
package com.example.pantrygo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

/**
 * Implementing Listener lets RealtimeClient's debounced notifier call onRealtimeChange, but only
 * while this is the current activity and it is neither finishing nor destroyed.
 */
public class ProfileActivity extends AppCompatActivity implements RealtimeClient.Listener {

    private TextView tvProfileName, tvProfileEmail, tvProfileRole;
    private EditText etStoreId;
    private EditText etProfileStoreName;
    private EditText etProfileAddress;
    private EditText etProfilePhone;
    private EditText etProfileHours;
    private ImageView ivProfilePhoto;

    /**
     * Registered as a field initializer because registerForActivityResult must run before the
     * activity reaches STARTED; the GetContent result is a nullable Uri that onPhotoPicked
     * receives.
     */
    private final ActivityResultLauncher<String> photoPickerLauncher =
            registerForActivityResult(new ActivityResultContracts.GetContent(), this::onPhotoPicked);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        EdgeInsets.applyToBottomNav(this, R.id.bottomNavigationView);

        AssistantButton.attach(this, "Profile");

        EdgeInsets.applyToTopBar(this, R.id.scrollContainer);

        tvProfileName = findViewById(R.id.tvProfileName);
        tvProfileEmail = findViewById(R.id.tvProfileEmail);
        tvProfileRole = findViewById(R.id.tvProfileRole);
        etStoreId = findViewById(R.id.etStoreId);
        etProfileStoreName = findViewById(R.id.etProfileStoreName);
        etProfileAddress = findViewById(R.id.etProfileAddress);
        etProfilePhone = findViewById(R.id.etProfilePhone);
        PhoneNumberFormat.attach(etProfilePhone);
        etProfileHours = findViewById(R.id.etProfileHours);
        etProfileHours.setOnClickListener(v -> pickStoreHours());
        ivProfilePhoto = findViewById(R.id.ivProfilePhoto);
        ivProfilePhoto.setOnClickListener(v -> photoPickerLauncher.launch("image/*"));

        // Store Information is owner/admin-only: tapping the edit row unlocks it. Employees
        // still see the values read-only with a note telling them who can change them.
        findViewById(R.id.rowEditStoreInfo).setOnClickListener(v -> {
            // A tap from a non-admin does nothing here, because applyStoreInfoAccess hides this
            // row for them anyway.
            if (PantryGoApiClient.isAdmin()) setStoreInfoEditable(true);
        });
        // Applied before the profile arrives so that owner-only controls start in the right state;
        // loadProfile applies it again after each successful fetch.
        applyStoreInfoAccess();

        findViewById(R.id.btnSaveChanges).setOnClickListener(v -> saveChanges((AppCompatButton) v));
        findViewById(R.id.btnSignOut).setOnClickListener(v -> signOut());

        findViewById(R.id.rowUsersManagement).setOnClickListener(v -> {
            if (PantryGoApiClient.isAdmin()) {
                startActivity(new Intent(this, UserManagementActivity.class));
                overridePendingTransition(0, 0);
            } else {
                Toast.makeText(this, "Only the store owner can manage users", Toast.LENGTH_SHORT).show();
            }
        });

        // Owner-only: the order list.
        View rowOrderList = findViewById(R.id.rowOrderList);
        // The visibility of this row and of the customization row is set only once, when the
        // screen is created, unlike the store-information controls.
        rowOrderList.setVisibility(PantryGoApiClient.isAdmin() ? View.VISIBLE : View.GONE);
        rowOrderList.setOnClickListener(v -> {
            startActivity(new Intent(this, OrderListActivity.class));
            overridePendingTransition(0, 0);
        });

        // Owner-only: store customization.
        View rowCustomization = findViewById(R.id.rowCustomization);
        rowCustomization.setVisibility(PantryGoApiClient.isAdmin() ? View.VISIBLE : View.GONE);
        rowCustomization.setOnClickListener(v -> {
            startActivity(new Intent(this, CustomizationActivity.class));
            overridePendingTransition(0, 0);
        });

        // If the version lookup throws, the exception is swallowed and tvAppVersion keeps its text
        // from the layout.
        try {
            String version = getPackageManager()
                    .getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.tvAppVersion))
                    .setText("PantryGo version " + version);
        } catch (Exception ignored) {
        }

        findViewById(R.id.rowNotifications).setOnClickListener(v -> {
            startActivity(new Intent(this, NotificationsActivity.class));
            overridePendingTransition(0, 0);
        });
        findViewById(R.id.rowPrivacySecurity).setOnClickListener(v -> {
            startActivity(new Intent(this, PrivacySecurityActivity.class));
            overridePendingTransition(0, 0);
        });
        findViewById(R.id.rowHelpSupport).setOnClickListener(v -> {
            startActivity(new Intent(this, HelpSupportActivity.class));
            overridePendingTransition(0, 0);
        });

        // Bottom navigation
        findViewById(R.id.navHome).setOnClickListener(v -> {
            Intent i = new Intent(this, DashboardActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses an existing DashboardActivity and pops the screens
            // above it, instead of stacking a new copy.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
            overridePendingTransition(0, 0);
        });
        findViewById(R.id.navScan).setOnClickListener(v -> {
            // Scan leads to the same DashboardActivity as Home, with the same flags.
            Intent i = new Intent(this, DashboardActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
            overridePendingTransition(0, 0);
        });
        findViewById(R.id.navInventory).setOnClickListener(v -> {
            Intent i = new Intent(this, InventoryActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
            overridePendingTransition(0, 0);
        });
        findViewById(R.id.navCart).setOnClickListener(v -> {
            Intent i = new Intent(this, CartActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
            overridePendingTransition(0, 0);
        });

        loadProfile();
        loadProfilePhoto();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refetching on resume picks up edits made on screens opened from here, such as user
        // management or customization.
        loadProfile();
    }

    // Data changed elsewhere: refetch the profile so it shows here.
    @Override
    public void onRealtimeChange() {
        loadProfile();
    }

    private void loadProfile() {
        PantryGoApiClient.getProfile(new PantryGoApiClient.ProfileCallback() {
            @Override
            public void onSuccess(UserProfile profile) {
                tvProfileName.setText(profile.displayName());
                tvProfileEmail.setText(profile.email);
                // A null role or "Admin" is shown as "Owner"; any other role, for example
                // "Employee", is shown unchanged.
                tvProfileRole.setText((profile.role == null || "Admin".equals(profile.role))
                        ? "Owner" : profile.role);
                etStoreId.setText(profile.storeId);
                etProfileStoreName.setText(profile.storeName);
                etProfileAddress.setText(profile.address);
                etProfilePhone.setText(profile.phone);
                etProfileHours.setText(StoreHours.normalize(profile.hours));
                // Reapplied after every load so that the edit row, save button and read-only note
                // follow whatever isAdmin reports at that moment.
                applyStoreInfoAccess();
            }

            @Override
            public void onFailure(String message) {
                Toast.makeText(ProfileActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void saveChanges(AppCompatButton button) {
        String storeName = etProfileStoreName.getText().toString().trim();
        if (storeName.isEmpty()) {
            etProfileStoreName.setError("Store name is required");
            etProfileStoreName.requestFocus();
            return;
        }
        String address = etProfileAddress.getText().toString().trim();
        String phone = PhoneNumberFormat.digitsOf(etProfilePhone.getText());
        // An empty phone is allowed. Otherwise the digits must be "09" followed by nine more:
        // "09171234567" passes, while the ten-digit "0917123456" fails and stops the save.
        if (!phone.isEmpty() && !phone.matches("09\\d{9}")) {
            etProfilePhone.setError("Enter an 11-digit PH mobile number starting with 09");
            etProfilePhone.requestFocus();
            return;
        }
        String hours = etProfileHours.getText().toString().trim();

        // Disabling the button blocks duplicate submissions. Both the success and failure
        // callbacks re-enable it.
        button.setEnabled(false);
        PantryGoApiClient.updateStoreProfile(storeName, address, phone, hours,
                new PantryGoApiClient.Callback() {
                    @Override
                    public void onSuccess() {
                        button.setEnabled(true);
                        // On success the fields go back to read-only, so a further edit needs
                        // another tap on the edit row.
                        setStoreInfoEditable(false);
                        Toast.makeText(ProfileActivity.this, "Saved", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure(String message) {
                        button.setEnabled(true);
                        Toast.makeText(ProfileActivity.this, message, Toast.LENGTH_LONG).show();
                    }
                });
    }

    /** Pick the store's opening and closing times (minutes past midnight). */
    private void pickStoreHours() {
        // When parse returns null, the pickers start at 06:00 (360 minutes) and 22:00 (1320
        // minutes). Each dialog gets hour = minutes / 60 and minute = minutes % 60, so 1320
        // becomes 22:00.
        int[] current = StoreHours.parse(etProfileHours.getText().toString());
        int openMin = current != null ? current[0] : 6 * 60;
        int closeMin = current != null ? current[1] : 22 * 60;
        android.app.TimePickerDialog open = new android.app.TimePickerDialog(this,
                (view, h, m) -> {
                    int opens = h * 60 + m;
                    // The closing-time dialog opens only from the opening dialog's callback, so
                    // opening is always picked first. The final false argument puts both pickers
                    // in 12-hour mode.
                    android.app.TimePickerDialog close = new android.app.TimePickerDialog(this,
                            (v2, h2, m2) -> {
                                int closes = h2 * 60 + m2;
                                // Equal or earlier closing times are rejected and leave the field
                                // unchanged. For example, opens 540 (9:00) with closes 540 fails,
                                // and a past-midnight close such as 01:00 (60) fails too.
                                if (closes <= opens) {
                                    Toast.makeText(this,
                                            "Closing time must be later than opening time",
                                            Toast.LENGTH_LONG).show();
                                    return;
                                }
                                etProfileHours.setText(StoreHours.format(opens, closes));
                            }, closeMin / 60, closeMin % 60, false);
                    close.setTitle("Closing time");
                    close.show();
                }, openMin / 60, openMin % 60, false);
        open.setTitle("Opening time");
        open.show();
    }

    /** Only owners/admins may edit Store Information; employees see it read-only. */
    private void applyStoreInfoAccess() {
        boolean owner = PantryGoApiClient.isAdmin();
        findViewById(R.id.rowEditStoreInfo).setVisibility(owner ? View.VISIBLE : View.GONE);
        findViewById(R.id.btnSaveChanges).setVisibility(owner ? View.VISIBLE : View.GONE);
        findViewById(R.id.tvStoreInfoOwnerOnly).setVisibility(owner ? View.GONE : View.VISIBLE);
        // Non-owners always get locked fields. For owners the fields are left as they are, and
        // only a tap on the edit row unlocks them.
        if (!owner) setStoreInfoEditable(false);
    }

    /** Toggle Store Information between read-only and editable. */
    private void setStoreInfoEditable(boolean editable) {
        etProfileStoreName.setEnabled(editable);
        etProfileAddress.setEnabled(editable);
        etProfilePhone.setEnabled(editable);
        etProfileHours.setEnabled(editable);
        // Focus moves to the store name only when unlocking, so the owner can start typing right
        // away.
        if (editable) etProfileStoreName.requestFocus();
    }

    private void loadProfilePhoto() {
        PantryGoApiClient.getProfilePhoto(photo -> {
            // A null photo leaves the image view with whatever it already shows.
            if (photo != null) ProfilePhotoHelper.showCircular(ivProfilePhoto, photo);
        });
    }

    private void onPhotoPicked(Uri uri) {
        // GetContent delivers null when the user backs out of the picker without choosing.
        if (uri == null) return;
        Bitmap photo = ProfilePhotoHelper.readAndShrink(this, uri);
        if (photo == null) {
            Toast.makeText(this, "Couldn't read that image", Toast.LENGTH_SHORT).show();
            return;
        }
        // The photo is shown before the upload starts. If the upload fails, the local image stays
        // on screen and only a toast reports the error.
        ProfilePhotoHelper.showCircular(ivProfilePhoto, photo);
        ProfilePhotoHelper.upload(photo, new PantryGoApiClient.Callback() {
            @Override
            public void onSuccess() {
                Toast.makeText(ProfileActivity.this, "Profile photo updated", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(String message) {
                Toast.makeText(ProfileActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void signOut() {
        // The session is cleared before LoginActivity starts. NEW_TASK with CLEAR_TASK then
        // empties the whole back stack, so Back cannot return to signed-in screens.
        PantryGoApiClient.clearSession();
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
