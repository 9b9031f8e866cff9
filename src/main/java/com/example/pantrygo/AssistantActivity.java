/*
 * Runs the two-tab chat screen: the assistant tab shows AssistantConversation plus the reply still
 * streaming in, and the admin tab shows AdminChat's thread. Every state change ends in render(),
 * which rebuilds all bubbles from scratch and scrolls to the bottom. A question goes through
 * streamAssistant and falls back to askAssistant when nothing streamed; every outcome ends in
 * replied or failed, which clear the waiting flag. The admin tab reloads the thread when opened
 * and whenever the unread listener reports a count above 0. Most callbacks check isDestroyed()
 * before touching views, because the activity may be gone when they return.
 */
package com.example.pantrygo;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.List;

/**
 * The PantryGo Assistant chat, opened from the floating bubble with the screen's name as extra
 * "page". One tab holds the assistant conversation (kept in {@link AssistantConversation} for the
 * whole session, replies streamed in); the other holds the chat thread with the PantryGo
 * administrator ({@link AdminChat}), where pushed replies appear as they arrive.
 */
public class AssistantActivity extends AppCompatActivity {

    /**
     * Shown only in the assistant tab, and only while the conversation has no user message; it is
     * never stored in AssistantConversation.
     */
    private static final String GREETING = "Hi! I'm the PantryGo Assistant. Ask me how to use the app"
            + " - stocking, selling, expiry tracking, reports and more.";
    /**
     * Shown as a centred note bubble while AdminChat's thread is empty.
     */
    private static final String ADMIN_EMPTY = "Messages between you and the PantryGo administrator"
            + " show here.";

    /**
     * Screen name from the "page" extra, passed to both the streaming and the plain assistant
     * request; null when the extra is absent.
     */
    private String page;
    /**
     * Decides which list render() draws, where send() routes text, and which busy flag
     * updateSendButton() reads.
     */
    private boolean adminTab;
    /** True while an assistant reply is on its way; one question at a time. */
    private boolean waiting;
    /** True while a message to the administrator is being sent. */
    private boolean sendingToAdmin;
    /** The text streamed in so far for the reply on its way, shown as a bubble below the conversation. */
    private String pendingReply;

    private ScrollView scrollMessages;
    private LinearLayout messagesContainer;
    private EditText etMessage;
    private View btnSend;
    private TextView tabAssistant;
    private TextView tabAdminLabel;
    private View tabAssistantLine;
    private View tabAdminLine;
    private TextView tvAdminBadge;

