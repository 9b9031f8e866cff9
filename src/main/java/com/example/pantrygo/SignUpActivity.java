package com.example.pantrygo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

/**
 * Creates a store owner's account (email, username, password), then hands the email on to the
 * code screen, which confirms it and signs the owner in.
 */
public class SignUpActivity extends AppCompatActivity {

    /** extra_flow value telling VerifyCodeActivity that the code confirms a new account. */
    static final String FLOW_SIGN_UP = "signup";

    private EditText etEmail;
    private EditText etUsername;
    private EditText etPassword;
    private EditText etConfirmPassword;
    private CheckBox cbTerms;
    private AppCompatButton btnSignUp;

    /**
     * The policy opened from the terms link returns RESULT_OK when accepted; declining clears the
     * box. Registered as a field initializer, before the activity is started.
     */
    private final ActivityResultLauncher<Intent> policyLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> cbTerms.setChecked(result.getResultCode() == Activity.RESULT_OK));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_sign_up);

        EdgeInsets.applyToTopBar(this, R.id.scroll);
        EdgeInsets.applyToBottomNav(this, R.id.layoutSignUp);

        ((TextView) findViewById(R.id.tvSignUpTagline)).setText(MainActivity.acronym());

        etEmail = findViewById(R.id.etEmail);
        etUsername = findViewById(R.id.etUsername);
        etPassword = findViewById(R.id.etPassword);
        etConfirmPassword = findViewById(R.id.etConfirmPassword);
        cbTerms = findViewById(R.id.cbTerms);
        PasswordFieldHelper.attachToggle(etPassword, findViewById(R.id.ivTogglePassword));
        PasswordFieldHelper.attachToggle(etConfirmPassword,
                findViewById(R.id.ivToggleConfirmPassword));

        findViewById(R.id.tvTermsAndConditions).setOnClickListener(v ->
                policyLauncher.launch(new Intent(this, PrivacyPolicyActivity.class)
                        .putExtra("view_only", false)));

        btnSignUp = findViewById(R.id.btnSignUp);
        btnSignUp.setOnClickListener(v -> attemptSignUp());

        // Reuses a login screen already below this one instead of stacking another.
        findViewById(R.id.tvLogIn).setOnClickListener(v -> {
            startActivity(new Intent(this, LoginActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
        });
    }

    private void attemptSignUp() {
        String email = etEmail.getText().toString().trim();
        String username = etUsername.getText().toString().trim();
        // Passwords are not trimmed, so spaces count, as for staff accounts.
        String password = etPassword.getText().toString();
        String confirm = etConfirmPassword.getText().toString();

        // Only the first problem is reported, in the order of the form.
        if (TextUtils.isEmpty(email) || !email.contains("@")) {
            etEmail.setError("A valid email is required");
            etEmail.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(username)) {
            etUsername.setError("Username is required");
            etUsername.requestFocus();
            return;
        }
        // Same rule as staff accounts (UserManagementActivity): "abc123" passes, "abcdef" fails.
        if (password.length() < 6 || !password.matches(".*\\d.*")) {
            etPassword.setError("At least 6 characters, with a number");
            etPassword.requestFocus();
            return;
        }
        if (!password.equals(confirm)) {
            etConfirmPassword.setError("Passwords don't match");
            etConfirmPassword.requestFocus();
            return;
        }
        if (!cbTerms.isChecked()) {
            Toast.makeText(this, "Please agree to the Terms and Privacy Policy",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        btnSignUp.setEnabled(false);
        PantryGoApiClient.signup(email, username, password, new PantryGoApiClient.Callback() {
            @Override
            public void onSuccess() {
                // Back from the code screen returns here with the form ready again.
                btnSignUp.setEnabled(true);
                Intent intent = new Intent(SignUpActivity.this, VerifyCodeActivity.class);
                intent.putExtra("extra_email", email);
                intent.putExtra("extra_flow", FLOW_SIGN_UP);
                startActivity(intent);
            }

            @Override
            public void onFailure(String message) {
                btnSignUp.setEnabled(true);
                Toast.makeText(SignUpActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
