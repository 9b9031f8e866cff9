package com.example.pantrygo;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Landing screen for a signed-out user: "Get started" leads to the login screen, which links on
 * to sign-up and forgot-password.
 */
public class WelcomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The expiry notification opens this screen, and it is only posted while signed in;
        // a signed-in user goes straight on to the dashboard, as from the splash.
        if (PantryGoApiClient.isLoggedIn()) {
            startActivity(new Intent(this, DashboardActivity.class));
            finish();
            return;
        }
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_main);

        EdgeInsets.applyToTopBar(this, R.id.main);
        EdgeInsets.applyToBottomNav(this, R.id.bottomContainer);

        findViewById(R.id.btn_get_started).setOnClickListener(v ->
                startActivity(new Intent(this, LoginActivity.class)));
    }
}
