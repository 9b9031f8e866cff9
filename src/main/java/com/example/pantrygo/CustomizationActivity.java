/*
 * Shows and edits the store's customization: a theme, a logo, which categories it sells and a
 * default markup. The screen loads the current settings from the server, holds the edits in fields
 * (the colour pair, the standard/sold arrays and the custom list) and sends them all in one body
 * when Save is tapped. Logo uploads and removals go to the server at once and are not part of that
 * body. Save stays off until a load succeeds. In setup mode a static counter marks the screen as
 * open, and a successful save also finishes setup and replaces the task with the dashboard.
 */
package com.example.pantrygo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Owner screen for the store's branding and defaults: theme colours, logo, the standard and
 * custom categories the store sells and the default markup
 * (GET/PUT /api/customization, PUT/DELETE /api/customization/logo).
 *
 * <p>Opened with the "setup" extra set to true it is the first-run step after verification:
 * saving then also marks the setup done (POST /api/customization/setup-done) and opens the
 * dashboard.</p>
 */
public class CustomizationActivity extends AppCompatActivity {

    /** Primary/accent pairs offered as themes. The first is the app's own green. */
    private static final String[][] THEMES = {
            {"#033f24", "#198754"},
            {"#0d3b66", "#1f6feb"},
            {"#6b1d1d", "#c0392b"},
            {"#5a3410", "#d35400"},
            {"#3d1f5c", "#8e44ad"},
            {"#16323b", "#0e7490"}
    };
    /**
     * Parallel to THEMES by index: showThemes reads THEME_NAMES[i] for each THEMES[i], so the two
     * arrays must keep the same length and order.
     */
    private static final String[] THEME_NAMES = {"Green", "Blue", "Red", "Orange", "Purple", "Teal"};

    /** Colours handed to new custom categories in turn. */
    private static final String[] CUSTOM_COLORS = {
            "#2a5d8f", "#b03a2e", "#16798a", "#6a44a6", "#b4560f", "#a8336b", "#8a6a05", "#5c6670"
    };

    /** Instances open in setup mode; see {@link #isSettingUp()}. */
    private static int setupOpen = 0;

    /**
     * True while the first-run customization (opened with "setup" = true) is on screen, so a
     * "store not verified" reply doesn't pull the owner away from it.
     */
    public static boolean isSettingUp() {
        // setupOpen is static, so it is shared by every instance. It goes up in onCreate only
        // after the role check passes and down in onDestroy only when setupMode is set. A rejected
        // non-setup instance therefore never touches it, and the count stays balanced.
        return setupOpen > 0;
    }

    /**
     * Registered in a field initializer, so registration happens while the activity is being
     * constructed, which the activity-result API requires. GetContent hands onLogoPicked the
     * chosen Uri, or null.
     */
    private final ActivityResultLauncher<String> logoPicker =
            registerForActivityResult(new ActivityResultContracts.GetContent(), this::onLogoPicked);

    /**
     * Read once from the "setup" extra in onCreate. It decides the title and back button, the
     * counter, and what a successful save does.
     */
    private boolean setupMode;

    private GridLayout gridThemes;
    private ImageView ivLogoPreview;
    private Button btnPickLogo, btnRemoveLogo, btnSave;
    private LinearLayout listStandard, listCustom;
    private EditText etNewCategory, etDefaultMarkup;

