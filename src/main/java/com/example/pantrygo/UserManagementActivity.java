/*
 * Shows the staff accounts of the signed-in user's store and lets the user add or remove them. On
 * create it wires the back, add and bottom-nav buttons, then requests the profile for the store ID
 * and the staff list separately. The staff list is fetched again on resume, on each realtime
 * change notification, and after a successful add or remove. Each reply rebuilds the container
 * from scratch, so the rows reflect the latest reply to arrive. The add dialog writes the chosen
 * role into a shared field, which the create button reads when it sends the request.
 */
package com.example.pantrygo;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import java.util.List;

public class UserManagementActivity extends AppCompatActivity implements RealtimeClient.Listener {

    private LinearLayout containerStaff;
    private TextView     tvUmStoreId;
    /**
     * Role sent by the add dialog. It is reset to "Clerk" each time the dialog opens and changed
     * only by the two role cards.
     */
    private String selectedRole = "Clerk";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_management);

        EdgeInsets.applyToBottomNav(this, R.id.bottomNavigationView);
        AssistantButton.attach(this, "User Management");
        EdgeInsets.applyToTopBarMargin(this, R.id.headerLayout);

        containerStaff = findViewById(R.id.containerStaff);
        tvUmStoreId    = findViewById(R.id.tvUmStoreId);

        // Passing zero for both transition arguments turns off the default animation, matching
        // goTo.
        findViewById(R.id.btnBack).setOnClickListener(v -> { finish(); overridePendingTransition(0, 0); });
        findViewById(R.id.btnAddStaff).setOnClickListener(v -> showAddStaffDialog());

        findViewById(R.id.navHome).setOnClickListener(v -> goTo(DashboardActivity.class));
        // Scan opens the dashboard, the same as Home.
        findViewById(R.id.navScan).setOnClickListener(v -> goTo(DashboardActivity.class));
        findViewById(R.id.navInventory).setOnClickListener(v -> goTo(InventoryActivity.class));
        findViewById(R.id.navCart).setOnClickListener(v -> goTo(CartActivity.class));
        findViewById(R.id.navProfile).setOnClickListener(v -> goTo(ProfileActivity.class));

        loadStoreId();
        loadStaff();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume follows onCreate, so a fresh launch requests the list twice.
        loadStaff();
    }

    @Override
    public void onRealtimeChange() {
        loadStaff();
    }

    private void goTo(Class<?> cls) {
        Intent i = new Intent(this, cls);
        // CLEAR_TOP with SINGLE_TOP reuses an instance of the target already in the back stack and
        // drops the activities above it, instead of stacking a new copy.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
        overridePendingTransition(0, 0);
    }

    private void loadStoreId() {
        PantryGoApiClient.getProfile(new PantryGoApiClient.ProfileCallback() {
            @Override public void onSuccess(UserProfile profile) {
                tvUmStoreId.setText(profile.storeId);
            }
            @Override public void onFailure(String message) {
                // Leave the ID blank if this fails.
            }
        });
    }

    private void loadStaff() {
        PantryGoApiClient.getStaffMembers(new PantryGoApiClient.StaffListCallback() {
            @Override public void onSuccess(List<StaffMember> staff) {
                populateStaffList(staff);
            }
            @Override public void onFailure(String message) {
                Toast.makeText(UserManagementActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Clears every row before inflating, so repeated reloads don't duplicate entries. An empty
     * list leaves the container empty.
     */
    private void populateStaffList(List<StaffMember> staff) {
        containerStaff.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);

        for (StaffMember member : staff) {
            // Passing the container with attachToRoot false gives the row the container's layout
            // params without adding it yet; addView below adds it.
            View row = inflater.inflate(R.layout.item_staff_member, containerStaff, false);

            // For example, username "sam" with isYou true shows "sam (You)".
            String usernameText = member.isYou ? member.username + " (You)" : member.username;
            ((TextView) row.findViewById(R.id.tvStaffUsername)).setText(usernameText);
            ((TextView) row.findViewById(R.id.tvStaffEmail)).setText(member.email);
            TextView roleView = row.findViewById(R.id.tvStaffRole);
            roleView.setText(member.role);

            View removeButton = row.findViewById(R.id.btnRemoveStaff);
            // INVISIBLE rather than GONE keeps the button's space, so this row lines up with the
            // others.
            if (member.isYou) {
                // Can't remove yourself.
                removeButton.setVisibility(View.INVISIBLE);
            } else {
                // The lambda captures this iteration's member, so each button removes the member
                // of its own row by id.
                removeButton.setOnClickListener(v -> confirmRemoveStaff(member));
            }

            containerStaff.addView(row);
        }
    }

    private void confirmRemoveStaff(StaffMember member) {
        // The remove request is sent only from "Remove"; Cancel just closes the dialog. On success
        // the list is fetched again rather than the row being dropped locally.
        new AlertDialog.Builder(this)
                .setTitle("Remove " + member.username + "?")
                .setMessage("They'll no longer be able to sign in to this store.")
                .setPositiveButton("Remove", (dialog, which) ->
                        PantryGoApiClient.removeStaffMember(member.id, new PantryGoApiClient.Callback() {
                            @Override public void onSuccess() {
                                Toast.makeText(UserManagementActivity.this, "Removed", Toast.LENGTH_SHORT).show();
                                loadStaff();
                            }
                            @Override public void onFailure(String message) {
                                Toast.makeText(UserManagementActivity.this, message, Toast.LENGTH_LONG).show();
                            }
                        }))
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void showAddStaffDialog() {
        // Reset so that a dialog reopened after picking Stockroom starts on Clerk. The card
        // backgrounds are not set here, so they start from the layout.
        selectedRole = "Clerk";
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Inflated with a null parent because the dialog supplies the view's window.
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_add_staff, null);
        builder.setView(v);
        AlertDialog dialog = builder.create();
        // A transparent window background lets the layout's own background show without the
        // default dialog frame.
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        LinearLayout cardClerk       = v.findViewById(R.id.cardRoleClerk);
        LinearLayout cardStockroom   = v.findViewById(R.id.cardRoleStockroom);
        EditText     etUsername      = v.findViewById(R.id.etStaffUsername);
        EditText     etEmail         = v.findViewById(R.id.etStaffEmail);
        EditText     etPassword      = v.findViewById(R.id.etStaffPassword);
        ImageView    ivTogglePassword = v.findViewById(R.id.ivToggleStaffPassword);
        PasswordFieldHelper.attachToggle(etPassword, ivTogglePassword);

        cardClerk.setOnClickListener(vw -> {
            selectedRole = "Clerk";
            cardClerk.setBackgroundResource(R.drawable.bg_option_card_selected);
            cardStockroom.setBackgroundResource(R.drawable.bg_option_card);
        });
        cardStockroom.setOnClickListener(vw -> {
            selectedRole = "Stockroom";
            cardStockroom.setBackgroundResource(R.drawable.bg_option_card_selected);
            cardClerk.setBackgroundResource(R.drawable.bg_option_card);
        });

        v.findViewById(R.id.btnCancelAddStaff).setOnClickListener(vw -> dialog.dismiss());

        AppCompatButton btnCreate = v.findViewById(R.id.btnCreateStaffAccount);
        btnCreate.setOnClickListener(vw -> {
            // Username and email are trimmed, but the password is sent exactly as typed.
            String username = etUsername.getText().toString().trim();
            String email    = etEmail.getText().toString().trim();
            String password = etPassword.getText().toString();

            // Checks run in order and return at the first failure, so only one field shows an
            // error per tap.
            if (TextUtils.isEmpty(username)) {
                etUsername.setError("Username is required"); return;
            }
            // Only requires an "@" somewhere, so "a@" passes.
            if (TextUtils.isEmpty(email) || !email.contains("@")) {
                etEmail.setError("A valid email is required"); return;
            }
            // "abcdef" fails for lacking a digit, "abc12" fails for length, and "abcde1" passes.
            if (password.length() < 6 || !password.matches(".*\\d.*")) {
                etPassword.setError("At least 6 characters, with a number"); return;
            }

            // Disabled while the request is pending so repeated taps don't send duplicates. It is
            // re-enabled only on failure, since success closes the dialog.
            btnCreate.setEnabled(false);
            PantryGoApiClient.addStaffMember(selectedRole, username, email, password,
                    new PantryGoApiClient.Callback() {
                        @Override public void onSuccess() {
                            Toast.makeText(UserManagementActivity.this, "Account created", Toast.LENGTH_SHORT).show();
                            dialog.dismiss();
                            loadStaff();
                        }
                        @Override public void onFailure(String message) {
                            btnCreate.setEnabled(true);
                            Toast.makeText(UserManagementActivity.this, message, Toast.LENGTH_LONG).show();
                        }
                    });
        });

        dialog.show();
    }
}
