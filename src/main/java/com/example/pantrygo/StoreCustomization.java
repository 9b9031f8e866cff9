/*
 * Keeps one process-wide set of store branding (primary and accent colors, an optional logo, the
 * category list and a default markup) that init loads from SharedPreferences and refresh replaces
 * with JSON fetched from the server, downloading the logo when its version changed. apply walks an
 * activity's view tree and swaps the app's own green shades for the store colors, remembering each
 * view's original color in view tags so a later pass can put it back. Layout and focus listeners
 * rerun that pass on new views and on other windows. All state is static and shared; init must run
 * before refresh, which returns early while prefs is null. New settings reach the screen through
 * changed(), which reapplies them to the current activity and notifies it if it is a Listener.
 */
package com.example.pantrygo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inspector.WindowInspector;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.view.ViewCompat;
import androidx.core.widget.ImageViewCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the store's branding (colors, logo, categories, pricing defaults) and applies it to views.
 */
public final class StoreCustomization {
    private StoreCustomization() { }

    /**
     * Implemented by an activity that wants a callback after new settings were applied to it;
     * changed() calls it only on the current activity.
     */
    public interface Listener {
        void onCustomizationChanged();
    }

    /**
     * One category the store sells; defaults have builtIn true and a null icon, while categories
     * loaded from JSON fall back to "ti-bowl-spoon" when no icon is given.
     */
    public static final class Category {
        public final String name;
        public final int color;
        public final boolean builtIn;
        public final String icon;

        Category(String name, int color, boolean builtIn, String icon) {
            this.name = name;
            this.color = color;
            this.builtIn = builtIn;
            this.icon = icon;
        }
    }

    private static final String PREFS = "pantrygo_customization";
    private static final String PREF_JSON = "json";
    private static final String PREF_LOGO_VERSION = "logo_version";
    private static final String LOGO_FILE = "store_logo.png";
    /**
     * Unforced refresh calls within 30 seconds of the last started request are dropped.
     */
    private static final long REFRESH_EVERY_MS = 30_000L;

    private static final String DEFAULT_PRIMARY = "#033f24";
    private static final String DEFAULT_ACCENT = "#198754";
    private static final double DEFAULT_MARKUP_PERCENT = 20.0d;

    private static final String[] BUILT_IN_NAMES = CategoryMapper.CATEGORIES;
    /**
     * Read in parallel with BUILT_IN_NAMES by defaultCategories, so it needs at least as many
     * entries as CategoryMapper.CATEGORIES.
     */
    static final int[] BUILT_IN_COLORS = {
            0xFFB03A2E, 0xFFB4560F, 0xFF8A6A05, 0xFF2A5D8F,
            0xFF6A44A6, 0xFF7A4F2A, 0xFFA8336B, 0xFF16798A
    };

    /**
     * The app's own dark greens: a color equal to one of these is replaced by swap, and vector
     * icons drawn almost wholly near these get the accent tint.
     */
    private static final int[] DARK_GREENS = {
            0xFF1B5E20, 0xFF2E7D32, 0xFF0B4D2C, 0xFF235A42,
            0xFF0E5B35, 0xFF14522D, 0xFF0E5233, 0xFF0F5132, 0xFF115234, 0xFF033F24, 0xFF198754
    };

    /**
     * Pale greens, which replacement maps to a light tint of the accent instead of the accent or
     * primary itself.
     */
    private static final int[] LIGHT_GREENS = {
            0xFFE8F5E9, 0xFFC8E6C9, 0xFFD1E7DD, 0xFFC5EBE1
    };

    private static List<Category> categories = defaultCategories();
    private static double defaultMarkupPercent = DEFAULT_MARKUP_PERCENT;
    private static int primary;
    private static int accent;
    private static boolean customColors;
    private static boolean hasLogo;
    /**
     * Set by the first recolor pass that runs with custom colors and never cleared, so passes keep
     * running after a return to defaults and swap can restore the saved originals.
     */
    private static boolean everRecolored;
    /**
     * Server customization version, compared with the stored PREF_LOGO_VERSION to tell whether the
     * logo file on disk is current.
     */
    private static long version;
    private static Bitmap logo;

