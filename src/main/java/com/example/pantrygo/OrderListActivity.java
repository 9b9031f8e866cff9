/*
 * Builds the store owner's reorder screen from one GET response. The response is parsed into
 * suppliers, items, category assignments and recent orders, and the screen is then built in code
 * as one card per supplier list, one card per unassigned category, a suppliers card and a history
 * card. Every change goes through run(), which allows only one request at a time and reloads the
 * list once the request succeeds. Quantities and ticks the owner has typed are kept per barcode in
 * edits, so they survive reloads and realtime refreshes until that line is sent.
 */
package com.example.pantrygo;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Realtime change notices trigger a quiet refetch that is applied only when the payload actually
 * differs from the last one seen.
 */
public class OrderListActivity extends AppCompatActivity implements RealtimeClient.Listener {
    /**
     * Colours are ARGB ints, and the alpha byte is always 0xff.
     */
    private static final int TABLE_HEAD_BG = 0xfff7f9f8; private static final int TABLE_HEAD_TEXT = 0xff5b6b62;
    private static final int TABLE_LINE = 0xffeef1ef; private static final int OUT_OF_STOCK = 0xffe07a73;
    /**
     * Column widths are in dp. addRows uses the same widths for the header and every row, so the
     * cells line up under their headings.
     */
    private static final int COL_CHECK_DP = 36;
    private static final int COL_ORDER_DP = 84;
    private static final int COL_STOCK_DP = 60;
    private static final int COL_LOW_DP = 44;

