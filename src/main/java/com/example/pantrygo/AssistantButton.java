package com.example.pantrygo;

import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

/**
 * A floating chat bubble that opens the PantryGo Assistant. Attached to a screen
 * by calling {@link #attach(AppCompatActivity, String)} from {@code onCreate}; drawn
 * over the page content and kept clear of the floating bottom nav bar.
 */
public class AssistantButton {

    private static final int SIZE_DP = 54;
    private static final int MARGIN_DP = 16;

    /**
     * Call after setContentView, because the bottom nav is looked up only once here; if it isn't
     * found yet, the button falls back to the system-bar insets for good.
     */
    public static void attach(AppCompatActivity activity, String pageName) {
        FrameLayout content = activity.findViewById(android.R.id.content);
        // With no content frame nothing is added and no unread listener is registered.
        if (content == null) return;

        float d = activity.getResources().getDisplayMetrics().density;
        int size = Math.round(SIZE_DP * d);
        int margin = Math.round(MARGIN_DP * d);
        int pad = Math.round(14 * d);

        ImageView fab = new ImageView(activity);
        fab.setImageResource(R.drawable.ic_chat);
        fab.setBackgroundResource(R.drawable.bg_assistant_fab);
        fab.setPadding(pad, pad, pad, pad);
        fab.setElevation(10 * d);
        fab.setContentDescription("Open the PantryGo Assistant");
        fab.setClickable(true);
        fab.setFocusable(true);
        fab.setOnClickListener(v -> {
            Intent intent = new Intent(activity, AssistantActivity.class);
            intent.putExtra("page", pageName);
            activity.startActivity(intent);
        });

        // The unread-message badge. It sits at the bubble's top-right corner
        // but is allowed to overhang it, so the holder below is made slightly
        // larger than the bubble instead of clipping the badge.
        int badgeOverhang = Math.round(6 * d);
        FrameLayout holder = new FrameLayout(activity);
        holder.setClipChildren(false);
        holder.addView(fab, new FrameLayout.LayoutParams(size, size, Gravity.BOTTOM | Gravity.START));

        TextView badge = new TextView(activity);
        badge.setBackgroundResource(R.drawable.bg_bell_badge);
        badge.setTextColor(Color.WHITE);
        badge.setTextSize(11);
        badge.setTypeface(badge.getTypeface(), android.graphics.Typeface.BOLD);
        badge.setGravity(Gravity.CENTER);
        badge.setMinWidth(Math.round(20 * d));
        badge.setPadding(Math.round(5 * d), 0, Math.round(5 * d), 0);
        badge.setElevation(12 * d);
        badge.setVisibility(View.GONE);
        holder.addView(badge,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Math.round(20 * d),
                        Gravity.TOP | Gravity.END));

        AdminChat.UnreadListener unreadListener = unread -> {
            // Counts above 9 show as "9+" so the text fits the badge's 20dp minimum width.
            badge.setText(unread > 9 ? "9+" : String.valueOf(unread));
            badge.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
            fab.setContentDescription(unread > 0
                    ? "Open the PantryGo Assistant - " + unread + " new message"
                        + (unread == 1 ? "" : "s") + " from the administrator"
                    : "Open the PantryGo Assistant");
        };
        AdminChat.addUnreadListener(unreadListener);
        // Removed on destroy because the listener holds this screen's badge and bubble views.
        activity.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY) {
                AdminChat.removeUnreadListener(unreadListener);
            }
        });

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size + badgeOverhang,
                size + badgeOverhang, Gravity.BOTTOM | Gravity.END);
        // Pull the bubble in from the edge by the amount the holder overhangs it,
        // so its right edge still lands the normal margin from the screen edge.
        lp.rightMargin = margin - badgeOverhang;
        lp.bottomMargin = margin;
        content.addView(holder, lp);

        // Float the button above the bottom nav bar when it's present; on pages
        // without one it rests a margin above the system navigation bar.
        View bottomNav = activity.findViewById(R.id.bottomNavigationView);
        if (bottomNav != null) {
            // Posted so the margin change happens after the current layout pass instead of inside
            // it. The bottom margin is the nav's height plus the margin: a 120px nav at density 2
            // gives 120 + 32 = 152px.
            bottomNav.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) ->
                    holder.post(() -> setBottomMargin(holder, (b - t) + margin)));
        } else {
            ViewCompat.setOnApplyWindowInsetsListener(holder, (v, insets) -> {
                Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                setBottomMargin(v, bars.bottom + margin);
                // The insets are returned unconsumed so other views still receive them.
                return insets;
            });
        }
    }

    private static void setBottomMargin(View view, int bottomMargin) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        // Skips an unchanged margin, because setLayoutParams requests a new layout and these
        // callbacks can fire repeatedly with the same values.
        if (lp.bottomMargin != bottomMargin) {
            lp.bottomMargin = bottomMargin;
            view.setLayoutParams(lp);
        }
    }
}