    /**
     * Weak keys let drawable constant states be collected even though their pixel analysis is
     * cached here.
     */
    private static final Map<Object, Boolean> GREEN_ICON_CACHE = new WeakHashMap<>();

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static SharedPreferences prefs;
    private static File logoFile;
    private static long lastRefresh;
    /**
     * True while a customization request is in flight; refresh returns early so requests never
     * overlap.
     */
    private static boolean refreshing;

    /**
     * Stored JSON that fails to parse falls back to defaults; the logo file is decoded only when
     * the stored settings say the store has a logo.
     */
    public static void init(Context context) {
        Context app = context.getApplicationContext();
        prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        logoFile = new File(app.getFilesDir(), LOGO_FILE);
        String json = prefs.getString(PREF_JSON, null);
        if (json != null) {
            try {
                load(new JSONObject(json));
            } catch (Exception ignored) {
                reset();
            }
        } else {
            reset();
        }
        if (hasLogo && logoFile.exists()) {
            logo = BitmapFactory.decodeFile(logoFile.getAbsolutePath());
        }
    }

    /**
     * Setting lastRefresh to 0 lets the next refresh run without waiting out the throttle, and a
     * refresh still in flight no longer blocks it (a reply the session handlers took never comes).
     * everRecolored stays set, so the next apply pass restores the original greens on views that
     * were recolored.
     */
    public static void clear() {
        if (prefs != null) prefs.edit().clear().apply();
        if (logoFile != null && logoFile.exists()) logoFile.delete();
        reset();
        lastRefresh = 0L;
        refreshing = false;
    }

    /**
     * Restores the built-in defaults in memory only; prefs and everRecolored are left as they are.
     */
    private static void reset() {
        primary = Color.parseColor(DEFAULT_PRIMARY);
        accent = Color.parseColor(DEFAULT_ACCENT);
        customColors = false;
        hasLogo = false;
        version = 0L;
        logo = null;
        categories = defaultCategories();
        defaultMarkupPercent = DEFAULT_MARKUP_PERCENT;
    }

    public static double defaultMarkupPercent() {
        return defaultMarkupPercent;
    }

    private static List<Category> defaultCategories() {
        List<Category> list = new ArrayList<>();
        for (int i = 0; i < BUILT_IN_NAMES.length; i++) {
            list.add(new Category(BUILT_IN_NAMES[i], BUILT_IN_COLORS[i], true, null));
        }
        return list;
    }

    /**
     * Color.parseColor throws on null or malformed input, so for example "#12" returns fallback
     * instead.
     */
    static int parseColor(String hex, int fallback) {
        try {
            return Color.parseColor(hex);
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Fields missing from the JSON take the defaults; a category with no object or a blank name is
     * skipped, and an unreadable category color becomes 0xFF5C6670.
     */
    private static void load(JSONObject obj) {
        String primaryHex = obj.optString("primaryColor", DEFAULT_PRIMARY);
        String accentHex = obj.optString("accentColor", DEFAULT_ACCENT);
        primary = parseColor(primaryHex, Color.parseColor(DEFAULT_PRIMARY));
        accent = parseColor(accentHex, Color.parseColor(DEFAULT_ACCENT));
        // Compares the raw hex text, ignoring case: "#033F24" counts as default, while an
        // unparseable primary that fell back to the default color still marks the colors as
        // custom.
        customColors = !DEFAULT_PRIMARY.equalsIgnoreCase(primaryHex)
                || !DEFAULT_ACCENT.equalsIgnoreCase(accentHex);
        hasLogo = obj.optBoolean("hasLogo", false);
        version = obj.optLong("version", 0L);
        JSONObject pricing = obj.optJSONObject("pricing");
        defaultMarkupPercent = pricing != null
                ? pricing.optDouble("defaultMarkupPercent", DEFAULT_MARKUP_PERCENT)
                : DEFAULT_MARKUP_PERCENT;

        List<Category> list = new ArrayList<>();
        JSONArray arr = obj.optJSONArray("categories");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject item = arr.optJSONObject(i);
                if (item == null) continue;
                String name = item.optString("name", "").trim();
                if (name.isEmpty()) continue;
                list.add(new Category(
                        name,
                        parseColor(item.optString("color"), 0xFF5C6670),
                        item.optBoolean("builtIn", false),
                        item.optString("icon", "ti-bowl-spoon")));
            }
        }
        // An empty or all-invalid list keeps the built-in categories rather than leaving the store
        // with none.
        categories = list.isEmpty() ? defaultCategories() : list;

        // When the server reports a logo, the current bitmap is kept until downloadLogo replaces
        // it.
        if (!hasLogo) logo = null;
    }

