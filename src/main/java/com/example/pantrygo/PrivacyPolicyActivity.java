package com.example.pantrygo;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

/**
 * The terms and privacy policy. With "view_only" true it is only read (Privacy &amp; Security);
 * otherwise (from sign-up) it ends with Accept, which returns RESULT_OK once the agreement box is
 * ticked, or Decline, which returns RESULT_CANCELED like Back.
 */
public class PrivacyPolicyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_privacy_policy);

        EdgeInsets.applyToTopBar(this, R.id.headerLayout);
        EdgeInsets.applyToBottomNav(this, R.id.main);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        boolean viewOnly = getIntent().getBooleanExtra("view_only", false);
        View bottomActionArea = findViewById(R.id.bottomActionArea);
        if (viewOnly) {
            bottomActionArea.setVisibility(View.GONE);
            return;
        }
        bottomActionArea.setVisibility(View.VISIBLE);

        CheckBox cbAgree = findViewById(R.id.cbAgree);
        View btnAccept = findViewById(R.id.btnAccept);
        // Accept stays off until the box is ticked; tapping the agreement text ticks it too.
        btnAccept.setEnabled(cbAgree.isChecked());
        cbAgree.setOnCheckedChangeListener((box, checked) -> btnAccept.setEnabled(checked));
        findViewById(R.id.agreementContainer).setOnClickListener(v -> cbAgree.toggle());

        btnAccept.setOnClickListener(v -> {
            setResult(RESULT_OK);
            finish();
        });
        findViewById(R.id.btnDecline).setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
    }
}
