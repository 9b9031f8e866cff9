/*
 * A privacy and security settings screen. Every user gets a back action, a change-password link
 * and a read-only view of the privacy policy. Admins also see rows for staff access and for
 * requesting account deletion. A deletion request goes through a confirmation dialog and is then
 * sent as a support ticket; nothing is deleted from the device.
 */
package com.example.pantrygo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class PrivacySecurityActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_security);

        EdgeInsets.applyToTopBar(this, R.id.headerLayout);

        findViewById(R.id.tvBack).setOnClickListener(v -> finish());

        // Password changes reuse the ForgotPasswordActivity flow.
        findViewById(R.id.rowChangePassword).setOnClickListener(v ->
                startActivity(new Intent(this, ForgotPasswordActivity.class)));

        findViewById(R.id.rowViewPolicy).setOnClickListener(v -> {
            Intent intent = new Intent(this, PrivacyPolicyActivity.class);
            intent.putExtra("view_only", true);
            startActivity(intent);
        });

        View rowStaffAccess = findViewById(R.id.rowStaffAccess);
        // For non-admins these rows keep the layout's default visibility and get no click
        // listener.
        if (PantryGoApiClient.isAdmin()) {
            rowStaffAccess.setVisibility(View.VISIBLE);
            rowStaffAccess.setOnClickListener(v ->
                    startActivity(new Intent(this, StaffAccessActivity.class)));
        }

        View rowDeleteAccount = findViewById(R.id.rowDeleteAccount);
        if (PantryGoApiClient.isAdmin()) {
            rowDeleteAccount.setVisibility(View.VISIBLE);
            rowDeleteAccount.setOnClickListener(v -> confirmDeletionRequest());
        }
    }

    /** Confirms, then submits an account/store deletion request to the admin. */
    private void confirmDeletionRequest() {
        // "Send Request" is the only path to sendDeletionRequest. Cancel has a null listener, so
        // it only dismisses the dialog.
        new AlertDialog.Builder(this)
                .setTitle("Request Account Deletion")
                .setMessage("This sends a request to the PantryGo administrator to "
                        + "permanently delete your account and your store's data - "
                        + "inventory, sales history, and staff accounts. It is not "
                        + "instant; the administrator reviews it first. This cannot be "
                        + "undone once processed.")
                .setPositiveButton("Send Request", (d, w) -> sendDeletionRequest())
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void sendDeletionRequest() {
        // A non-null store name is added in quotes; "Main" gives (\"Main\"). An empty name still
        // adds (\"\"), and null leaves the parenthesis out.
        String storeName = PantryGoApiClient.getStoreName();
        String message = "I am requesting that my PantryGo account and store"
                + (storeName != null ? " (\"" + storeName + "\")" : "")
                + " be permanently deleted, along with all associated inventory, "
                + "sales, and staff data.";

        // The category and subject are fixed strings. The ticket itself is the request, and the
        // screen stays open afterwards.
        PantryGoApiClient.submitSupportTicket(
                "Help Request", "Account and Login",
                "Account & Store Deletion Request", message,
                new PantryGoApiClient.Callback() {
                    @Override
                    public void onSuccess() {
                        Toast.makeText(PrivacySecurityActivity.this,
                                "Your request was sent to the PantryGo administrator for review.",
                                Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onFailure(String message) {
                        Toast.makeText(PrivacySecurityActivity.this, message,
                                Toast.LENGTH_LONG).show();
                    }
                });
    }
}
