/*
 * Shows a launch screen that fades and scales in the logo, then fades and slides up a tagline
 * whose word initials are bold and colored. After a fixed delay, a posted runnable opens the
 * dashboard when logged in or the welcome screen otherwise, then finishes this activity. onDestroy
 * removes the pending runnable so it can't fire once the screen is gone.
 */
package com.example.pantrygo;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Launcher splash: the PantryGo logo animating in with the tagline
 * "Point-of-sale And Near-expiry Tracking Resource for Your Grocery Operations"
 * (the first letters spell P-A-N-T-R-Y-G-O), which hands off to
 * {@link DashboardActivity} when logged in or {@link WelcomeActivity} otherwise.
 */
public class MainActivity extends AppCompatActivity {

    private static final long SPLASH_DURATION_MS = 1400;

    /**
     * A main-looper handler plus one stored Runnable instance, so removeCallbacks in onDestroy
     * cancels exactly the callback that was posted.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable proceed = this::proceed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        View logo = findViewById(R.id.ivSplashLogo);
        TextView tagline = findViewById(R.id.tvSplashTagline);
        tagline.setText(acronym());

        logo.setAlpha(0f);
        logo.setScaleX(0.88f);
        logo.setScaleY(0.88f);
        logo.animate()
                .alpha(1f).scaleX(1f).scaleY(1f)
                .setDuration(550)
                .setInterpolator(new DecelerateInterpolator())
                .start();

        // The tagline starts 350 ms in and finishes at 850 ms, before navigation at 1400 ms.
        tagline.setAlpha(0f);
        tagline.setTranslationY(16f);
        tagline.animate()
                .alpha(1f).translationY(0f)
                .setStartDelay(350)
                .setDuration(500)
                .setInterpolator(new DecelerateInterpolator())
                .start();

        handler.postDelayed(proceed, SPLASH_DURATION_MS);
    }

    /** P-A-N-T-R-Y-G-O, with each word's first letter green and bold. */
    static CharSequence acronym() {
        String[] words = {"Point-of-sale", "And", "Near-expiry", "Tracking",
                "Resource", "for", "Your", "Grocery", "Operations"};
        SpannableStringBuilder text = new SpannableStringBuilder();
        for (String word : words) {
            if (text.length() > 0) text.append(' ');
            int start = text.length();
            text.append(word);
            // "for" keeps plain styling; every other word gets bold, dark-green spans on its first
            // character only, giving eight highlighted initials.
            if (!word.equals("for")) {
                text.setSpan(new StyleSpan(Typeface.BOLD), start, start + 1,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                text.setSpan(new ForegroundColorSpan(0xFF1B5E20), start, start + 1,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return text;
    }

    private void proceed() {
        // Skips navigating if the activity is already finishing when the delay ends.
        if (isFinishing()) return;
        Class<?> next = PantryGoApiClient.isLoggedIn() ? DashboardActivity.class : WelcomeActivity.class;
        startActivity(new Intent(this, next));
        // Replaces the default window transition with a cross-fade into the next screen.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(proceed);
        super.onDestroy();
    }
}
