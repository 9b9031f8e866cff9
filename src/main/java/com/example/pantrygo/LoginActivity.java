package com.example.pantrygo;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

/**
 * Sign-in with an email or username and a password. On success the signed-in account is sent to
 * the home its store allows (verification, first-run customization or the dashboard).
 */
public class LoginActivity extends AppCompatActivity {

    /** Set by PantryGoApiClient.openLogin when a sign-out notice had no screen to show on. */
    private static final String EXTRA_SUSPENDED_NOTICE = "suspendedNotice";

    private EditText etIdentifier;
    private EditText etPassword;
    private AppCompatButton btnLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_login);

        EdgeInsets.applyToTopBar(this, R.id.scroll);
        EdgeInsets.applyToBottomNav(this, R.id.llLogin);

        ((TextView) findViewById(R.id.tvLoginTagline)).setText(MainActivity.acronym());

        etIdentifier = findViewById(R.id.etUsername);
        etPassword = findViewById(R.id.etPassword);
        ImageView ivTogglePassword = findViewById(R.id.ivTogglePassword);
        PasswordFieldHelper.attachToggle(etPassword, ivTogglePassword);

        btnLogin = findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(v -> attemptLogin());

        findViewById(R.id.tvForgotPassword).setOnClickListener(v ->
                startActivity(new Intent(this, ForgotPasswordActivity.class)));
        findViewById(R.id.tvSignUp).setOnClickListener(v ->
                startActivity(new Intent(this, SignUpActivity.class)));

        // Shown once; a recreated screen (rotation) doesn't repeat it.
        String notice = getIntent().getStringExtra(EXTRA_SUSPENDED_NOTICE);
        if (savedInstanceState == null && !TextUtils.isEmpty(notice)) {
            showNotice("Can't use PantryGo", notice);
        }
    }

    private void attemptLogin() {
        // The identifier is trimmed; the password is sent exactly as typed.
        String identifier = etIdentifier.getText().toString().trim();
        String password = etPassword.getText().toString();
        if (TextUtils.isEmpty(identifier)) {
            etIdentifier.setError("Please enter your email or username");
            etIdentifier.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(password)) {
            etPassword.setError("Please enter your password");
            etPassword.requestFocus();
            return;
        }

        // Blocks repeat taps; re-enabled only on failure, because success leaves this screen.
        btnLogin.setEnabled(false);
        PantryGoApiClient.login(identifier, password, new PantryGoApiClient.Callback() {
            @Override
            public void onSuccess() {
                RealtimeClient.start();
                StoreVerificationActivity.openHome(LoginActivity.this);
            }

            @Override
            public void onFailure(String message) {
                btnLogin.setEnabled(true);
                Toast.makeText(LoginActivity.this, message, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onStaffBlocked(String message) {
                btnLogin.setEnabled(true);
                showNotice("Not available here", message);
            }
        });
    }

    private void showNotice(String title, String message) {
        if (isFinishing() || isDestroyed()) return;
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }
}
