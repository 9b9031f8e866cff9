package com.example.pantrygo;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

/**
 * Last step of the forgot/change-password flow: the new password is sent with the identifier and
 * the code from {@link VerifyCodeActivity}, and the user then signs in with it. A wrong code is
 * reported by the server; Back returns to the code screen to fix it.
 */
public class ResetPasswordActivity extends AppCompatActivity {

    private EditText etNewPassword;
    private EditText etConfirmNewPassword;
    private AppCompatButton btnResetPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_reset_password);

        EdgeInsets.applyToTopBar(this, R.id.scroll);
        EdgeInsets.applyToBottomNav(this, R.id.main);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        etNewPassword = findViewById(R.id.etNewPassword);
        etConfirmNewPassword = findViewById(R.id.etConfirmNewPassword);
        btnResetPassword = findViewById(R.id.btnResetPassword);
        btnResetPassword.setOnClickListener(v -> attemptReset());
    }

    private void attemptReset() {
        String password = etNewPassword.getText().toString();
        String confirm = etConfirmNewPassword.getText().toString();
        // Same rule as sign-up and staff accounts.
        if (password.length() < 6 || !password.matches(".*\\d.*")) {
            etNewPassword.setError("At least 6 characters, with a number");
            etNewPassword.requestFocus();
            return;
        }
        if (!password.equals(confirm)) {
            etConfirmNewPassword.setError("Passwords don't match");
            etConfirmNewPassword.requestFocus();
            return;
        }

        String email = getIntent().getStringExtra("extra_email");
        String code = getIntent().getStringExtra("extra_code");
        btnResetPassword.setEnabled(false);
        PantryGoApiClient.resetPassword(email, code, password, new PantryGoApiClient.Callback() {
            @Override
            public void onSuccess() {
                Toast.makeText(ResetPasswordActivity.this,
                        "Password changed. Please log in with your new password.",
                        Toast.LENGTH_LONG).show();
                // Reached also from Privacy & Security while signed in: that session ends here,
                // so the login screen starts clean.
                if (PantryGoApiClient.isLoggedIn()) PantryGoApiClient.clearSession();
                Intent intent = new Intent(ResetPasswordActivity.this, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }

            @Override
            public void onFailure(String message) {
                btnResetPassword.setEnabled(true);
                Toast.makeText(ResetPasswordActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
