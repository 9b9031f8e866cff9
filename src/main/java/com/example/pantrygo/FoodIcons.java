/*
 * Maps string icon keys to bundled drawable resources and builds small badge views from them. The
 * map is a LinkedHashMap filled once in a static block, so all() returns keys in the order they
 * were put in. badge looks up a key and falls back to DEFAULT when it is absent. It tints the
 * glyph and sets a circular background in a lighter shade of the same color.
 */
package com.example.pantrygo;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.widget.ImageView;

import androidx.core.widget.ImageViewCompat;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bundled tintable food glyphs, keyed by string keys like "ti-burger".
 */
final class FoodIcons {

    /** Every bundled icon, in insertion order. */
    private static final Map<String, Integer> DRAWABLES = new LinkedHashMap<>();

    static {
        // Meals & cooking
        DRAWABLES.put("ti-bowl-spoon", R.drawable.ic_food_bowl_spoon);
        DRAWABLES.put("ti-bowl-chopsticks", R.drawable.ic_food_bowl_chopsticks);
        DRAWABLES.put("ti-soup", R.drawable.ic_food_soup);
        // Meat, fish & eggs
        DRAWABLES.put("ti-meat", R.drawable.ic_food_meat);
        DRAWABLES.put("ti-fish", R.drawable.ic_food_fish);
        DRAWABLES.put("ti-egg", R.drawable.ic_food_egg);
        // Produce
        DRAWABLES.put("ti-cherry", R.drawable.ic_food_cherry);
        DRAWABLES.put("ti-carrot", R.drawable.ic_food_carrot);
        DRAWABLES.put("ti-pepper", R.drawable.ic_food_pepper);
        DRAWABLES.put("ti-mushroom", R.drawable.ic_food_mushroom);
        // Fruit
        DRAWABLES.put("ti-apple", R.drawable.ic_food_apple);
        DRAWABLES.put("ti-lemon-2", R.drawable.ic_food_lemon_2);
        // Bread & fast food
        DRAWABLES.put("ti-bread", R.drawable.ic_food_bread);
        DRAWABLES.put("ti-pizza", R.drawable.ic_food_pizza);
        DRAWABLES.put("ti-burger", R.drawable.ic_food_burger);
        // Dairy
        DRAWABLES.put("ti-cheese", R.drawable.ic_food_cheese);
        DRAWABLES.put("ti-milk", R.drawable.ic_food_milk);
        // Drinks
        DRAWABLES.put("ti-coffee", R.drawable.ic_food_coffee);
        DRAWABLES.put("ti-beer", R.drawable.ic_food_beer);
        DRAWABLES.put("ti-bottle", R.drawable.ic_food_bottle);
        // Pantry
        DRAWABLES.put("ti-salt", R.drawable.ic_food_salt);
        // Snacks
        DRAWABLES.put("ti-ice-cream", R.drawable.ic_food_ice_cream);
        DRAWABLES.put("ti-cookie", R.drawable.ic_food_cookie);
        DRAWABLES.put("ti-candy", R.drawable.ic_food_candy);
    }

    /**
     * Must stay a key in DRAWABLES: badge unboxes its resource ID with no null check when the
     * requested key is absent.
     */
    static final String DEFAULT = "ti-bowl-spoon";

    private FoodIcons() {
    }

    /** All bundled icon keys, in insertion order. */
    static String[] all() {
        // toArray returns a fresh array on each call, so callers can change it without touching
        // the map.
        return DRAWABLES.keySet().toArray(new String[0]);
    }

    /**
     * Badge-style view: the glyph tinted with the given color over a light tint circle.
     * Unknown keys fall back to the default glyph.
     */
    static ImageView badge(Context context, String icon, int tint, int sizePx) {
        // A null key and an unknown key both return null from the map, so both fall back to the
        // default glyph.
        Integer drawable = DRAWABLES.get(icon);
        ImageView view = new ImageView(context);
        view.setImageResource(drawable != null ? drawable : DRAWABLES.get(DEFAULT));
        ImageViewCompat.setImageTintList(view, ColorStateList.valueOf(tint));
        // Padding is a fifth of sizePx on each side, e.g. 60 px gives 12 px and leaves 36 px for
        // the glyph when the view is laid out at that size.
        int pad = sizePx / 5;
        view.setPadding(pad, pad, pad, pad);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        // The oval's fill comes from StoreCustomization.lightTint applied to the tint, while the
        // glyph keeps the tint unchanged.
        circle.setColor(StoreCustomization.lightTint(tint));
        view.setBackground(circle);
        return view;
    }
}