    /**
     * The pair currently selected on screen and sent on save. It starts as the first theme until
     * show() replaces it with the loaded values.
     */
    private String primaryHex = THEMES[0][0];
    private String accentHex = THEMES[0][1];
    /** The colours as loaded, kept so they stay selectable after picking another theme. */
    private String loadedPrimary = THEMES[0][0];
    private String loadedAccent = THEMES[0][1];
    /** Each standard category's stored entry (or a fresh one), and whether the store sells it. */
    private final JSONObject[] standard = new JSONObject[CategoryMapper.CATEGORIES.length];
    private final boolean[] sold = new boolean[CategoryMapper.CATEGORIES.length];
    /**
     * Entries are the same JSONObjects that pickIcon edits in place, so an icon change needs no
     * extra bookkeeping before save.
     */
    private final List<JSONObject> custom = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupMode = getIntent().getBooleanExtra("setup", false);
        // Setup mode is opened only after the server confirmed the owner, so only the Profile
        // entry checks the role here.
        if (!setupMode && !PantryGoApiClient.isAdmin()) {
            Toast.makeText(this, "Only the store owner can customize the store",
                    Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        if (setupMode) setupOpen++;
        setContentView(R.layout.activity_customization);
        // The top bar is pushed below the status bar by margin, and the save bar is lifted above
        // the navigation bar by padding.
        EdgeInsets.applyToTopBarMargin(this, R.id.headerLayout);
        EdgeInsets.applyToBottomNav(this, R.id.saveBar);

        gridThemes = findViewById(R.id.gridThemes);
        // The swatches show the choices themselves, so the app-wide recolouring leaves them alone.
        gridThemes.setTag(R.id.pg_no_theme, Boolean.TRUE);
        ivLogoPreview = findViewById(R.id.ivLogoPreview);
        btnPickLogo = findViewById(R.id.btnPickLogo);
        btnRemoveLogo = findViewById(R.id.btnRemoveLogo);
        listStandard = findViewById(R.id.listStandard);
        listCustom = findViewById(R.id.listCustom);
        etNewCategory = findViewById(R.id.etNewCategory);
        etDefaultMarkup = findViewById(R.id.etDefaultMarkup);
        btnSave = findViewById(R.id.btnSave);

        View back = findViewById(R.id.btnBack);
        if (setupMode) {
            // Setup is the only screen in its task; there is nothing to go back to.
            back.setVisibility(View.GONE);
            ((TextView) findViewById(R.id.tvCustomizationTitle)).setText("Set up your store");
            ((TextView) findViewById(R.id.tvCustomizationSubtitle)).setText(
                    "Pick your colours, logo and the categories you sell. You can change them "
                            + "later in Profile > Customization.");
            btnSave.setText("Finish Setup");
        } else {
            back.setOnClickListener(v -> finish());
        }

        // Only images are offered; the result arrives in onLogoPicked through logoPicker.
        btnPickLogo.setOnClickListener(v -> logoPicker.launch("image/*"));
        btnRemoveLogo.setOnClickListener(v -> confirmRemoveLogo());
        findViewById(R.id.btnAddCategory).setOnClickListener(v -> addCustomCategory());
        btnSave.setOnClickListener(v -> save());

        // Called last, after every view and listener is bound, because show() writes into those
        // views.
        load();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (setupMode) setupOpen--;
    }

    // ── Loading ─────────────────────────────────────────────────────────────

    private void load() {
        // Save stays off until the current settings are shown, so nothing unloaded is written back.
        btnSave.setEnabled(false);
        // The callback can arrive after the screen has closed, so both branches return early when
        // it is finishing or destroyed.
        PantryGoApiClient.getCustomization(new PantryGoApiClient.JsonCallback() {
            @Override
            public void onSuccess(JSONObject customization) {
                if (isFinishing() || isDestroyed()) return;
                show(customization);
                btnSave.setEnabled(true);
            }

            @Override
            public void onFailure(String message) {
                if (isFinishing() || isDestroyed()) return;
                // Not cancelable, so the owner must either retry or leave. Try Again runs load()
                // again, which turns Save off again until that load succeeds.
                new AlertDialog.Builder(CustomizationActivity.this)
                        .setTitle("Couldn't load your store settings")
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton("Try Again", (d, w) -> load())
                        .setNegativeButton("Close", (d, w) -> finish())
                        .show();
            }
        });
    }

    private void show(JSONObject c) {
        // Missing keys fall back to the first theme. The loaded pair is copied into
        // loadedPrimary/loadedAccent so showThemes can still offer it later.
        primaryHex = c.optString("primaryColor", THEMES[0][0]);
        accentHex = c.optString("accentColor", THEMES[0][1]);
        loadedPrimary = primaryHex;
        loadedAccent = accentHex;
        showThemes();

        boolean hasLogo = c.optBoolean("hasLogo", false);
        // Shows the bundled logo first, but with Remove already visible when hasLogo is true. The
        // stored logo then replaces it when getCustomizationLogo delivers a non-null bitmap.
        showLogo(null, hasLogo);
        if (hasLogo) {
            PantryGoApiClient.getCustomizationLogo(bitmap -> {
                if (bitmap != null && !isDestroyed()) ivLogoPreview.setImageBitmap(bitmap);
            });
        }

        // Cleared so that a second load (Try Again) does not append the stored custom categories
        // twice.
        custom.clear();
        JSONArray categories = c.optJSONArray("categories");
        // No list means the built-in categories, as StoreCustomization reads it.
        boolean none = categories == null || categories.length() == 0;
        for (int i = 0; i < standard.length; i++) {
            standard[i] = standardEntry(i);
            sold[i] = none;
        }
        if (!none) {
            for (int i = 0; i < categories.length(); i++) {
                JSONObject item = categories.optJSONObject(i);
                if (item == null) continue;
                String name = item.optString("name", "").trim();
                if (name.isEmpty()) continue;
                // A standard entry must both match a standard name case-insensitively and carry
                // builtIn true. An item with a standard name but builtIn missing or false goes to
                // the custom rows instead. The stored object replaces the fresh one, so its own
                // colour and icon go back out on save.
                int index = standardIndex(name);
                if (index >= 0 && item.optBoolean("builtIn", false)) {
                    standard[index] = item;
                    sold[index] = true;
                } else {
                    custom.add(item);
                }
            }
        }
        showStandard();
        showCustom();

        JSONObject pricing = c.optJSONObject("pricing");
        // Uses the stored defaultMarkupPercent when a pricing object exists, and
        // StoreCustomization.defaultMarkupPercent() otherwise.
        double markup = pricing != null
                ? pricing.optDouble("defaultMarkupPercent", StoreCustomization.defaultMarkupPercent())
                : StoreCustomization.defaultMarkupPercent();
        etDefaultMarkup.setText(MarkupFields.format(markup));
    }

    // ── Theme ───────────────────────────────────────────────────────────────

    private void showThemes() {
        gridThemes.removeAllViews();
        // The check uses the loaded pair, not the selection, so a "Current" card stays in the grid
        // even after another theme is tapped. Matching ignores case: "#033F24"/"#198754" counts as
        // the Green preset.
        boolean preset = false;
        for (String[] theme : THEMES) {
            if (theme[0].equalsIgnoreCase(loadedPrimary) && theme[1].equalsIgnoreCase(loadedAccent)) {
                preset = true;
            }
        }
        // Colours set some other way (e.g. on the website) stay selectable as "Current".
        if (!preset) gridThemes.addView(swatch("Current", loadedPrimary, loadedAccent));
        for (int i = 0; i < THEMES.length; i++) {
            gridThemes.addView(swatch(THEME_NAMES[i], THEMES[i][0], THEMES[i][1]));
        }
    }

    /** A card with the primary colour over the accent colour and the theme's name. */
    private View swatch(String name, String primary, String accent) {
        // Compared with the live selection, case-insensitively. This decides the thick black
        // border and the check mark on the label.
        boolean selected = primary.equalsIgnoreCase(primaryHex) && accent.equalsIgnoreCase(accentHex);

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(dp(6), dp(6), dp(6), dp(6));
        GradientDrawable frame = new GradientDrawable();
        frame.setColor(Color.WHITE);
        frame.setCornerRadius(dp(10));
        // The selected card gets a 3dp black stroke; the others get a 1dp light grey one.
        frame.setStroke(dp(selected ? 3 : 1), selected ? Color.BLACK : 0xFFCCCCCC);
        card.setBackground(frame);

        View top = new View(this);
        // Colours that fail to parse are drawn grey, so a bad stored value still gives a visible
        // card.
        top.setBackgroundColor(StoreCustomization.parseColor(primary, Color.GRAY));
        card.addView(top, new LinearLayout.LayoutParams(dp(72), dp(24)));
        View bottom = new View(this);
        bottom.setBackgroundColor(StoreCustomization.parseColor(accent, Color.GRAY));
        card.addView(bottom, new LinearLayout.LayoutParams(dp(72), dp(12)));

        TextView label = new TextView(this);
        label.setText(selected ? name + " ✓" : name);
        label.setTextColor(0xFF222222);
        label.setTextSize(12);
        label.setGravity(Gravity.CENTER);
        card.addView(label);

        GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
        lp.setMargins(dp(4), dp(4), dp(4), dp(4));
        card.setLayoutParams(lp);
        card.setClickable(true);
        card.setContentDescription(name + " theme");
        // Tapping only changes the selection; nothing is sent until save(). The grid is rebuilt so
        // the border and check mark move to this card.
        card.setOnClickListener(v -> {
            primaryHex = primary;
            accentHex = accent;
            showThemes();
        });
        return card;
    }

    // ── Logo ────────────────────────────────────────────────────────────────

    /** Shows the given logo, or the app logo when null; the remove button only with a logo. */
    private void showLogo(Bitmap logo, boolean hasLogo) {
        if (logo != null) {
            ivLogoPreview.setImageBitmap(logo);
        } else {
            ivLogoPreview.setImageResource(R.drawable.logo);
        }
        // The visibility follows hasLogo, not logo. In show() the button can appear while the
        // placeholder image is still shown.
        btnRemoveLogo.setVisibility(hasLogo ? View.VISIBLE : View.GONE);
    }

    private void onLogoPicked(Uri uri) {
        // Null when the picker was dismissed.
        if (uri == null) return;
        // Returns null when the image can't be read, and the owner gets a toast.
        Bitmap logo = ProfilePhotoHelper.readAndShrink(this, uri);
        if (logo == null) {
            Toast.makeText(this, "Couldn't read that image", Toast.LENGTH_SHORT).show();
            return;
        }
        // PNG keeps a transparent background; photos without one go as smaller JPEGs.
        boolean png = logo.hasAlpha();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        logo.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        String base64 = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);

        // Disabled until the upload answers, so a second pick can't start a parallel upload. Both
        // callbacks turn it back on.
        btnPickLogo.setEnabled(false);
        PantryGoApiClient.uploadCustomizationLogo(base64, png ? "image/png" : "image/jpeg",
                new PantryGoApiClient.JsonCallback() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        btnPickLogo.setEnabled(true);
                        // Shows the local bitmap that was just sent instead of fetching it back.
                        // Remove is made visible because the store now has a logo.
                        showLogo(logo, true);
                        StoreCustomization.refresh(true);
                        Toast.makeText(CustomizationActivity.this, "Logo updated",
                                Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure(String message) {
                        btnPickLogo.setEnabled(true);
                        Toast.makeText(CustomizationActivity.this, message, Toast.LENGTH_LONG).show();
                    }
                });
    }