    /**
     * contactPerson and mobile go through textOf, so they are never null. contactLine depends on
     * this when it calls isEmpty.
     */
    private static final class Supplier { long id; String name, email; String contactPerson, mobile; }
    private static final class Item {
        /**
         * A supplierId of 0 means the response had no supplierId. No loaded supplier is expected
         * to match it, so the item falls into the unassigned-category cards.
         */
        String barcode, name, category, unit; int quantity, reorderPoint; long supplierId;
        boolean orderedRecently; String lastOrderedAt;
    }
    /**
     * Holds the owner's pending choice for one row. quantity is the trimmed text of the field,
     * which may be blank or non-numeric until collectLines checks it.
     */
    private static final class Edit { String quantity; boolean checked; }
    private final List<Supplier> suppliers = new ArrayList<>();
    private final List<Item> items = new ArrayList<>();
    private final Map<String, Long> categories = new LinkedHashMap<>();
    /**
     * Keyed by barcode. read() never clears this map, so typed values outlive each reload, and
     * only send() removes entries.
     */
    private final Map<String, Edit> edits = new HashMap<>();
    /**
     * Maps a list's regular supplier id to the id of the supplier it should go to instead. An
     * entry exists only while the owner has picked someone other than the regular supplier.
     */
    private final Map<Long, Long> sendTo = new HashMap<>();
    private final List<String> recentOrders = new ArrayList<>();
    private LinearLayout container;
    /**
     * Set while a run() request is in flight. It blocks further writes, sends, shares and realtime
     * refreshes.
     */
    private boolean busy;
    /**
     * Generation counter. Each fetch captures its value so that a response overtaken by a newer
     * fetch is dropped.
     */
    private int loadCount;
    /**
     * lastPayload is the raw JSON text of the last applied response. A realtime refresh that
     * returns the same text skips the rebuild.
     */
    private String storeName = "", storeAddress = "", storePhone = "", lastPayload = "";

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-admin closes the screen before any layout is set or request is made.
        if (!PantryGoApiClient.isAdmin()) {
            Toast.makeText(this, "Only the store owner can send orders", Toast.LENGTH_SHORT).show(); finish(); return;
        }
        setContentView(R.layout.activity_order_list); EdgeInsets.applyToTopBarMargin(this, R.id.headerLayout);
        container = findViewById(R.id.orderContainer); findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        load();
    }
    /**
     * Converts dp to pixels by rounding. For example, at density 2.0, dp(44) is 88 px, and at 1.5,
     * dp(1) rounds up to 2 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    @Override public void onRealtimeChange() {
        // Skips the refresh during a write, since run() reloads anyway once the write ends.
        // Otherwise it takes a new generation number for this fetch.
        if (busy) return; int mine = ++loadCount;
        PantryGoApiClient.reorderRequest("GET", "", null, new PantryGoApiClient.JsonCallback() {
            @Override public void onSuccess(JSONObject j) {
                // Drops the response if a later fetch has started, if a write began meanwhile, or
                // if the screen is closing. Applying it then would overwrite newer data or touch
                // dead views.
                if (mine != loadCount || busy || isFinishing() || isDestroyed()) return;
                String payload = j.toString(); if (payload.equals(lastPayload)) return;
                // Rebuilds with renderKeepingPlace rather than render, so a refresh arriving while
                // the owner types does not steal focus or jump the scroll.
                lastPayload = payload; read(j); renderKeepingPlace();
            }
            // Failures of this background refresh are ignored, and the current screen stays as it
            // is.
            @Override public void onFailure(String m) { }
        });
    }

    /** Rebuilds the rows, then puts the cursor back on the quantity being typed. */
    private void renderKeepingPlace() {
        // The focus has to be recorded before render() throws away every row view.
        View focused = getCurrentFocus();
        // The quantity fields carry a stable "qty:" plus barcode tag. This is how the same field
        // is found again in the newly built rows.
        Object tag = focused instanceof EditText ? focused.getTag() : null;
        int cursor = focused instanceof EditText ? ((EditText) focused).getSelectionStart() : 0;
        /** Keep the scroll position across the rebuild. */
        final View scroller = (View) container.getParent();
        // This assumes the container's parent is the scrolling view, and reads its offset before
        // the content is replaced.
        int scrollY = scroller.getScrollY();
        render();
        if (tag != null) {
            View again = container.findViewWithTag(tag);
            if (again instanceof EditText) {
                // The cursor is clamped to the new text length. The saved position could exceed it
                // if the edit text changed.
                again.requestFocus();
                ((EditText) again).setSelection(Math.min(cursor, ((EditText) again).length()));
            }
        }
        // Posting delays the scroll until the rebuilt rows have been laid out. Scrolling at once
        // would be clamped to the height of the empty container.
        scroller.post(() -> scroller.scrollTo(0, scrollY));
    }

    private void load() {
        // Bumps the generation so that any realtime fetch already in flight is discarded when it
        // returns. This response itself is always applied.
        loadCount++;
        PantryGoApiClient.reorderRequest("GET", "", null, new PantryGoApiClient.JsonCallback() {
            @Override public void onSuccess(JSONObject j) { lastPayload = j.toString(); read(j); render(); }
            // On failure, the list is replaced by the server's message, so stale rows are not left
            // showing.
            @Override public void onFailure(String m) { container.removeAllViews(); container.addView(note(m)); }
        });
    }
    /**
     * Replaces every server-derived list on each call but leaves edits and sendTo alone. Callers
     * must call render afterwards, because nothing here touches views.
     */
    private void read(JSONObject j) {
        suppliers.clear(); items.clear(); categories.clear(); recentOrders.clear();
        // textOf turns both a missing key and a JSON null into "". The store fields can then be
        // tested with isEmpty.
        storeName = textOf(j, "storeName"); storeAddress = textOf(j, "storeAddress"); storePhone = textOf(j, "storePhone");
        JSONArray sa = j.optJSONArray("suppliers");
        for (int i = 0; sa != null && i < sa.length(); i++) {
            JSONObject o = sa.optJSONObject(i); Supplier s = new Supplier();
            s.id = o.optLong("id"); s.name = o.optString("name"); s.email = o.optString("email");
            s.contactPerson = textOf(o, "contactPerson"); s.mobile = textOf(o, "mobile");
            suppliers.add(s);
        }
        JSONArray ia = j.optJSONArray("items");
        for (int i = 0; ia != null && i < ia.length(); i++) {
            JSONObject o = ia.optJSONObject(i); Item item = new Item();
            item.barcode = o.optString("barcode"); item.name = o.optString("name"); item.category = o.optString("category");
            // unit defaults to "pcs" when the key is absent.
            item.unit = o.optString("unit", "pcs"); item.quantity = o.optInt("quantity");
            item.reorderPoint = o.optInt("reorderPoint"); item.supplierId = o.optLong("supplierId", 0);
            // Counts as ordered recently only when lastOrderedAt is present and not null.
            item.orderedRecently = !o.isNull("lastOrderedAt");
            item.lastOrderedAt = textOf(o, "lastOrderedAt");
            items.add(item);
            /** Keep whatever the owner has typed on a refresh; only seed new rows.
             *  Items that were ordered recently start unticked. */
            if (!edits.containsKey(item.barcode)) {
                Edit e = new Edit();
                // A null or absent suggestion counts as 0. Any value of 0 or less leaves the field
                // blank, while 12 becomes "12".
                int suggested = o.isNull("suggestedOrder") ? 0 : o.optInt("suggestedOrder");
                e.quantity = suggested > 0 ? String.valueOf(suggested) : "";
                // A recently ordered item starts unticked, so it is not reordered by accident.
                e.checked = !item.orderedRecently;
                edits.put(item.barcode, e);
            }
        }
        JSONArray ca = j.optJSONArray("categories");
        // Category name maps to supplier id, in server order because the map is a LinkedHashMap. A
        // missing supplierId becomes 0 and shows as "Choose".
        for (int i = 0; ca != null && i < ca.length(); i++) { JSONObject o = ca.optJSONObject(i); categories.put(o.optString("name"), o.optLong("supplierId", 0)); }
        JSONArray ra = j.optJSONArray("recentOrders");
        for (int i = 0; ra != null && i < ra.length(); i++) {
            JSONObject o = ra.optJSONObject(i); int n = o.optInt("itemCount");
            // For example, itemCount 1 gives "… · 1 item · Printed", and any other count uses
            // "items".
            recentOrders.add(o.optString("orderNumber") + " · " + o.optString("supplierName") + " · " + n + (n == 1 ? " item" : " items") + " · " + actionLabel(o.optString("action")));
        }
    }

    /**
     * isNull is true for both absent keys and JSON null, so optional fields read as "" and never
     * as null.
     */
    private static String textOf(JSONObject o, String name) { return o.isNull(name) ? "" : o.optString(name); }

    private static String actionLabel(String a) {
        // Any action other than excel, print or pdf, including an empty one, is shown as
        // "Emailed".
        switch (a) { case "excel": return "Excel"; case "print": return "Printed"; case "pdf": return "PDF"; default: return "Emailed"; }
    }

    /**
     * Rebuilds the whole screen from the parsed lists. The Edit objects are reused, so checkbox
     * and field state come back exactly as left.
     */
    private void render() {
        container.removeAllViews();
        container.addView(note(items.isEmpty() ? "Nothing needs ordering right now."
                : "Quantities start from the suggested order. Change them or untick items, then choose who each list goes to in its Send to row (their saved email is used) and send or share it. A blank quantity means there are no recent sales, so type how many you need."));
        for (Supplier supplier : suppliers) {
            List<Item> own = new ArrayList<>();
            // Supplier lists follow the order of the suppliers array. A supplier with no items
            // gets no card, though it still appears under Suppliers.
            for (Item item : items) if (item.supplierId == supplier.id) own.add(item);
            if (own.isEmpty()) continue;
            LinearLayout card = card(); card.addView(title(supplier.name));
            String contact = contactLine(supplier);
            if (!contact.isEmpty()) card.addView(small(contact));
            addRows(card, own); addSendToRow(card, supplier, own); container.addView(card);
        }
        Map<String, List<Item>> groups = new LinkedHashMap<>();
        for (Item item : items) {
            // Items whose supplierId matches no loaded supplier are grouped by category name, in
            // the order each category first appears.
            if (findSupplier(item.supplierId) != null) continue;
            if (!groups.containsKey(item.category)) groups.put(item.category, new ArrayList<>());
            groups.get(item.category).add(item);
        }
        for (Map.Entry<String, List<Item>> entry : groups.entrySet()) {
            LinearLayout card = card(); card.addView(title(entry.getKey()));
            // The warning colour is an amber ARGB value.
            TextView warn = small("No supplier for this category yet"); warn.setTextColor(0xffb45309); card.addView(warn);
            // The button opens the same category assignment dialog as the row in the Suppliers
            // card.
            addRows(card, entry.getValue()); card.addView(button("Choose a Supplier", false, v -> pickSupplier(entry.getKey()))); container.addView(card);
        }
        // The suppliers card is always drawn, even when nothing needs ordering, so suppliers can
        // still be managed.
        renderSuppliers();
        if (!recentOrders.isEmpty()) {
            LinearLayout card = card(); card.addView(title("Recent Orders"));
            for (String order : recentOrders) card.addView(small(order)); container.addView(card);
        }
    }
    private void renderSuppliers() {
        LinearLayout card = card(); card.addView(title("Suppliers"));
        if (suppliers.isEmpty()) card.addView(small("No suppliers yet. Add your first one."));
        for (Supplier supplier : suppliers) {
            LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(0, dp(6), 0, dp(6));
            LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL);
            col.addView(bold(supplier.name)); col.addView(small(supplier.email));
            String who = contactLine(supplier); if (!who.isEmpty()) col.addView(small(who));
            // The text column takes the remaining width at weight 1, keeping Edit and Remove
            // pinned to the right.
            row.addView(col, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            row.addView(link("Edit", 0xff33423b, v -> editSupplier(supplier)));
            row.addView(link("Remove", 0xffc62828, v -> confirmRemove(supplier)));
            card.addView(row);
        }
        // Passing null makes editSupplier open in add mode and POST a new supplier.
        card.addView(button("Add a Supplier", false, v -> editSupplier(null)));
        TextView title = title("Who Supplies Each Category"); title.setPadding(0, dp(16), 0, 0); card.addView(title);
        for (Map.Entry<String, Long> entry : categories.entrySet()) {
            // An assignment whose supplier is not loaded, including id 0, shows "Choose" instead
            // of a name.
            Supplier supplier = findSupplier(entry.getValue()); LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(0, dp(8), 0, dp(8));
            row.addView(bold(entry.getKey()), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            row.addView(link(supplier != null ? supplier.name : "Choose", 0xff1b5e20, v -> pickSupplier(entry.getKey()))); card.addView(row);
        }
        container.addView(card);
    }
    private static String contactLine(Supplier s) {
        // Joins the person and mobile with " · ". When one of them is blank it returns the other
        // alone, and "" when both are.
        if (s.contactPerson.isEmpty()) return s.mobile;
        return s.mobile.isEmpty() ? s.contactPerson : s.contactPerson + " · " + s.mobile;
    }

    /** The per-list footer: pick who this list goes to, see their email, send or share a PDF. */
    private void addSendToRow(LinearLayout card, Supplier list, List<Item> own) {
        View divider = new View(this); divider.setBackgroundColor(TABLE_LINE);
        // Math.max keeps the divider at least one pixel tall at very low densities.
        LinearLayout.LayoutParams div = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(1)));
        div.topMargin = dp(8); card.addView(divider, div);

        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.VERTICAL);
        row.setBackgroundColor(TABLE_HEAD_BG); row.setPadding(dp(12), dp(10), dp(12), dp(12));

        LinearLayout pick = new LinearLayout(this); pick.setGravity(Gravity.CENTER_VERTICAL);
        pick.addView(bold("Send to"));
        Spinner picker = new Spinner(this);
        // The spinner starts on the list's current target, so a re-pointed list still shows its
        // chosen supplier after a rebuild. Index 0 is only a starting value, because target always
        // returns a loaded supplier.
        List<String> options = new ArrayList<>(); Supplier current = target(list); int selected = 0;
        for (int i = 0; i < suppliers.size(); i++) {
            options.add(suppliers.get(i).name);
            if (suppliers.get(i).id == current.id) selected = i;
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, options);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Passing false means the spinner jumps to the item without animating.
        picker.setAdapter(adapter); picker.setSelection(selected, false);
        picker.setContentDescription("Supplier to send " + list.name + "'s list to");
        LinearLayout.LayoutParams widen = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); widen.leftMargin = dp(8);
        pick.addView(picker, widen); row.addView(pick);

        /** The spinner shows who; this says where it lands. */
        TextView address = small("Email: " + current.email); address.setPadding(0, dp(2), 0, 0); row.addView(address);

        picker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Guards against a position outside the supplier list.
                if (pos < 0 || pos >= suppliers.size()) return;
                Supplier chosen = suppliers.get(pos);
                // Picking the list's own supplier removes the remap, so sendTo holds only real
                // redirections.
                if (chosen.id == list.id) sendTo.remove(list.id); else sendTo.put(list.id, chosen.id);
                address.setText("Email: " + chosen.email);
            }
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        // Both buttons act on the same own list and resolve the recipient through target at click
        // time, so they follow the spinner's current choice.
        row.addView(button("Send to Supplier", true, v -> confirmSend(list, own)));
        row.addView(button("Share PDF", false, v -> sharePdf(list, own)));
        card.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
    private void addRows(LinearLayout card, List<Item> own) {
        // On screens at least 600 dp wide the reorder-point column is added to both the header and
        // the rows. Narrower screens leave it out of both, so the two stay aligned.
        boolean wide = getResources().getConfiguration().screenWidthDp >= 600;
        LinearLayout head = new LinearLayout(this); head.setGravity(Gravity.CENTER_VERTICAL);
        head.setBackgroundColor(TABLE_HEAD_BG); head.setPadding(0, dp(8), 0, dp(8));
        // An empty spacer of the checkbox width keeps the header cells over their columns.
        head.addView(new View(this), new LinearLayout.LayoutParams(dp(COL_CHECK_DP), 1));
        head.addView(headCell("PRODUCT"), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        head.addView(headCell("IN STOCK"), new LinearLayout.LayoutParams(dp(COL_STOCK_DP), ViewGroup.LayoutParams.WRAP_CONTENT));
        if (wide) head.addView(headCell("LOW AT"), new LinearLayout.LayoutParams(dp(COL_LOW_DP), ViewGroup.LayoutParams.WRAP_CONTENT));
        head.addView(headCell("ORDER"), new LinearLayout.LayoutParams(dp(COL_ORDER_DP), ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams headLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); headLp.topMargin = dp(10);
        card.addView(head, headLp);

        for (int index = 0; index < own.size(); index++) {
            // Every item has an Edit, because read() seeds one for each barcode before render
            // runs.
            Item item = own.get(index); Edit edit = edits.get(item.barcode);
            if (index > 0) card.addView(line());
            LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, dp(8), 0, dp(8));

            CheckBox box = new CheckBox(this); box.setChecked(edit.checked);
            box.setContentDescription("Include " + item.name);
            row.addView(box, new LinearLayout.LayoutParams(dp(COL_CHECK_DP), ViewGroup.LayoutParams.WRAP_CONTENT));

            LinearLayout product = new LinearLayout(this); product.setOrientation(LinearLayout.VERTICAL);
            product.addView(bold(item.name));
            if (item.orderedRecently) {
                TextView ordered = small(orderedLabel(item.lastOrderedAt));
                ordered.setTextColor(0xff5aa9b8); product.addView(ordered);
            }
            row.addView(product, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            // Out-of-stock quantities are drawn in the red OUT_OF_STOCK colour and in bold.
            TextView stock = text(item.quantity + " " + item.unit, item.quantity == 0 ? OUT_OF_STOCK : 0xff555555, 13);
            if (item.quantity == 0) stock.setTypeface(null, android.graphics.Typeface.BOLD);
            row.addView(stock, new LinearLayout.LayoutParams(dp(COL_STOCK_DP), ViewGroup.LayoutParams.WRAP_CONTENT));
            // A reorder point of 0 or less shows as a dash.
            TextView low = text(item.reorderPoint > 0 ? String.valueOf(item.reorderPoint) : "—", 0xff999999, 13);
            if (wide) row.addView(low, new LinearLayout.LayoutParams(dp(COL_LOW_DP), ViewGroup.LayoutParams.WRAP_CONTENT));

            LinearLayout order = new LinearLayout(this); order.setGravity(Gravity.CENTER_VERTICAL);
            EditText qty = new EditText(this); qty.setInputType(InputType.TYPE_CLASS_NUMBER);
            qty.setHint("Qty"); qty.setGravity(Gravity.CENTER); qty.setTextSize(14); qty.setText(edit.quantity);
            qty.setContentDescription("Quantity to order of " + item.name);
            // This tag is what renderKeepingPlace searches for after a rebuild.
            qty.setTag("qty:" + item.barcode);
            qty.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                public void onTextChanged(CharSequence s, int start, int before, int count) { }
                // Writes straight into the shared Edit. The typed text therefore survives the next
                // render and reload without any save step.
                public void afterTextChanged(Editable s) { edit.quantity = s.toString().trim(); }
            });
            order.addView(qty, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); order.addView(text(item.unit, 0xff888888, 11));
            row.addView(order, new LinearLayout.LayoutParams(dp(COL_ORDER_DP), ViewGroup.LayoutParams.WRAP_CONTENT));

            /** A ticked row is part of the order; an unticked one should read as left out. */
            View[] cells = { product, stock, low, order };
            // Unticked rows are shown at 45% opacity. The checkbox itself is not in cells, so it
            // stays fully visible and can be ticked again.
            setFaded(cells, !edit.checked);
            box.setOnCheckedChangeListener((button, checked) -> { edit.checked = checked; setFaded(cells, !checked); });
            card.addView(row);
        }
    }

    private TextView headCell(String value) { TextView t = text(value, TABLE_HEAD_TEXT, 10); t.setTypeface(null, android.graphics.Typeface.BOLD); t.setLetterSpacing(0.04f); return t; }

    private View line() { View v = new View(this); v.setBackgroundColor(TABLE_LINE); v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(1)))); return v; }

    private static void setFaded(View[] cells, boolean faded) { for (View v : cells) v.setAlpha(faded ? 0.45f : 1f); }

    /** "Ordered Jul 8", or "Ordered this week" when the time can't be read. */
    private static String orderedLabel(String instant) {
        // Needs at least "yyyy-MM-ddTHH:mm:ss", which is 19 characters. Anything shorter falls
        // back to the generic label.
        if (instant == null || instant.length() < 19) return "Ordered this week";
        try {
            SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            in.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Only the first 19 characters are parsed, as UTC, so a trailing zone suffix or
            // fraction is ignored. The output format uses the device's default zone.
            java.util.Date when = in.parse(instant.substring(0, 19));
            if (when == null) return "Ordered this week";
            return "Ordered " + new SimpleDateFormat("MMM d", Locale.US).format(when);
        } catch (java.text.ParseException e) { return "Ordered this week"; }
    }
    /**
     * Linear search, returning null when no loaded supplier has that id.
     */
    private Supplier findSupplier(long id) { for (Supplier s : suppliers) if (s.id == id) return s; return null; }
    /**
     * Returns the lines to order as barcode and quantity pairs, or null after showing a toast.
     * Callers must stop on null.
     */
    private JSONArray collectLines(Supplier supplier, List<Item> own) {
        JSONArray lines = new JSONArray();
        try { for (Item item : own) {
            // Unticked rows are skipped whatever their quantity, and so are rows just sent, whose
            // edits the reload seeds again.
            Edit edit = edits.get(item.barcode); if (edit == null || !edit.checked) continue;
            // Blank or non-numeric text counts as 0. For example, "" or "abc" is rejected just
            // like "0".
            int qty; try { qty = Integer.parseInt(edit.quantity); } catch (NumberFormatException e) { qty = 0; }
            // The first ticked row without a positive quantity stops the whole collection.
            if (qty <= 0) { Toast.makeText(this, "Enter a quantity for " + item.name + ", or untick it", Toast.LENGTH_LONG).show(); return null; }
            lines.put(new JSONObject().put("barcode", item.barcode).put("quantity", qty));
        } } catch (Exception e) { return null; }
        if (lines.length() == 0) { Toast.makeText(this, "Tick at least one item to order", Toast.LENGTH_SHORT).show(); return null; }
        /** Check the address that will actually receive it. */
        Supplier target = target(supplier);
        // The check runs against the target rather than the regular supplier, because that is
        // whose email the send or slip will use.
        if (!Patterns.EMAIL_ADDRESS.matcher(target.email == null ? "" : target.email).matches()) {
            Toast.makeText(this, target.name + " has no valid email. Edit it under Suppliers.", Toast.LENGTH_LONG).show();
            return null;
        }
        return lines;
    }
    /** Who a list goes to — its regular supplier unless the owner re-pointed it. */
    private Supplier target(Supplier regular) {
        // A remap pointing at a supplier that has since disappeared from the list is ignored, and
        // the regular supplier is used.
        Long remapped = sendTo.get(regular.id);
        Supplier chosen = remapped != null ? findSupplier(remapped) : null;
        return chosen != null ? chosen : regular;
    }
    private void confirmSend(Supplier supplier, List<Item> own) {
        // collectLines runs before the dialog, so invalid input is reported without asking first.
        if (busy) return; JSONArray lines = collectLines(supplier, own); if (lines == null) return;
        Supplier to = target(supplier);
        int n = lines.length();
        new AlertDialog.Builder(this).setTitle("Send this order?")
                .setMessage(String.format(Locale.US, "Email %d item%s to %s at %s?",
                    n, n == 1 ? "" : "s", to.name, to.email))
                .setPositiveButton("Send", (d, x) -> send(supplier, to, lines, own)).setNegativeButton("Cancel", null).show();
    }

    private void sharePdf(Supplier supplier, List<Item> own) {
        if (busy) return;
        JSONArray lines = collectLines(supplier, own);
        if (lines == null) return;
        Supplier to = target(supplier);
        // The slip is built now, while the edits still hold the validated quantities.
        OrderSlipPdf.Slip slip = buildSlip(to, own);
        /** The share is logged first; the PDF is made once that succeeds. */
        JSONObject body = new JSONObject();
        try { body.put("supplierId", to.id).put("email", slip.email).put("action", "pdf").put("items", lines); }
        catch (Exception e) { return; }
        // The PDF is written and shared only if the log request succeeds. After success, run()
        // also reloads the list.
        run("POST", "/log", body, json -> shareSlip(to, slip));
    }

    private OrderSlipPdf.Slip buildSlip(Supplier supplier, List<Item> own) {
        OrderSlipPdf.Slip slip = new OrderSlipPdf.Slip();
        // A blank store name is printed as "Store".
        slip.storeName = storeName.isEmpty() ? "Store" : storeName; slip.storeAddress = storeAddress; slip.storePhone = storePhone;
        slip.date = new SimpleDateFormat("MMMM d, yyyy", Locale.US).format(new java.util.Date());
        slip.supplier = supplier.name; slip.contact = supplier.contactPerson; slip.mobile = supplier.mobile; slip.email = supplier.email;
        for (Item item : own) {
            Edit edit = edits.get(item.barcode); if (edit == null) continue;
            OrderSlipPdf.Line line = new OrderSlipPdf.Line();
            // Unticked lines are still added with checked false. The slip receives all of them.
            line.checked = edit.checked; line.name = item.name; line.quantity = edit.quantity; line.unit = item.unit;
            slip.lines.add(line);
            // parseLong cannot fail here, because collectLines has already accepted every ticked
            // quantity as a positive int before this is called.
            if (edit.checked) { slip.tickedItems++; slip.totalQuantity += Long.parseLong(edit.quantity); }
        }
        return slip;
    }

    private void shareSlip(Supplier supplier, OrderSlipPdf.Slip slip) {
        try {
            /** Slips are written to a folder in the cache directory. */
            File folder = new File(getCacheDir(), "order_slips");
            if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("no folder");
            // Lower-cases the name, turns each run of other characters into one dash and trims
            // dashes at either end. For example, "Fresh & Co." becomes "fresh-co". Later slips for
            // the same supplier overwrite the same file.
            String slug = supplier.name.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
            File out = new File(folder, "order-slip-" + (slug.isEmpty() ? "supplier" : slug) + ".pdf");
            OrderSlipPdf.write(out, slip);
            // The authority is the package name plus ".fileprovider". A path the provider does not
            // cover throws IllegalArgumentException, which the catch below reports.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", out);
            Intent share = new Intent(Intent.ACTION_SEND).setType("application/pdf")
                    .putExtra(Intent.EXTRA_STREAM, uri).putExtra(Intent.EXTRA_SUBJECT, "Order slip for " + supplier.name)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(share, "Share order slip"));
        } catch (IOException | IllegalArgumentException e) {
            // By this point the log request has already succeeded, so only the file step failed.
            Toast.makeText(this, "Couldn't create the PDF. It was still recorded in your orders.", Toast.LENGTH_LONG).show();
        }
    }

    private void send(Supplier list, Supplier to, JSONArray lines, List<Item> own) {
        JSONObject body = new JSONObject();
        try { body.put("supplierId", to.id).put("email", to.email).put("items", lines); }
        catch (Exception e) { return; }
        // The done callback runs before run() calls load(), so the edits removed here are seeded
        // again from the fresh response.
        run("POST", "/send", body, json -> {
            /** Sent lines are dropped so the next load seeds them afresh. */
            for (Item item : own) { Edit edit = edits.get(item.barcode); if (edit != null && edit.checked) edits.remove(item.barcode); }
            /** Re-pointing a list lasts until it is sent. */
            sendTo.remove(list.id);
            Toast.makeText(this, json.optString("orderNumber") + " was sent to " + to.name + " at " + to.email, Toast.LENGTH_LONG).show();
        });
    }
    /**
     * Builds a form dialog that either adds a supplier (existing null) or edits one. Saving sends
     * the four fields and relies on run()'s reload to show the result.
     */
    private void editSupplier(Supplier existing) {
        LinearLayout column = new LinearLayout(this); column.setOrientation(LinearLayout.VERTICAL); column.setPadding(dp(20), dp(8), dp(20), 0);
        EditText name = new EditText(this); name.setHint("Supplier name"); name.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        EditText email = new EditText(this); email.setHint("Email"); email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        EditText person = new EditText(this); person.setHint("Contact person");
        person.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        EditText mobile = new EditText(this); mobile.setHint("Mobile number");
        mobile.setInputType(InputType.TYPE_CLASS_PHONE);
        if (existing != null) { name.setText(existing.name); email.setText(existing.email); person.setText(existing.contactPerson); mobile.setText(existing.mobile); }
        // Fields are shown in the order name, contact person, mobile, email.
        column.addView(name); column.addView(person); column.addView(mobile); column.addView(email);
        new AlertDialog.Builder(this).setTitle(existing == null ? "Add a Supplier" : "Edit Supplier").setView(column)
                .setPositiveButton("Save", (d, x) -> { JSONObject body = new JSONObject();
                    try { body.put("name", name.getText().toString()).put("email", email.getText().toString())
                            .put("contactPerson", person.getText().toString()).put("mobile", mobile.getText().toString()); }
                    catch (Exception e) { return; }
                    // A null done callback means the only visible result is run()'s reload, or a
                    // toast on failure.
                    if (existing == null) run("POST", "/suppliers", body, null); else run("PUT", "/suppliers/" + existing.id, body, null); })
                .setNegativeButton("Cancel", null).show();
    }
    private void confirmRemove(Supplier supplier) {
        new AlertDialog.Builder(this).setTitle("Remove " + supplier.name + "?").setMessage("Its categories will have no supplier until you assign another.")
                .setPositiveButton("Remove", (d, x) -> run("DELETE", "/suppliers/" + supplier.id, null, null)).setNegativeButton("Cancel", null).show();
    }
    private void pickSupplier(String category) {
        // With no suppliers to pick from, the add-supplier form opens instead.
        if (suppliers.isEmpty()) { editSupplier(null); return; }
        String[] labels = new String[suppliers.size() + 1];
        for (int i = 0; i < suppliers.size(); i++) labels[i] = suppliers.get(i).name;
        // The extra last entry clears the assignment by sending a JSON null supplierId.
        labels[labels.length - 1] = "No supplier";
        new AlertDialog.Builder(this).setTitle("Supplier for " + category).setItems(labels, (d, which) -> {
            JSONObject body = new JSONObject();
            // A which index past the suppliers selects the "No supplier" entry.
            try { body.put("category", category).put("supplierId", which < suppliers.size() ? suppliers.get(which).id : JSONObject.NULL); }
            catch (Exception e) { return; }
            run("PUT", "/assignments", body, null);
        }).show();
    }

    /**
     * Callback for run(), given the parsed success response.
     */
    private interface Done { void accept(JSONObject json); }
    private void run(String method, String path, JSONObject body, Done done) {
        // A second request while one is in flight is silently dropped, and busy is cleared on both
        // success and failure.
        if (busy) return; busy = true;
        PantryGoApiClient.reorderRequest(method, path, body, new PantryGoApiClient.JsonCallback() {
            // On success the callback runs first and the list reloads afterwards. The reload is
            // not gated on busy, so it always runs.
            @Override public void onSuccess(JSONObject json) { busy = false; if (done != null) done.accept(json); load(); }
            @Override public void onFailure(String message) { busy = false; Toast.makeText(OrderListActivity.this, message, Toast.LENGTH_LONG).show(); }
        });
    }

    /**
     * Every card fills the width with a 12 dp top gap.
     */
    private LinearLayout card() { LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setBackgroundResource(R.drawable.bg_white_card); card.setPadding(dp(16), dp(14), dp(16), dp(14)); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); lp.topMargin = dp(12); card.setLayoutParams(lp); return card; }
    private TextView text(String value, int color, int sp) { TextView view = new TextView(this); view.setText(value); view.setTextColor(color); view.setTextSize(sp); return view; }
    private TextView title(String value) { TextView view = text(value, 0xff111111, 15); view.setTypeface(null, android.graphics.Typeface.BOLD); return view; }
    private TextView bold(String value) { TextView view = text(value, 0xff111111, 14); view.setTypeface(null, android.graphics.Typeface.BOLD); return view; }
    private TextView small(String value) { return text(value, 0xff777777, 12); }
    private TextView note(String value) { TextView view = text(value, 0xff666666, 12); view.setPadding(dp(4), dp(10), dp(4), 0); return view; }
    private TextView link(String value, int color, View.OnClickListener click) { TextView view = bold(value); view.setTextColor(color); view.setPadding(dp(10), dp(8), dp(4), dp(8)); view.setOnClickListener(click); return view; }
    /**
     * A primary button is white text on solid green, and any other is dark text on the cancel
     * background. Both are full-width and 44 dp tall.
     */
    private TextView button(String value, boolean primary, View.OnClickListener click) { TextView view = text(value, primary ? 0xffffffff : 0xff33423b, 14); view.setTypeface(null, android.graphics.Typeface.BOLD); view.setGravity(Gravity.CENTER); view.setBackgroundResource(primary ? R.drawable.btn_green_solid : R.drawable.bg_cancel_btn); view.setClickable(true); view.setFocusable(true); view.setOnClickListener(click); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44)); lp.topMargin = dp(12); view.setLayoutParams(lp); return view; }
}