    /**
     * Held in a field so onDestroy removes the same object onCreate added; a second method
     * reference would be a different object and removal would miss it.
     */
    private final AdminChat.UnreadListener unreadListener = this::onAdminChatChanged;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assistant);
        page = getIntent().getStringExtra("page");

        scrollMessages = findViewById(R.id.scrollMessages);
        messagesContainer = findViewById(R.id.messagesContainer);
        etMessage = findViewById(R.id.etMessage);
        btnSend = findViewById(R.id.btnSend);
        tabAssistant = findViewById(R.id.tabAssistant);
        tabAdminLabel = findViewById(R.id.tabAdminLabel);
        tabAssistantLine = findViewById(R.id.tabAssistantLine);
        tabAdminLine = findViewById(R.id.tabAdminLine);
        tvAdminBadge = findViewById(R.id.tvAdminBadge);

        View root = findViewById(R.id.assistantRoot);
        View header = findViewById(R.id.headerLayout);
        // Captured once, so each insets pass adds the bar height to the layout's own top padding
        // instead of stacking onto the previous pass.
        final int headerTop = header.getPaddingTop();
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            header.setPadding(header.getPaddingLeft(), bars.top + headerTop,
                    header.getPaddingRight(), header.getPaddingBottom());
            // The input row stays above the keyboard or the navigation bar, whichever is taller.
            v.setPadding(0, 0, 0, Math.max(bars.bottom, ime.bottom));
            // Consuming the insets keeps child views from padding for the same bars a second time.
            return WindowInsetsCompat.CONSUMED;
        });

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        tabAssistant.setOnClickListener(v -> showTab(false));
        findViewById(R.id.tabAdmin).setOnClickListener(v -> showTab(true));
        btnSend.setOnClickListener(v -> send());

        // Told at once with the current count (the tab badge), then on every change.
        AdminChat.addUnreadListener(unreadListener);
        // Opened because of the badge: go straight to the administrator's new messages.
        showTab(AdminChat.getUnread() > 0);
    }

    @Override
    protected void onDestroy() {
        AdminChat.removeUnreadListener(unreadListener);
        super.onDestroy();
    }

    /**
     * Switching to the admin tab draws the cached thread at once, then always asks the server for
     * a fresh copy.
     */
    private void showTab(boolean admin) {
        adminTab = admin;
        tabAssistant.setTextColor(admin ? 0xFF8A7A4E : 0xFF000000);
        tabAdminLabel.setTextColor(admin ? 0xFF000000 : 0xFF8A7A4E);
        tabAssistantLine.setVisibility(admin ? View.INVISIBLE : View.VISIBLE);
        tabAdminLine.setVisibility(admin ? View.VISIBLE : View.INVISIBLE);
        etMessage.setHint(admin ? "Message the administrator" : "Ask the assistant");
        updateSendButton();
        render();
        if (admin) loadAdminThread();
    }

    /**
     * Called on every count change and every thread change, since AdminChat notifies for both. The
     * badge caps its text, e.g. 12 shows "9+", and 0 hides it.
     */
    private void onAdminChatChanged(int unread) {
        tvAdminBadge.setText(unread > 9 ? "9+" : String.valueOf(unread));
        tvAdminBadge.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
        if (!adminTab) return;
        render();
        // A message arrived while the thread is open: loading it reads it on the server too.
        if (unread > 0) loadAdminThread();
    }

    /**
     * On success AdminChat.setThread replaces the thread and sets unread to 0, and the listener
     * re-renders; because the count is then 0, onAdminChatChanged does not reload again, so this
     * never loops.
     */
    private void loadAdminThread() {
        PantryGoApiClient.getAdminChat(new PantryGoApiClient.AdminChatCallback() {
            @Override
            public void onSuccess(List<PantryGoApiClient.AdminChatMessage> messages) {
                // Re-renders through the unread listener.
                AdminChat.setThread(messages);
            }

            @Override
            public void onFailure(String message) {
                if (isDestroyed()) return;
                Toast.makeText(AssistantActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Blank input is ignored. In the admin tab the field is cleared only after the server accepts
     * the message; in the assistant tab it is cleared at once, and a question typed while a reply
     * is still on its way stays in the field.
     */
    private void send() {
        String text = etMessage.getText().toString().trim();
        if (text.isEmpty()) return;
        if (adminTab) {
            sendToAdmin(text);
        } else if (!waiting) {
            etMessage.setText("");
            askAssistant(text);
        }
    }

    /**
     * Each tab has its own busy flag, so an assistant reply in progress doesn't block sending to
     * the administrator, and the reverse.
     */
    private void updateSendButton() {
        btnSend.setEnabled(adminTab ? !sendingToAdmin : !waiting);
    }

    private void sendToAdmin(String text) {
        // Blocks a second send while one is in flight; the flag is cleared on both outcomes.
        if (sendingToAdmin) return;
        sendingToAdmin = true;
        updateSendButton();
        PantryGoApiClient.sendAdminChat(text, new PantryGoApiClient.AdminChatSendCallback() {
            @Override
            public void onSuccess(PantryGoApiClient.AdminChatMessage message) {
                sendingToAdmin = false;
                // Stored before the destroyed check so the thread stays complete for the next
                // screen; addSent skips it if a push with the same id was already appended.
                AdminChat.addSent(message);
                if (isDestroyed()) return;
                updateSendButton();
                etMessage.setText("");
            }

            @Override
            public void onFailure(String message) {
                sendingToAdmin = false;
                if (isDestroyed()) return;
                updateSendButton();
                // The text stays in the field so it can be sent again.
                Toast.makeText(AssistantActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The question is stored before the request so the history sent ends with it; an empty
     * pendingReply draws a "..." bubble until the first partial arrives.
     */
    private void askAssistant(String question) {
        AssistantConversation.add(new AssistantConversation.Message(
                AssistantConversation.ROLE_USER, question, false));
        waiting = true;
        pendingReply = "";
        updateSendButton();
        render();
        // Read once here and reused by the non-streamed fallback, so both requests send the same
        // history.
        List<AssistantConversation.Message> history = AssistantConversation.getMessages();
        PantryGoApiClient.streamAssistant(history, page, new PantryGoApiClient.AssistantStreamCallback() {
            @Override
            public void onPartial(String textSoFar) {
                // Replaces rather than appends, so each partial must carry the whole reply so far.
                pendingReply = textSoFar;
                if (!isDestroyed()) render();
            }

            @Override
            public void onDone(String fullText, boolean offerAdmin) {
                replied(fullText, offerAdmin);
            }

            @Override
            public void onFailure(String message, String textSoFar) {
                // With text received, two entries are stored: the partial assistant reply, then an
                // error bubble after it.
                if (!textSoFar.isEmpty()) {
                    // Keep what arrived, and say the rest is missing.
                    AssistantConversation.add(new AssistantConversation.Message(
                            AssistantConversation.ROLE_ASSISTANT, textSoFar, false));
                    failed(message);
                    return;
                }
                // Nothing streamed: ask again for a plain (non-streamed) reply.
                PantryGoApiClient.askAssistant(history, page, new PantryGoApiClient.AssistantReplyCallback() {
                    @Override
                    public void onSuccess(String reply, boolean offerAdmin) {
                        replied(reply, offerAdmin);
                    }

                    @Override
                    public void onFailure(String askMessage) {
                        failed(askMessage);
                    }
                });
            }
        });
    }

    /**
     * offerAdmin is kept on the stored message, so render() places the hand-off button under it.
     */
    private void replied(String reply, boolean offerAdmin) {
        AssistantConversation.add(new AssistantConversation.Message(
                AssistantConversation.ROLE_ASSISTANT, reply, offerAdmin));
        replyEnded();
    }

    private void failed(String message) {
        AssistantConversation.add(new AssistantConversation.Message(
                AssistantConversation.ROLE_ERROR, message, false));
        replyEnded();
    }

    /**
     * Every ending of a question passes through here; the reply is already stored, so it shows on
     * a reopened screen even if this one was destroyed.
     */
    private void replyEnded() {
        waiting = false;
        pendingReply = null;
        if (isDestroyed()) return;
        updateSendButton();
        render();
    }

    /** Sends the conversation to the PantryGo administrator and shows the server's answer. */
    private void handOff() {
        // Clearing the offer and re-rendering first removes the button, so a second tap can't send
        // the conversation twice; a failure adds an error with offerAdmin true, which brings a
        // button back under it.
        AssistantConversation.clearOfferAdmin();
        render();
        PantryGoApiClient.sendAssistantHandoff(AssistantConversation.getMessages(),
                new PantryGoApiClient.StringCallback() {
                    @Override
                    public void onSuccess(String value) {
                        AssistantConversation.add(new AssistantConversation.Message(
                                AssistantConversation.ROLE_NOTE, value, false));
                        if (!isDestroyed()) render();
                    }

                    @Override
                    public void onFailure(String message) {
                        AssistantConversation.add(new AssistantConversation.Message(
                                AssistantConversation.ROLE_ERROR, message, true));
                        if (!isDestroyed()) render();
                    }
                });
    }

    /**
     * Removes and re-adds every view each time rather than updating rows in place.
     */
    private void render() {
        messagesContainer.removeAllViews();
        if (adminTab) {
            List<PantryGoApiClient.AdminChatMessage> thread = AdminChat.getThread();
            if (thread.isEmpty()) addBubble(AssistantConversation.ROLE_NOTE, ADMIN_EMPTY);
            for (PantryGoApiClient.AdminChatMessage m : thread) {
                addBubble(m.isFromAdmin() ? AssistantConversation.ROLE_ASSISTANT
                        : AssistantConversation.ROLE_USER, m.text);
            }
        } else {
            if (!AssistantConversation.hasUserMessage()) {
                addBubble(AssistantConversation.ROLE_ASSISTANT, GREETING);
            }
            for (AssistantConversation.Message m : AssistantConversation.getMessages()) {
                addBubble(m.role, m.text);
                // A failed hand-off leaves its error offering another try.
                if (m.offerAdmin) addHandOffButton();
            }
            // null means no reply is on its way; an empty string means one is, with no text yet.
            if (pendingReply != null) {
                addBubble(AssistantConversation.ROLE_ASSISTANT,
                        pendingReply.isEmpty() ? "..." : pendingReply);
            }
        }
        // Posted so the scroll runs after the new bubbles are laid out and the full height is
        // known.
        scrollMessages.post(() -> scrollMessages.fullScroll(View.FOCUS_DOWN));
    }

    private void addBubble(String role, String text) {
        // Sizes are given in dp and converted here, e.g. density 2.0 gives 28 px side padding, 20
        // px top and bottom, 16 px top margin.
        float d = getResources().getDisplayMetrics().density;
        TextView bubble = new TextView(this);
        bubble.setText(text);
        bubble.setTextSize(15);
        bubble.setTextIsSelectable(true);
        int padH = Math.round(14 * d);
        int padV = Math.round(10 * d);
        bubble.setPadding(padH, padV, padH, padV);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Math.round(8 * d);
        // Role picks the side: the user on the right, the assistant or administrator on the left,
        // anything else centred.
        if (AssistantConversation.ROLE_USER.equals(role)) {
            bubble.setBackgroundResource(R.drawable.bg_bubble_user);
            bubble.setTextColor(Color.WHITE);
            lp.gravity = Gravity.END;
            // The margin on the far side keeps a long message from spanning the full width.
            lp.leftMargin = Math.round(48 * d);
        } else if (AssistantConversation.ROLE_ASSISTANT.equals(role)) {
            bubble.setBackgroundResource(R.drawable.bg_bubble_bot);
            bubble.setTextColor(0xFF212121);
            lp.gravity = Gravity.START;
            lp.rightMargin = Math.round(48 * d);
        } else {
            // Notes and errors: centred, errors in red.
            bubble.setBackgroundResource(R.drawable.bg_bubble_note);
            bubble.setTextColor(AssistantConversation.ROLE_ERROR.equals(role) ? 0xFFC62828 : 0xFF5D4037);
            bubble.setTextSize(13);
            bubble.setGravity(Gravity.CENTER);
            lp.gravity = Gravity.CENTER_HORIZONTAL;
        }
        messagesContainer.addView(bubble, lp);
    }

    /**
     * Added right after the bubble that offers it, aligned left like assistant bubbles; each tap
     * starts a new hand-off.
     */
    private void addHandOffButton() {
        float d = getResources().getDisplayMetrics().density;
        TextView button = new TextView(this);
        button.setText("Tell the PantryGo administrator");
        button.setTextColor(0xFF1B5E20);
        button.setTextSize(13);
        button.setBackgroundResource(R.drawable.bg_assistant_chip);
        int padH = Math.round(12 * d);
        int padV = Math.round(6 * d);
        button.setPadding(padH, padV, padH, padV);
        button.setClickable(true);
        button.setOnClickListener(v -> handOff());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Math.round(6 * d);
        lp.gravity = Gravity.START;
        messagesContainer.addView(button, lp);
    }
}