    /**
     * load assigns a new list instead of editing this one, so a view returned earlier keeps
     * showing the old categories.
     */
    public static List<Category> categories() {
        return Collections.unmodifiableList(categories);
    }

    public static String[] categoryNames() {
        String[] out = new String[categories.size()];
        for (int i = 0; i < out.length; i++) out[i] = categories.get(i).name;
        return out;
    }

    /** Case-insensitive lookup; returns the category's own name, or null if the store has none by that name. */
    public static String findCategory(String stored) {
        if (stored == null) return null;
        for (Category c : categories) {
            // Only stored is trimmed, so " Dairy " matches a category named "Dairy".
            if (c.name.equalsIgnoreCase(stored.trim())) return c.name;
        }
        return null;
    }

    public static boolean sells(String category) {
        return findCategory(category) != null;
    }

    public static int primaryColor() {
        return primary;
    }

    public static int accentColor() {
        return accent;
    }

    /**
     * lastRefresh is set when the request starts, so even a failed request makes unforced calls
     * wait out the 30-second window.
     */
    public static void refresh(boolean force) {
        if (prefs == null || !PantryGoApiClient.isLoggedIn() || refreshing) return;
        long now = System.currentTimeMillis();
        if (!force && now - lastRefresh < REFRESH_EVERY_MS) return;
        lastRefresh = now;
        refreshing = true;

        PantryGoApiClient.getCustomization(new PantryGoApiClient.JsonCallback() {
            @Override
            public void onSuccess(JSONObject body) {
                refreshing = false;
                // The "defaults" entry is dropped before comparing and storing, so a change only
                // inside it does not count as new settings.
                body.remove("defaults");
                String json = body.toString();
                // A logo kept from an older version (its download failed) doesn't count as current.
                if (json.equals(prefs.getString(PREF_JSON, null)) && (!hasLogo
                        || (logo != null && prefs.getLong(PREF_LOGO_VERSION, -1L) == version))) {
                    return;
                }
                // Saved before load so a restart with init sees the same settings even if the logo
                // download has not finished.
                prefs.edit().putString(PREF_JSON, json).apply();
                load(body);
                // downloadLogo calls changed() itself, so exactly one of the two branches updates
                // the screen.
                if (hasLogo && (logo == null
                        || prefs.getLong(PREF_LOGO_VERSION, -1L) != version)) {
                    downloadLogo();
                } else {
                    changed();
                }
            }

            @Override
            public void onFailure(String message) {
                refreshing = false;
            }
        });
    }

    /**
     * The version is captured when the request starts; a bitmap arriving after a newer refresh
     * changed version is dropped. changed() runs in every case. If writing the file throws,
     * PREF_LOGO_VERSION stays old and the next refresh downloads again.
     */
    private static void downloadLogo() {
        long wanted = version;
        PantryGoApiClient.getCustomizationLogo(bitmap -> {
            if (bitmap != null && wanted == version) {
                logo = bitmap;
                try (FileOutputStream out = new FileOutputStream(logoFile)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    prefs.edit().putLong(PREF_LOGO_VERSION, wanted).apply();
                } catch (Exception ignored) {
                }
            }
            changed();
        });
    }

    /**
     * Only the activity PantryGoApplication reports as current is updated; a finishing or
     * destroyed one is skipped.
     */
    private static void changed() {
        Activity a = PantryGoApplication.currentActivity();
        if (a == null || a.isFinishing() || a.isDestroyed()) return;
        apply(a);
        if (a instanceof Listener) ((Listener) a).onCustomizationChanged();
    }

    /**
     * Recolors the window, swaps the logo and installs the layout watcher. The pg_icon tag on the
     * decor view makes the focus listener get added once per window; 60 ms after the window loses
     * focus, recolorOtherWindows passes over every window's views.
     */
    public static void apply(Activity activity) {
        View root = activity.getWindow().getDecorView();
        recolorTree(root);
        applyLogo(activity);
        watch(root);

        if (root.getTag(R.id.pg_icon) == null) {
            root.setTag(R.id.pg_icon, Boolean.TRUE);
            root.getViewTreeObserver().addOnWindowFocusChangeListener(focused -> {
                if (!focused) MAIN.postDelayed(StoreCustomization::recolorOtherWindows, 60L);
            });
        }
    }

