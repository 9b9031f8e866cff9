package com.example.pantrygo;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import java.util.Locale;

/**
 * Takes the 6-digit code sent to "extra_email". What the code is for comes from "extra_flow":
 * "forgot_password" goes on to choosing a new password ({@link ResetPasswordActivity}); a
 * sign-up ({@link SignUpActivity#FLOW_SIGN_UP}) confirms the account, signs the owner in and opens
 * the first-run profile.
 */
public class VerifyCodeActivity extends AppCompatActivity {

    private static final String FLOW_FORGOT_PASSWORD = "forgot_password";
    private static final int CODE_LENGTH = 6;
    /** A new code can be asked for once this many seconds have passed since the last one. */
    private static final int RESEND_AFTER_SECONDS = 60;

    private final EditText[] boxes = new EditText[CODE_LENGTH];
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Kept in a field because removeCallbacks needs this same instance. */
    private final Runnable tick = this::tick;

    private String email;
    private String flow;
    private TextView tvTimer;
    private TextView tvResendCode;
    private AppCompatButton btnVerifyCode;
    private int secondsLeft;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_verify_code);

        EdgeInsets.applyToTopBar(this, R.id.scroll);
        EdgeInsets.applyToBottomNav(this, R.id.main);

        email = getIntent().getStringExtra("extra_email");
        flow = getIntent().getStringExtra("extra_flow");

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.tvSubtitle)).setText(
                "Enter the 6-digit code we sent for " + email + ".");

        int[] ids = {R.id.otp1, R.id.otp2, R.id.otp3, R.id.otp4, R.id.otp5, R.id.otp6};
        for (int i = 0; i < CODE_LENGTH; i++) {
            boxes[i] = findViewById(ids[i]);
        }
        for (int i = 0; i < CODE_LENGTH; i++) {
            wireBox(i);
        }

        tvTimer = findViewById(R.id.tvTimer);
        tvResendCode = findViewById(R.id.tvResendCode);
        tvResendCode.setOnClickListener(v -> resend());

        btnVerifyCode = findViewById(R.id.btnVerifyCode);
        btnVerifyCode.setOnClickListener(v -> verify());

        // The code was just sent by the previous screen.
        startResendCountdown();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(tick);
        super.onDestroy();
    }

    /** A digit moves on to the next box; Delete on an empty box goes back and clears the one before. */
    private void wireBox(int index) {
        EditText box = boxes[index];
        box.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 1 && index < CODE_LENGTH - 1) {
                    boxes[index + 1].requestFocus();
                }
            }
        });
        box.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN
                    && box.length() == 0 && index > 0) {
                boxes[index - 1].setText("");
                boxes[index - 1].requestFocus();
                return true;
            }
            return false;
        });
    }

    private String enteredCode() {
        StringBuilder code = new StringBuilder();
        for (EditText box : boxes) code.append(box.getText().toString().trim());
        return code.toString();
    }

    private void verify() {
        String code = enteredCode();
        if (!code.matches("\\d{" + CODE_LENGTH + "}")) {
            Toast.makeText(this, "Please enter the 6-digit code", Toast.LENGTH_SHORT).show();
            return;
        }

        if (FLOW_FORGOT_PASSWORD.equals(flow)) {
            // The code is checked by the server together with the new password; verifyOtp would
            // sign the user in as an owner, which a password reset must not do.
            Intent intent = new Intent(this, ResetPasswordActivity.class);
            intent.putExtra("extra_email", email);
            intent.putExtra("extra_code", code);
            startActivity(intent);
            return;
        }

        // Blocks repeat taps; re-enabled only on failure, because success leaves this screen.
        btnVerifyCode.setEnabled(false);
        PantryGoApiClient.verifyOtp(email, code, new PantryGoApiClient.Callback() {
            @Override
            public void onSuccess() {
                RealtimeClient.start();
                // A new owner fills in the profile first; that screen then opens the store's home.
                Intent intent = new Intent(VerifyCodeActivity.this, SetupProfileActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }

            @Override
            public void onFailure(String message) {
                btnVerifyCode.setEnabled(true);
                Toast.makeText(VerifyCodeActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void resend() {
        if (secondsLeft > 0) return;
        tvResendCode.setEnabled(false);
        PantryGoApiClient.requestOtp(email, new PantryGoApiClient.Callback() {
            @Override
            public void onSuccess() {
                Toast.makeText(VerifyCodeActivity.this, "A new code is on its way",
                        Toast.LENGTH_SHORT).show();
                for (EditText box : boxes) box.setText("");
                boxes[0].requestFocus();
                startResendCountdown();
            }

            @Override
            public void onFailure(String message) {
                tvResendCode.setEnabled(true);
                Toast.makeText(VerifyCodeActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void startResendCountdown() {
        secondsLeft = RESEND_AFTER_SECONDS;
        handler.removeCallbacks(tick);
        tick();
    }

    /** Runs once a second until the countdown reaches zero, then offers "Resend code". */
    private void tick() {
        if (secondsLeft > 0) {
            tvTimer.setText(String.format(Locale.US, "You can ask for a new code in %d:%02d",
                    secondsLeft / 60, secondsLeft % 60));
            tvResendCode.setEnabled(false);
            tvResendCode.setAlpha(0.4f);
            secondsLeft--;
            handler.postDelayed(tick, 1000);
        } else {
            tvTimer.setText("Didn't get the code?");
            tvResendCode.setEnabled(true);
            tvResendCode.setAlpha(1f);
        }
    }
}
