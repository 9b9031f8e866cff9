/*
 * Admin-only screen for viewing and changing store access rules: limiting staff to a saved network
 * connection, and optionally to opening hours. It disables its buttons, loads the current rules,
 * and show() fills every view from the returned "access" object. Both buttons go through save,
 * which can first look up an extra address, then send the switches and times and redraw from the
 * server's reply. Hours are held as 24-hour "HH:mm" strings and shown as 12-hour labels.
 */
package com.example.pantrygo;

import android.app.TimePickerDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SwitchCompat;

import java.util.Locale;

import org.json.JSONObject;

public class StaffAccessActivity extends AppCompatActivity {

    private SwitchCompat switchNetworkOnly, switchHoursOnly;
    private TextView tvNetworkStatus, tvSavedConnection, tvConnectionWarning;
    private TextView tvHoursStart, tvHoursEnd;
    private AppCompatButton btnUseConnection, btnSaveAccess;

    /**
     * Defaults in the 24-hour "HH:mm" form that pickTime and clockLabel split on the colon.
     */
    private String hoursStart = "08:00";
    private String hoursEnd = "21:00";
    /**
     * Set by show from whether allowedIp is present; it decides whether Save Access also stores
     * the current connection.
     */
    private boolean hasSavedConnection = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!PantryGoApiClient.isAdmin()) {
            finish();
            return;
        }

        setContentView(R.layout.activity_staff_access);

        EdgeInsets.applyToTopBar(this, R.id.headerLayout);

        findViewById(R.id.tvBack).setOnClickListener(v -> finish());

        switchNetworkOnly = findViewById(R.id.switchNetworkOnly);
        switchHoursOnly = findViewById(R.id.switchHoursOnly);
        tvNetworkStatus = findViewById(R.id.tvNetworkStatus);
        tvSavedConnection = findViewById(R.id.tvSavedConnection);
        tvConnectionWarning = findViewById(R.id.tvConnectionWarning);
        tvHoursStart = findViewById(R.id.tvHoursStart);
        tvHoursEnd = findViewById(R.id.tvHoursEnd);
        btnUseConnection = findViewById(R.id.btnUseConnection);
        btnSaveAccess = findViewById(R.id.btnSaveAccess);

        tvHoursStart.setOnClickListener(v -> pickTime(true));
        tvHoursEnd.setOnClickListener(v -> pickTime(false));

        // Saving with network-only on but no saved connection yet also saves
        // the current connection.
        btnUseConnection.setOnClickListener(v -> save(true,
                "Store network only is ON. Staff can now only use PantryGo from this connection."));
        btnSaveAccess.setOnClickListener(v -> save(
                switchNetworkOnly.isChecked() && !hasSavedConnection,
                "Staff access saved."));

        // Buttons stay disabled until the rules load; on failure the screen closes, since there is
        // nothing to edit.
        setBusy(true);
        PantryGoApiClient.getStoreAccess(new PantryGoApiClient.JsonCallback() {
            @Override
            public void onSuccess(JSONObject res) {
                setBusy(false);
                show(res.optJSONObject("access"));
            }

            @Override
            public void onFailure(String error) {
                Toast.makeText(StaffAccessActivity.this, error, Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }

    private void setBusy(boolean busy) {
        btnUseConnection.setEnabled(!busy);
        btnSaveAccess.setEnabled(!busy);
    }

    /**
     * org.json's isNull is true for a missing key as well as a JSON null, so both read as an empty
     * string instead of the text "null".
     */
    private static String text(JSONObject o, String key) {
        return o.isNull(key) ? "" : o.optString(key);
    }

    private void show(JSONObject access) {
        if (access == null) return;

        boolean networkOnly = access.optBoolean("networkOnly", false);
        String savedIpV4 = text(access, "allowedIp");
        String savedIpV6 = text(access, "allowedIpAlt");
        // A saved connection is judged only by allowedIp; allowedIpAlt alone does not count.
        hasSavedConnection = !savedIpV4.isEmpty();

        // A JSON null (hours never set) takes the default too, not the text "null".
        hoursStart = access.isNull("hoursStart") ? "08:00" : access.optString("hoursStart");
        hoursEnd = access.isNull("hoursEnd") ? "21:00" : access.optString("hoursEnd");

        switchNetworkOnly.setChecked(networkOnly);
        switchHoursOnly.setChecked(access.optBoolean("hoursOnly", false));

        tvHoursStart.setText(clockLabel(hoursStart));
        tvHoursEnd.setText(clockLabel(hoursEnd));

        tvNetworkStatus.setText(networkOnly
                ? "ON: staff are limited to the saved connection."
                : "OFF: staff can log in from any connection.");
        tvNetworkStatus.setTextColor(Color.parseColor(networkOnly ? "#2E7D32" : "#D32F2F"));

        String savedLine = savedIpV4.isEmpty()
                ? "None yet"
                : savedIpV4 + (savedIpV6.isEmpty() ? "" : " and " + savedIpV6);
        tvSavedConnection.setText("Saved store connection: " + savedLine
                + "\nYou are connected through: " + text(access, "yourIp"));

        String warning = "";
        // Being off the saved connection takes priority; the partial-save warning is shown only
        // when allowedIp contains a colon and no alternate is saved.
        if (hasSavedConnection && !access.optBoolean("onSavedConnection", false)) {
            warning = "You are not on the saved connection. If you are at the store, "
                    + "its address may have changed, so press Use This Connection.";
        } else if (savedIpV4.contains(":") && savedIpV6.isEmpty()) {
            warning = "Staff using the Android app could be refused because only part "
                    + "of this connection is saved. At the store, press Use This Connection again.";
        }
        tvConnectionWarning.setText(warning);
        tvConnectionWarning.setVisibility(warning.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Buttons stay disabled until the save answers. With useThisConnection, sending waits for the
     * address lookup's callback.
     */
    private void save(boolean useThisConnection, String doneText) {
        setBusy(true);

        if (useThisConnection) {
            // Send along the address the website sees for this device too.
            PantryGoApiClient.getWebsiteSeenAddress(address ->
                    send(true, address, doneText));
        } else {
            send(false, null, doneText);
        }
    }

    private void send(boolean useThisConnection, String otherAddress, String doneText) {
        JSONObject body = new JSONObject();
        try {
            // Use This Connection always turns network-only on, even when the switch is off.
            body.put("networkOnly", useThisConnection || switchNetworkOnly.isChecked());
            body.put("hoursOnly", switchHoursOnly.isChecked());
            body.put("hoursStart", hoursStart);
            body.put("hoursEnd", hoursEnd);
            body.put("useThisConnection", useThisConnection);
            // Left out entirely when no address was requested or the lookup gave null.
            if (otherAddress != null) body.put("otherAddress", otherAddress);
        } catch (Exception ignored) {}

        PantryGoApiClient.saveStoreAccess(body, new PantryGoApiClient.JsonCallback() {
            @Override
            public void onSuccess(JSONObject res) {
                setBusy(false);
                show(res.optJSONObject("access"));
                Toast.makeText(StaffAccessActivity.this, doneText, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(String error) {
                // Buttons come back, and the user's unsaved choices stay on screen to retry.
                setBusy(false);
                Toast.makeText(StaffAccessActivity.this, error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Opens the picker at the current stored time using 12-hour display. Example: picking 9 and 5
     * stores "09:05". The value is only kept locally until a save sends it.
     */
    private void pickTime(boolean start) {
        String[] parts = (start ? hoursStart : hoursEnd).split(":");
        new TimePickerDialog(this, (view, hour, minute) -> {
            String value = String.format(Locale.US, "%02d:%02d", hour, minute);
            if (start) {
                hoursStart = value;
                tvHoursStart.setText(clockLabel(value));
            } else {
                hoursEnd = value;
                tvHoursEnd.setText(clockLabel(value));
            }
        }, Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), false).show();
    }

    /**
     * Example: "13:30" gives 1:30 PM, "00:15" gives 12:15 AM, and "12:00" gives 12:00 PM; minutes
     * are copied unchanged.
     */
    private static String clockLabel(String hhmm) {
        String[] parts = hhmm.split(":");
        int hour = Integer.parseInt(parts[0]);
        return String.format(Locale.US, "%d:%s %s",
                hour % 12 == 0 ? 12 : hour % 12,
                parts[1],
                hour < 12 ? "AM" : "PM");
    }
}