    /**
     * Installs one layout listener per root, marked by the pg_theme_listener tag. Each layout
     * removes the pending pass and posts it again 30 ms later, so a burst of layouts ends in a
     * single recolor.
     */
    private static void watch(View root) {
        if (root.getTag(R.id.pg_theme_listener) != null) return;
        Runnable pass = () -> recolorTree(root);
        ViewTreeObserver.OnGlobalLayoutListener ours = () -> {
            if (!customColors && !everRecolored) return;
            MAIN.removeCallbacks(pass);
            MAIN.postDelayed(pass, 30L);
        };
        root.setTag(R.id.pg_theme_listener, ours);
        root.getViewTreeObserver().addOnGlobalLayoutListener(ours);
    }

    /**
     * WindowInspector needs API 29 (Q); it lists the root views of every window in the process,
     * each of which is recolored and watched.
     */
    private static void recolorOtherWindows() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;
        if (!customColors && !everRecolored) return;
        try {
            for (View windowRoot : WindowInspector.getGlobalWindowViews()) {
                recolorTree(windowRoot);
                watch(windowRoot);
            }
        } catch (Exception ignored) {
        }
    }

    public static Bitmap storeLogo() {
        return hasLogo ? logo : null;
    }

    /**
     * The pg_logo_custom tag marks an ivLogo showing the store's bitmap, so when the logo goes
     * away only such views are set back to R.drawable.logo.
     */
    private static void applyLogo(Activity activity) {
        View v = activity.findViewById(R.id.ivLogo);
        if (!(v instanceof ImageView)) return;
        ImageView iv = (ImageView) v;
        if (hasLogo && logo != null) {
            iv.setImageBitmap(logo);
            iv.setTag(R.id.pg_logo_custom, Boolean.TRUE);
            iv.setContentDescription("Store logo");
        } else if (iv.getTag(R.id.pg_logo_custom) != null) {
            iv.setImageResource(R.drawable.logo);
            iv.setTag(R.id.pg_logo_custom, null);
        }
    }

    /**
     * With default colors this still runs once everRecolored is set; swap then returns each saved
     * original, which is how a cleared customization restores the greens.
     */
    private static void recolorTree(View root) {
        if (!customColors && !everRecolored) return;
        everRecolored = true;
        recolor(root);
    }

    /**
     * A pg_no_theme tag skips the view and its whole subtree, since it returns before the child
     * loop. Each color property uses its own pair of tags, so text, icon tint, card and background
     * are tracked apart; text takes the primary color, the rest take the accent.
     */
    private static void recolor(View v) {
        if (v.getTag(R.id.pg_no_theme) != null) return;

        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            Integer replacement = swap(v, R.id.pg_orig_text, R.id.pg_applied_text,
                    tv.getCurrentTextColor(), false);
            if (replacement != null) tv.setTextColor(replacement);
        }
        if (v instanceof ImageView) recolorIcon((ImageView) v);
        if (v instanceof ImageView) {
            ImageView iv = (ImageView) v;
            ColorStateList tint = ImageViewCompat.getImageTintList(iv);
            if (tint != null) {
                Integer replacement = swap(v, R.id.pg_orig_img_tint, R.id.pg_applied_img_tint,
                        tint.getDefaultColor(), true);
                if (replacement != null) {
                    ImageViewCompat.setImageTintList(iv, ColorStateList.valueOf(replacement));
                }
            }
        }
        // A CardView is colored through its card background; other views go through their
        // background drawable.
        if (v instanceof CardView) {
            CardView cv = (CardView) v;
            Integer replacement = swap(v, R.id.pg_orig_card, R.id.pg_applied_card,
                    cv.getCardBackgroundColor().getDefaultColor(), true);
            if (replacement != null) cv.setCardBackgroundColor(replacement);
        } else {
            recolorBackground(v);
        }
        ColorStateList bgTint = ViewCompat.getBackgroundTintList(v);
        if (bgTint != null) {
            Integer replacement = swap(v, R.id.pg_orig_bg_tint, R.id.pg_applied_bg_tint,
                    bgTint.getDefaultColor(), true);
            if (replacement != null) {
                ViewCompat.setBackgroundTintList(v, ColorStateList.valueOf(replacement));
            }
        }

        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) recolor(vg.getChildAt(i));
        }
    }

    /**
     * The pg_icon tag on an ImageView remembers the drawable last handled; when a different
     * drawable is showing, the tint set here is dropped and the new drawable is judged from
     * scratch.
     */
    private static void recolorIcon(ImageView iv) {
        Drawable current = iv.getDrawable();
        Object remembered = iv.getTag(R.id.pg_icon);
        if (remembered != null && remembered != current) {
            iv.setTag(R.id.pg_icon, null);
            ImageViewCompat.setImageTintList(iv, null);
            current = iv.getDrawable();
        }
        if (current == null) return;

        // An icon not yet handled here is left alone if it already has its own tint or does not
        // draw in the app's dark greens.
        if (iv.getTag(R.id.pg_icon) == null
                && (ImageViewCompat.getImageTintList(iv) != null
                || !isGreenIcon(iv.getContext(), current))) {
            return;
        }
        // With default colors the tint is removed, so the vector draws its own green again.
        ColorStateList want = customColors ? ColorStateList.valueOf(accent) : null;
        ColorStateList have = ImageViewCompat.getImageTintList(iv);
        boolean same = want == null ? have == null : have != null && have.getDefaultColor() == accent;
        if (!same) {
            ImageViewCompat.setImageTintList(iv, want);
        }
        iv.setTag(R.id.pg_icon, iv.getDrawable());
    }

    /**
     * Only drawables whose class name contains "Vector" qualify. An untinted copy is drawn at
     * 32×32 and opaque pixels (alpha at least 200) are counted; it is green when at least 8 are
     * inked and 95% of them are near DARK_GREENS, e.g. 400 inked needs 380 near. Results,
     * including failures as false, are cached per constant state, so drawables from one resource
     * share a result.
     */
    private static boolean isGreenIcon(Context context, Drawable drawable) {
        if (!drawable.getClass().getSimpleName().contains("Vector")) return false;
        Object key = drawable.getConstantState() != null ? drawable.getConstantState() : drawable;
        Boolean cached = GREEN_ICON_CACHE.get(key);
        if (cached != null) return cached;

        boolean green = false;
        try {
            int size = 32;
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The copy is mutated so clearing its tint does not touch the drawable shown on
            // screen.
            Drawable copy = drawable.getConstantState() != null
                    ? drawable.getConstantState().newDrawable(context.getResources()).mutate()
                    : drawable;
            copy.setTintList(null);
            copy.setBounds(0, 0, size, size);
            copy.draw(canvas);

            int inked = 0, darkGreen = 0;
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    int px = bitmap.getPixel(x, y);
                    if (Color.alpha(px) >= 200) {
                        inked++;
                        if (isNear(px, DARK_GREENS)) darkGreen++;
                    }
                }
            }
            bitmap.recycle();
            green = inked >= 8 && darkGreen >= inked * 0.95;
        } catch (Exception ignored) {
        }
        GREEN_ICON_CACHE.put(key, green);
        return green;
    }

    /**
     * Squared RGB distance under 900, i.e. under 30, with alpha ignored: a pixel 17 off in each
     * channel gives 867 and is near, 18 off gives 972 and is not.
     */
    private static boolean isNear(int px, int[] palette) {
        for (int c : palette) {
            int dr = Color.red(px) - Color.red(c);
            int dg = Color.green(px) - Color.green(c);
            int db = Color.blue(px) - Color.blue(c);
            if (dr * dr + dg * dg + db * db < 900) return true;
        }
        return false;
    }

    /**
     * A plain color background goes through setBackgroundColor; otherwise only a GradientDrawable
     * with a solid color found by findShape is changed.
     */
    private static void recolorBackground(View v) {
        Drawable bg = v.getBackground();
        if (bg == null) return;
        if (bg instanceof ColorDrawable) {
            Integer replacement = swap(v, R.id.pg_orig_bg, R.id.pg_applied_bg,
                    ((ColorDrawable) bg).getColor(), true);
            if (replacement != null) v.setBackgroundColor(replacement);
            return;
        }
        GradientDrawable gd = findShape(bg);
        if (gd == null || gd.getColor() == null) return;
        Integer replacement = swap(v, R.id.pg_orig_bg, R.id.pg_applied_bg,
                gd.getColor().getDefaultColor(), true);
        if (replacement == null) return;

        // Mutating first keeps the new color on this view's drawable instead of the state shared
        // with other views using the same resource.
        bg.mutate();
        GradientDrawable own = findShape(bg);
        if (own != null) own.setColor(replacement);
        v.invalidate();
    }

    /**
     * For a StateListDrawable only the drawable of the current state is searched; for a
     * LayerDrawable the first direct layer that is a solid-color GradientDrawable wins, and nested
     * layers are not searched.
     */
    private static GradientDrawable findShape(Drawable d) {
        if (d instanceof GradientDrawable) return (GradientDrawable) d;
        if (d instanceof StateListDrawable) {
            Drawable current = d.getCurrent();
            return current == d || current == null ? null : findShape(current);
        }
        if (d instanceof LayerDrawable) {
            LayerDrawable ld = (LayerDrawable) d;
            for (int i = 0; i < ld.getNumberOfLayers(); i++) {
                Drawable layer = ld.getDrawable(i);
                if (layer instanceof GradientDrawable
                        && ((GradientDrawable) layer).getColor() != null) {
                    return (GradientDrawable) layer;
                }
            }
        }
        return null;
    }

    /**
     * Picks the color for one view property and records the app green it started as (origKey) and
     * the color last set (appliedKey). A current app green becomes the base; a current color equal
     * to the last applied one means the view still shows our color, so the saved base is used;
     * anything else was set by other code, so the tags are cleared and nothing changes. Example:
     * text 0xFF033F24 with primary 0xFFAA0000 returns 0xFFAA0000; the next pass finds it in
     * appliedKey and returns null; after clear() it returns 0xFF033F24.
     */
    private static Integer swap(View v, int origKey, int appliedKey, int current,
                                boolean containers) {
        Object saved = v.getTag(origKey);
        Object lastUsed = v.getTag(appliedKey);

        int base;
        if (isAppGreen(current)) {
            base = current;
        } else if (saved instanceof Integer && lastUsed instanceof Integer
                && (Integer) lastUsed == current) {
            base = (Integer) saved;
        } else {
            if (saved != null) {
                v.setTag(origKey, null);
                v.setTag(appliedKey, null);
            }
            return null;
        }

        int next = customColors ? replacement(base, containers) : base;
        v.setTag(origKey, base);
        v.setTag(appliedKey, next);
        // Null also means the property already shows the wanted color, so callers skip the setter.
        return next != current ? next : null;
    }

    /**
     * Alpha is forced to full before the exact compare, so 0x80198754 still counts as the app
     * green 0xFF198754.
     */
    private static boolean isAppGreen(int color) {
        int rgb = 0xFF000000 | color;
        for (int c : DARK_GREENS) if (c == rgb) return true;
        for (int c : LIGHT_GREENS) if (c == rgb) return true;
        return false;
    }

    /**
     * The base alpha is kept: with accent 0xFF0000AA and containers true, 0x80198754 becomes
     * 0x800000AA, while a pale green becomes the light tint of the accent at the same alpha.
     */
    private static int replacement(int base, boolean containers) {
        int alpha = base & 0xFF000000;
        int rgb = 0xFF000000 | base;
        for (int pale : LIGHT_GREENS) {
            if (pale == rgb) return (lightTint(accent) & 0x00FFFFFF) | alpha;
        }
        int color = containers ? accent : primary;
        return (color & 0x00FFFFFF) | alpha;
    }

    /**
     * Moves each channel the given fraction of the way toward the target and rounds; the result is
     * always opaque.
     */
    private static int mix(int base, int toward, float amount) {
        int r = Math.round(Color.red(base) + (Color.red(toward) - Color.red(base)) * amount);
        int gr = Math.round(Color.green(base) + (Color.green(toward) - Color.green(base)) * amount);
        int b = Math.round(Color.blue(base) + (Color.blue(toward) - Color.blue(base)) * amount);
        return Color.rgb(r, gr, b);
    }

    /**
     * 85% of the way to white: red 0xFFCC0000 gives r 204+51×0.85≈247 and g and b 255×0.85≈217,
     * i.e. 0xFFF7D9D9.
     */
    public static int lightTint(int color) {
        return mix(color, Color.WHITE, 0.85f);
    }
}
