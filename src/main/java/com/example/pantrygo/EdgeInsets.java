package com.example.pantrygo;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Keeps a screen's top bar below the status bar and its bottom navigation above the system
 * navigation bar when the app draws edge to edge.
 *
 * Each helper reads the view's own padding or margin once, before any insets arrive, so repeated
 * inset passes add the bar height to the layout's value instead of stacking onto it. The insets
 * are returned unconsumed, so other views still receive them.
 */
public final class EdgeInsets {

    private EdgeInsets() {
    }

    /** Adds the status-bar height to the top padding of the view {@code id}. */
    public static void applyToTopBar(Activity activity, int id) {
        View view = activity.findViewById(id);
        if (view == null) return;
        final int basePaddingTop = view.getPaddingTop();
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
            v.setPadding(v.getPaddingLeft(), basePaddingTop + bars.top,
                    v.getPaddingRight(), v.getPaddingBottom());
            return insets;
        });
    }

    /** Adds the status-bar height to the top margin of the view {@code id}. */
    public static void applyToTopBarMargin(Activity activity, int id) {
        View view = activity.findViewById(id);
        if (view == null || !(view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) return;
        final int baseMarginTop = ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin;
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            int wanted = baseMarginTop + bars.top;
            // Only a real change asks for a new layout.
            if (lp.topMargin != wanted) {
                lp.topMargin = wanted;
                v.setLayoutParams(lp);
            }
            return insets;
        });
    }

    /** Adds the navigation-bar height to the bottom padding of the view {@code id}. */
    public static void applyToBottomNav(Activity activity, int id) {
        View view = activity.findViewById(id);
        if (view == null) return;
        final int basePaddingBottom = view.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
            v.setPadding(v.getPaddingLeft(), v.getPaddingTop(),
                    v.getPaddingRight(), basePaddingBottom + bars.bottom);
            return insets;
        });
    }
}