    private void confirmRemoveLogo() {
        new AlertDialog.Builder(this)
                .setTitle("Remove logo?")
                .setMessage("The PantryGo logo will be shown instead.")
                .setPositiveButton("Remove", (d, w) -> {
                    // Disabled while the delete runs. Success hides the button and shows the
                    // bundled logo again.
                    btnRemoveLogo.setEnabled(false);
                    PantryGoApiClient.removeCustomizationLogo(new PantryGoApiClient.JsonCallback() {
                        @Override
                        public void onSuccess(JSONObject json) {
                            btnRemoveLogo.setEnabled(true);
                            showLogo(null, false);
                            StoreCustomization.refresh(true);
                            Toast.makeText(CustomizationActivity.this, "Logo removed",
                                    Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onFailure(String message) {
                            btnRemoveLogo.setEnabled(true);
                            Toast.makeText(CustomizationActivity.this, message,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    // ── Categories ──────────────────────────────────────────────────────────

    private static int standardIndex(String name) {
        // Linear, case-insensitive search over CategoryMapper.CATEGORIES. It returns the index of
        // the first match, or -1 for a name that isn't standard.
        for (int i = 0; i < CategoryMapper.CATEGORIES.length; i++) {
            if (CategoryMapper.CATEGORIES[i].equalsIgnoreCase(name)) return i;
        }
        return -1;
    }

    /**
     * Builds the entry a standard category gets when the store has none stored. Masking with
     * 0xFFFFFF drops the alpha byte before formatting, so 0xFF198754 becomes "#198754", in
     * lowercase hex.
     */
    private static JSONObject standardEntry(int index) {
        JSONObject o = new JSONObject();
        try {
            o.put("name", CategoryMapper.CATEGORIES[index]);
            // The built-in colour for it, as "#rrggbb".
            o.put("color", String.format("#%06x",
                    StoreCustomization.BUILT_IN_COLORS[index] & 0xFFFFFF));
            o.put("builtIn", true);
        } catch (JSONException ignored) {
        }
        return o;
    }

    /** One tick box per standard category: ticked means the store sells it. */
    private void showStandard() {
        listStandard.removeAllViews();
        for (int i = 0; i < CategoryMapper.CATEGORIES.length; i++) {
            final int index = i;
            CheckBox box = new CheckBox(this);
            box.setText(CategoryMapper.CATEGORIES[i]);
            box.setTextSize(15);
            box.setChecked(sold[i]);
            // The listener writes straight into sold[], so ticking needs no redraw; save() reads
            // the array.
            box.setOnCheckedChangeListener((b, checked) -> sold[index] = checked);
            listStandard.addView(box);
        }
    }

    /** Rows of the store's own categories: icon badge (tap to change), name, remove. */
    private void showCustom() {
        listCustom.removeAllViews();
        // Each row's badge and Remove listeners capture that row's JSONObject. Remove takes it out
        // of custom and rebuilds every row.
        for (JSONObject category : custom) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, dp(4), 0, dp(4));

            // The default "#5c6670" is the last CUSTOM_COLORS entry.
            int color = StoreCustomization.parseColor(
                    category.optString("color", "#5c6670"), Color.GRAY);
            ImageView badge = FoodIcons.badge(this,
                    category.optString("icon", FoodIcons.DEFAULT), color, dp(40));
            badge.setContentDescription("Change icon");
            badge.setOnClickListener(v -> pickIcon(category));
            row.addView(badge, new LinearLayout.LayoutParams(dp(40), dp(40)));

            TextView name = new TextView(this);
            name.setText(category.optString("name"));
            name.setTextSize(15);
            name.setTextColor(0xFF222222);
            name.setPadding(dp(12), 0, dp(12), 0);
            row.addView(name, new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

            TextView remove = new TextView(this);
            remove.setText("Remove");
            remove.setTextColor(0xFFC62828);
            remove.setPadding(dp(8), dp(8), dp(8), dp(8));
            remove.setOnClickListener(v -> {
                custom.remove(category);
                showCustom();
            });
            row.addView(remove);

            listCustom.addView(row);
        }
    }

    private void addCustomCategory() {
        // Trims and collapses runs of whitespace, so "  Baby   food " becomes "Baby food". The
        // length limit of 40 is then checked on the collapsed text.
        String name = etNewCategory.getText().toString().trim().replaceAll("\\s+", " ");
        if (name.isEmpty()) {
            etNewCategory.setError("Enter a category name");
            return;
        }
        if (name.length() > 40) {
            etNewCategory.setError("Use 40 characters or fewer");
            return;
        }
        // A standard name typed here is refused, case-insensitively, and the owner is pointed to
        // its tick box instead.
        if (standardIndex(name) >= 0) {
            etNewCategory.setError("That's a standard category; tick it above instead");
            return;
        }
        // The duplicate check ignores case, so "snacks" is refused when "Snacks" already exists.
        for (JSONObject c : custom) {
            if (c.optString("name").equalsIgnoreCase(name)) {
                etNewCategory.setError("You already have that category");
                return;
            }
        }
        JSONObject category = new JSONObject();
        try {
            category.put("name", name);
            // Colours cycle by the current count: with 0 custom categories the new one gets
            // "#2a5d8f", and with 9 it gets index 9 % 8 = 1, "#b03a2e". After removals a colour
            // can repeat.
            category.put("color", CUSTOM_COLORS[custom.size() % CUSTOM_COLORS.length]);
            category.put("builtIn", false);
            category.put("icon", FoodIcons.DEFAULT);
        } catch (JSONException ignored) {
        }
        custom.add(category);
        etNewCategory.setText("");
        showCustom();
    }

    /** A grid of every bundled food icon; tapping one sets it on the category. */
    private void pickIcon(JSONObject category) {
        // The badges in the picker are drawn in the category's own colour, so each choice looks as
        // it will in the row.
        int color = StoreCustomization.parseColor(
                category.optString("color", "#5c6670"), Color.GRAY);
        GridLayout grid = new GridLayout(this);
        grid.setColumnCount(4);
        grid.setPadding(dp(12), dp(12), dp(12), dp(12));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(grid);
        // Created before the cells are built so each cell's listener can dismiss it. It is shown
        // only after every cell is added.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Icon for " + category.optString("name"))
                .setView(scroll)
                .setNegativeButton("Cancel", null)
                .create();
        for (String key : FoodIcons.all()) {
            // Each icon is labelled with its name ("ti-burger" shows "burger").
            String name = key.startsWith("ti-") ? key.substring(3) : key;
            LinearLayout cell = new LinearLayout(this);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            cell.addView(FoodIcons.badge(this, key, color, dp(40)),
                    new LinearLayout.LayoutParams(dp(40), dp(40)));
            TextView label = new TextView(this);
            label.setText(name);
            label.setTextSize(10);
            label.setTextColor(0xFF222222);
            label.setGravity(Gravity.CENTER);
            cell.addView(label, new LinearLayout.LayoutParams(dp(56),
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.setMargins(dp(2), dp(4), dp(2), dp(4));
            cell.setLayoutParams(lp);
            cell.setClickable(true);
            cell.setContentDescription(name + " icon");
            cell.setOnClickListener(v -> {
                try {
                    // Writes into the same object that custom holds, then redraws the rows so the
                    // badge shows the new icon.
                    category.put("icon", key);
                } catch (JSONException ignored) {
                }
                dialog.dismiss();
                showCustom();
            });
            grid.addView(cell);
        }
        dialog.show();
    }

    // ── Saving ──────────────────────────────────────────────────────────────

    private void save() {
        // A parse failure becomes NaN, so one check covers blank, non-numeric and "NaN" input.
        // "Infinity" fails the > 1000 test. For example, "15" passes and "-5" is refused.
        double markup;
        try {
            markup = Double.parseDouble(etDefaultMarkup.getText().toString().trim());
        } catch (NumberFormatException e) {
            markup = Double.NaN;
        }
        if (Double.isNaN(markup) || markup < 0 || markup > 1000) {
            etDefaultMarkup.setError("Enter a markup from 0 to 1000");
            etDefaultMarkup.requestFocus();
            return;
        }

        JSONArray categories = new JSONArray();
        // Sold standard categories go first, in CategoryMapper order, and custom categories follow
        // in the order they were added.
        for (int i = 0; i < standard.length; i++) if (sold[i]) categories.put(standard[i]);
        for (JSONObject c : custom) categories.put(c);
        // An empty list reads back as "all standard categories", so it can't mean "none".
        if (categories.length() == 0) {
            Toast.makeText(this, "Choose at least one category", Toast.LENGTH_LONG).show();
            return;
        }

        JSONObject body = new JSONObject();
        try {
            body.put("primaryColor", primaryHex);
            body.put("accentColor", accentHex);
            body.put("categories", categories);
            body.put("pricing", new JSONObject().put("defaultMarkupPercent", markup));
        } catch (JSONException e) {
            Toast.makeText(this, "Internal error", Toast.LENGTH_SHORT).show();
            return;
        }

        // Off while the request runs. Failure and a non-setup success turn it back on. In setup
        // mode it stays off through finishSetup, and that method's failure branch turns it back
        // on.
        btnSave.setEnabled(false);
        PantryGoApiClient.saveCustomization(body, new PantryGoApiClient.JsonCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                // Picks the new colours, categories and markup up app-wide.
                StoreCustomization.refresh(true);
                if (setupMode) {
                    finishSetup();
                } else {
                    btnSave.setEnabled(true);
                    Toast.makeText(CustomizationActivity.this, "Customization saved",
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(String message) {
                btnSave.setEnabled(true);
                Toast.makeText(CustomizationActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /** Marks the first-run setup done, then opens the dashboard as a fresh task. */
    private void finishSetup() {
        PantryGoApiClient.finishCustomizationSetup(new PantryGoApiClient.JsonCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                // NEW_TASK together with CLEAR_TASK removes this screen's task, so Back from the
                // dashboard can't return to setup.
                Intent i = new Intent(CustomizationActivity.this, DashboardActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
                finish();
            }

            @Override
            public void onFailure(String message) {
                // The settings are saved; pressing Finish again saves them again and retries this.
                btnSave.setEnabled(true);
                Toast.makeText(CustomizationActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private int dp(int value) {
        // Scales by the screen density and rounds to the nearest pixel. At density 2.625, dp(6) =
        // round(15.75) = 16.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
