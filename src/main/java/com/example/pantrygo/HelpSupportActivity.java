/*
 * Lets the user send a help request or feedback ticket with a category, subject and message, and
 * lists the tickets already sent. onCreate binds the views, fills the category spinner from a
 * fixed array and loads the history. Submitting validates the form and locks the button while the
 * request is out. On success it clears the form and reloads the history, so the new ticket shows
 * up. Each history row shows type, category, date, a colour-coded status and any admin reply.
 */
package com.example.pantrygo;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import java.util.List;

/**
 * Help & Support: lets the signed-in user send the PantryGo administrator a help
 * request or feedback, and shows the history of tickets they have sent.
 */
public class HelpSupportActivity extends AppCompatActivity {

    /**
     * The selected label itself is sent with the ticket, so renaming an entry changes the value
     * the server receives.
     */
    private static final String[] CATEGORIES = {
            "Inventory", "Sales and POS", "Monitoring", "Analytics",
            "Account and Login", "Mobile App", "Other"
    };

    private RadioGroup rgTicketType;
    private Spinner spinnerCategory;
    private EditText etSupportSubject;
    private EditText etSupportMessage;
    private AppCompatButton btnSubmitTicket;
    private LinearLayout ticketsContainer;
    private TextView tvNoTickets;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_support);
        AssistantButton.attach(this, "Help & Support");

        rgTicketType = findViewById(R.id.rgTicketType);
        spinnerCategory = findViewById(R.id.spinnerCategory);
        etSupportSubject = findViewById(R.id.etSupportSubject);
        etSupportMessage = findViewById(R.id.etSupportMessage);
        btnSubmitTicket = findViewById(R.id.btnSubmitTicket);
        ticketsContainer = findViewById(R.id.ticketsContainer);
        tvNoTickets = findViewById(R.id.tvNoTickets);

        // The staff tip is shown to admins only.
        findViewById(R.id.tvTipStaff).setVisibility(
                PantryGoApiClient.isAdmin() ? View.VISIBLE : View.GONE);

        ArrayAdapter<String> categoryAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, CATEGORIES);
        categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCategory.setAdapter(categoryAdapter);

        findViewById(R.id.tvBack).setOnClickListener(v -> finish());
        btnSubmitTicket.setOnClickListener(v -> submitTicket());

        // The history is fetched each time the screen is created, and again after every successful
        // submit.
        loadMyTickets();
    }

    private void submitTicket() {
        // Any checked id other than rbFeedback, including none checked, gives "Help Request".
        String ticketType = rgTicketType.getCheckedRadioButtonId() == R.id.rbFeedback
                ? "Feedback" : "Help Request";
        // The adapter is built from CATEGORIES, so the selected item is one of those strings.
        String category = (String) spinnerCategory.getSelectedItem();
        String subject = etSupportSubject.getText().toString().trim();
        String message = etSupportMessage.getText().toString().trim();

        if (subject.isEmpty()) {
            etSupportSubject.setError("Please enter a subject");
            return;
        }
        // Length is checked after trimming, so "  too short  " counts as 9 characters and is
        // rejected. The subject needs only one non-space character.
        if (message.length() < 10) {
            etSupportMessage.setError("Please describe your concern in at least 10 characters");
            return;
        }

        // Disabling the button keeps a second tap from sending the same ticket twice while the
        // first request is pending.
        btnSubmitTicket.setEnabled(false);
        btnSubmitTicket.setText("Sending...");
        PantryGoApiClient.submitSupportTicket(ticketType, category, subject, message,
                new PantryGoApiClient.Callback() {
                    @Override
                    public void onSuccess() {
                        // Both outcomes restore the button, so it never stays stuck on
                        // "Sending...".
                        btnSubmitTicket.setEnabled(true);
                        btnSubmitTicket.setText("Send Message");
                        Toast.makeText(HelpSupportActivity.this,
                                "Your message was sent to the PantryGo administrator.", Toast.LENGTH_LONG).show();
                        etSupportSubject.setText("");
                        etSupportMessage.setText("");
                        loadMyTickets();
                    }

                    @Override
                    public void onFailure(String message) {
                        btnSubmitTicket.setEnabled(true);
                        btnSubmitTicket.setText("Send Message");
                        Toast.makeText(HelpSupportActivity.this, message, Toast.LENGTH_LONG).show();
                    }
                });
    }

    private void loadMyTickets() {
        PantryGoApiClient.getMyTickets(new PantryGoApiClient.SupportTicketListCallback() {
            @Override
            public void onSuccess(List<SupportTicket> tickets) {
                // The old rows are removed first, so each reload replaces the list instead of
                // appending duplicates.
                ticketsContainer.removeAllViews();
                if (tickets.isEmpty()) {
                    tvNoTickets.setVisibility(View.VISIBLE);
                    return;
                }
                tvNoTickets.setVisibility(View.GONE);
                LayoutInflater inflater = LayoutInflater.from(HelpSupportActivity.this);
                for (SupportTicket ticket : tickets) {
                    View row = inflater.inflate(R.layout.item_support_ticket, ticketsContainer, false);
                    ((TextView) row.findViewById(R.id.tvTicketSubject)).setText(ticket.subject);
                    ((TextView) row.findViewById(R.id.tvTicketMessage)).setText(ticket.message);
                    // For example "Feedback · Inventory · " followed by createdAt. When the
                    // category is null or empty, its part is dropped, giving "Help Request · " and
                    // the date.
                    String meta = ticket.ticketType
                            + (ticket.category == null || ticket.category.isEmpty() ? "" : " · " + ticket.category)
                            + " · " + ticket.createdAt;
                    ((TextView) row.findViewById(R.id.tvTicketMeta)).setText(meta);

                    TextView tvStatus = row.findViewById(R.id.tvTicketStatus);
                    tvStatus.setText(ticket.status);
                    ((GradientDrawable) tvStatus.getBackground().mutate())
                            .setColor(statusColor(ticket.status));

                    // Rows are freshly inflated on every load, so only the case with a reply needs
                    // setting.
                    if (ticket.adminReply != null && !ticket.adminReply.isEmpty()) {
                        row.findViewById(R.id.replyContainer).setVisibility(View.VISIBLE);
                        ((TextView) row.findViewById(R.id.tvTicketReply)).setText(ticket.adminReply);
                    }
                    ticketsContainer.addView(row);
                }
            }

            @Override
            public void onFailure(String message) {
                // On failure the rows already on screen are left as they were.
                Toast.makeText(HelpSupportActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Two named statuses get their own colours, and every other value falls to the third. equals
     * is called on the literal, so a null status is handled.
     */
    private int statusColor(String status) {
        if ("Resolved".equals(status)) {
            return Color.parseColor("#22C55E");
        }
        if ("In Progress".equals(status)) {
            return Color.parseColor("#3B82F6");
        }
        return Color.parseColor("#F59E0B");
    }
}
