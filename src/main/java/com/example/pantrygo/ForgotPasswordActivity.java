/*
 * Takes an email, phone or username and asks the server to send a one-time code for it. On success
 * it opens the code-verification screen, tagged with the forgot-password flow. Back closes the
 * screen and the sign-up link opens registration. System-bar insets are added on top of the
 * layout's own padding.
 */
package com.example.pantrygo;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class ForgotPasswordActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_forgot_password);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        View root = findViewById(R.id.main);
        // The layout padding is read once, before the listener is set. Each inset pass then adds
        // to these original values and does not stack on padding grown by an earlier pass.
        final int basePaddingLeft = root.getPaddingLeft();
        final int basePaddingTop = root.getPaddingTop();
        final int basePaddingRight = root.getPaddingRight();
        final int basePaddingBottom = root.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(
                    basePaddingLeft + systemBars.left,
                    basePaddingTop + systemBars.top,
                    basePaddingRight + systemBars.right,
                    basePaddingBottom + systemBars.bottom);
            // The insets are returned, not consumed, so child views still receive them.
            return insets;
        });

        findViewById(R.id.tvSignUp).setOnClickListener(v ->
                startActivity(new Intent(this, SignUpActivity.class)));

        EditText etEmail = findViewById(R.id.etEmailOrUsername);

        findViewById(R.id.btnForgotPassword).setOnClickListener(v -> {
            // Trimmed, so input made only of spaces counts as empty and never reaches the server.
            String emailOrUsername = etEmail.getText().toString().trim();
            if (TextUtils.isEmpty(emailOrUsername)) {
                etEmail.setError("Please enter your email, phone, or username");
                etEmail.requestFocus();
                return;
            }
            PantryGoApiClient.requestOtp(emailOrUsername, new PantryGoApiClient.Callback() {
                @Override
                public void onSuccess() {
                    Intent intent = new Intent(ForgotPasswordActivity.this, VerifyCodeActivity.class);
                    // The trimmed identifier that was sent to the server is forwarded with it. The
                    // extra keys and the flow value are plain string literals, so the receiving
                    // screen must read them under exactly these names.
                    intent.putExtra("extra_email", emailOrUsername);
                    intent.putExtra("extra_flow", "forgot_password");
                    startActivity(intent);
                }

                @Override
                public void onFailure(String message) {
                    // The client's message is shown as given, and the screen stays open so the
                    // user can correct the entry and retry.
                    Toast.makeText(ForgotPasswordActivity.this, message, Toast.LENGTH_LONG).show();
                }
            });
        });
    }
}
