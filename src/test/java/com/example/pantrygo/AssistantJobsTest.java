/*
 * Exercises the assistant and the admin chat through AssistantActivity and the help screen's
 * floating bubble, against TestBackend, whose STUB answers questions and pushes admin replies.
 * Screens are opened through open and track, driven by setting the message field and clicking
 * Send, and read back as the texts of the message list's children. Replies, stream events and
 * unread counts arrive asynchronously, so each test waits on a condition with TestBackend.await
 * before asserting. tearDown destroys the screens opened by the test and then signs out.
 */
package com.example.pantrygo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The assistant bubble, the assistant chat (streamed), the hand-off and the admin chat. */
@RunWith(RobolectricTestRunner.class)
public class AssistantJobsTest {

    /**
     * The exact label of the hand-off button; find compares whole texts, so the hand-off test
     * waits for exactly this string.
     */
    private static final String HAND_OFF = "Tell the PantryGo administrator";

    /** Screens opened by a test, closed after it so their chat listeners don't outlive it. */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void tearDown() {
        // Pause, stop and destroy run in lifecycle order, so each screen gets its teardown
        // callbacks before sign-out clears the session.
        for (ActivityController<?> screen : opened) screen.pause().stop().destroy();
        TestBackend.signOut();
    }

    @Test
    public void bubbleOpensTheAssistantWithThePageAndItsBadgeFollowsTheAdminChat() {
        TestBackend.signInNewOwner("asst1@shop.test", "Bubble Store");
        TestBackend.STUB.adminChatReply("asst1@shop.test", "Welcome to PantryGo");
        HelpSupportActivity screen = track(Robolectric.buildActivity(HelpSupportActivity.class).setup()).get();
        ImageView fab = bubble(screen.getWindow().getDecorView());
        // The badge is taken as the second child of the bubble's parent, so this relies on the
        // bubble and its badge sharing one container in that order.
        TextView badge = (TextView) ((ViewGroup) fab.getParent()).getChildAt(1);
        assertEquals(View.GONE, badge.getVisibility());

        // The stream's "connected" reads the count; a pushed "chat" event adds to it.
        RealtimeClient.start();
        // One admin reply is waiting before the stream starts, so the count read on connect is 1.
        TestBackend.await(() -> "1".equals(badge.getText().toString()));
        TestBackend.STUB.adminChatReply("asst1@shop.test", "Your store is verified");
        TestBackend.await(() -> "2".equals(badge.getText().toString()));
        assertEquals(View.VISIBLE, badge.getVisibility());

        fab.performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(AssistantActivity.class.getName(), next.getComponent().getClassName());
        // The page extra is the opening screen's title; the assistant's replies name it as the
        // current page, as the Inventory test shows.
        assertEquals("Help & Support", next.getStringExtra("page"));
    }

    @Test
    public void questionsAreAnsweredFromThePageAndTheStoreAndTheConversationIsKept() {
        TestBackend.signInNewOwner("asst2@shop.test", "Chat Store");
        // Setting the clock to noon on 1 March 2030 puts the milk's 2030-03-06 expiry exactly 5
        // days away, the figure the second reply must contain.
        TestBackend.STUB.setNow(LocalDateTime.of(2030, 3, 1, 12, 0));
        TestBackend.saveProduct(new ProductEntity("4800000000017", "Fresh Milk", "Dairy", "pcs",
                "95.00", "80.00", 12, "2030-03-06", "Stockroom", 12, null));

        AssistantActivity chat = open("Inventory");
        // A fresh conversation shows the greeting as its first bubble.
        assertTrue(texts(chat).get(0).startsWith("Hi! I'm the PantryGo Assistant"));
        send(chat, "What can you do?");
        // One question at a time: Send is off until the reply is in.
        assertFalse(chat.findViewById(R.id.btnSend).isEnabled());
        // The first answer names the page given in the extra, Inventory here.
        TestBackend.await(() -> last(chat).startsWith("You're on Inventory. I can tell you"));
        assertTrue(chat.findViewById(R.id.btnSend).isEnabled());
        send(chat, "What's expiring soon?");
        TestBackend.await(() -> last(chat).contains("Fresh Milk (in 5 days)"));
        // Finishing the screen does not end the conversation; it is held outside the activity, as
        // the reopened screen below shows.
        chat.finish();

        // Reopened from another screen: the same conversation, no greeting.
        List<String> again = texts(open("Cart"));
        // Four bubbles: two questions and two answers. The greeting shown at first is not among
        // them, so index 0 is the first question.
        assertEquals(4, again.size());
        assertEquals("What can you do?", again.get(0));
        assertEquals("What's expiring soon?", again.get(2));
        // The answer given on Inventory is shown unchanged even though this screen was opened for
        // Cart.
        assertTrue(again.get(3).startsWith("1 batch expires in the next 30 days"));
    }

    @Test
    public void aStreamedReplyGrowsPieceByPieceAndMatchesThePlainJsonReply() {
        TestBackend.signInNewOwner("asst3@shop.test", "Stream Store");
        TestBackend.saveProduct(new ProductEntity("4800000000024", "Rice 1kg", "Grains", "pcs",
                "60.00", "50.00", 7, null, "Stockroom", 7, null));
        // A single user message is the whole history; both calls below get the same list and page,
        // so their replies can be compared.
        List<AssistantConversation.Message> history = Collections.singletonList(new AssistantConversation.Message(
                AssistantConversation.ROLE_USER, "How many products are in stock?", false));

        List<String> partials = new ArrayList<>();
        AtomicReference<String> done = new AtomicReference<>();
        // The streamed and the plain request are started together and the test waits once for
        // both. Failures are stored as text, so a failed call still ends the wait and shows its
        // message in the assertion.
        PantryGoApiClient.streamAssistant(history, "Dashboard", new PantryGoApiClient.AssistantStreamCallback() {
            @Override public void onPartial(String textSoFar) { partials.add(textSoFar); }
            @Override public void onDone(String fullText, boolean offerAdmin) { done.set(fullText); }
            @Override public void onFailure(String message, String textSoFar) { done.set("failed: " + message); }
        });
        AtomicReference<String> plain = new AtomicReference<>();
        PantryGoApiClient.askAssistant(history, "Dashboard", new PantryGoApiClient.AssistantReplyCallback() {
            @Override public void onSuccess(String reply, boolean offerAdmin) { plain.set(reply); }
            @Override public void onFailure(String message) { plain.set("failed: " + message); }
        });
        TestBackend.await(() -> done.get() != null && plain.get() != null);

        // One product whose 7 units were all stocked in the stockroom gives 0 on display and 7 in
        // the stockroom.
        assertEquals("You have 1 product in stock, 7 units in all: 0 on display and 7 in the stockroom.", done.get());
        assertEquals(done.get(), plain.get());
        assertTrue(partials.size() > 1);
        // Each partial must extend the one before by at least one character: the callback receives
        // the whole text so far, never just the new piece.
        for (int i = 1; i < partials.size(); i++) {
            assertTrue(partials.get(i).startsWith(partials.get(i - 1)));
            assertTrue(partials.get(i).length() > partials.get(i - 1).length());
        }
        // onDone's text equals the last partial, so nothing is appended after the final partial.
        assertEquals(done.get(), partials.get(partials.size() - 1));
    }

    @Test
    public void aReplyOfferingTheAdministratorHandsTheTranscriptOver() {
        TestBackend.signInNewOwner("asst4@shop.test", "Handoff Store");
        AssistantActivity chat = open("Profile");
        send(chat, "I need to talk to a person");
        // The hand-off button appears as a row of the message list whose text is HAND_OFF; find
        // returns null until it is there.
        TestBackend.await(() -> find(chat, HAND_OFF) != null);

        find(chat, HAND_OFF).performClick();
        TestBackend.await(() -> last(chat).equals("Sent to the PantryGo administrator. They'll reply in your chat."));
        // Once used, the hand-off button is removed from the list, so it can't be clicked a second
        // time.
        assertEquals(null, find(chat, HAND_OFF));

        // The transcript is the first message of the admin thread.
        chat.findViewById(R.id.tabAdmin).performClick();
        TestBackend.await(() -> last(chat).startsWith("Conversation with the assistant:"));
        // The transcript lists each turn as a "User:" or "Assistant:" line, joined by newlines.
        assertTrue(last(chat).contains("User: I need to talk to a person\nAssistant: I can send this conversation"));
    }

    @Test
    public void adminChatOpensOnUnreadSendsAndShowsPushedRepliesAsRead() {
        TestBackend.signInNewOwner("asst5@shop.test", "Admin Chat Store");
        TestBackend.STUB.adminChatReply("asst5@shop.test", "Please upload a clearer permit");
        RealtimeClient.start(); // its "connected" reads the unread count
        // The local count reaches 1 only after the connected event has read the one waiting reply.
        TestBackend.await(() -> AdminChat.getUnread() == 1);

        // An unread message opens the administrator's tab, and loading the thread reads it.
        AssistantActivity chat = open("Dashboard");
        // With an unread reply, the screen opens on the admin tab, so its message shows without
        // clicking the tab.
        TestBackend.await(() -> texts(chat).contains("Please upload a clearer permit"));
        TestBackend.await(() -> AdminChat.getUnread() == 0);
        // serverUnread asks the server directly, proving the read was recorded there and not only
        // in the local count.
        assertEquals(0, serverUnread());

        send(chat, "Uploaded it again just now");
        TestBackend.await(() -> last(chat).equals("Uploaded it again just now"));
        // Sending a message clears the input field.
        assertEquals("", ((EditText) chat.findViewById(R.id.etMessage)).getText().toString());

        TestBackend.STUB.adminChatReply("asst5@shop.test", "Thanks, approved");
        TestBackend.await(() -> last(chat).equals("Thanks, approved"));
        // A reply pushed while the admin tab is open counts as read, both locally and on the
        // server, and the tab badge stays hidden.
        TestBackend.await(() -> AdminChat.getUnread() == 0);
        assertEquals(View.GONE, chat.findViewById(R.id.tvAdminBadge).getVisibility());
        assertEquals(0, serverUnread());
    }

    @Test
    public void aQuestionAfterTheSessionEndedSignsOutAndClearsTheConversation() {
        TestBackend.signInNewOwner("asst6@shop.test", "Expired Store");
        AssistantActivity chat = open("Cart");
        send(chat, "Thank you");
        TestBackend.await(() -> last(chat).equals("You're welcome!"));

        // After the reset the server no longer knows the app's session, so the next question goes
        // out with an ended session.
        TestBackend.STUB.reset(); // every session ends on the server
        send(chat, "What's low on stock?");
        TestBackend.awaitToast("Please log in again");
        // The login screen is started from the application context rather than the chat screen, so
        // it is read from the application's shadow.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(PantryGoApiClient.isLoggedIn());
        // Signing out also empties the stored assistant conversation.
        assertTrue(AssistantConversation.getMessages().isEmpty());
    }

    // ── helpers ──────────────────────────────────────────────────────────────

    private AssistantActivity open(String page) {
        // Each call builds a new screen; it still shows the conversation already held, as the
        // reopen test shows.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AssistantActivity.class);
        intent.putExtra("page", page);
        return track(Robolectric.buildActivity(AssistantActivity.class, intent).setup()).get();
    }

    /**
     * Returns its argument with its own type, so callers can chain get() on the typed controller.
     */
    private <T extends ActivityController<?>> T track(T screen) {
        opened.add(screen);
        return screen;
    }

    private static void send(AssistantActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.etMessage)).setText(text);
        // Send reads the field when clicked, so the text has to be set first.
        chat.findViewById(R.id.btnSend).performClick();
    }

    /** The texts shown in the message list, top to bottom (bubbles and the hand-off button). */
    private static List<String> texts(AssistantActivity chat) {
        // Every child is cast to TextView, so the list may hold only text views, the hand-off
        // button included.
        LinearLayout list = chat.findViewById(R.id.messagesContainer);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return out;
    }

    private static String last(AssistantActivity chat) {
        List<String> texts = texts(chat);
        // An empty list gives "", so waits on last can run before any bubble exists.
        return texts.isEmpty() ? "" : texts.get(texts.size() - 1);
    }

    /**
     * Returns the first child whose whole text equals the given text, or null, so callers can wait
     * for a row to appear or check that it is gone.
     */
    private static View find(AssistantActivity chat, String text) {
        LinearLayout list = chat.findViewById(R.id.messagesContainer);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text.equals(((TextView) list.getChildAt(i)).getText().toString())) return list.getChildAt(i);
        }
        return null;
    }

    private static ImageView bubble(View view) {
        // Depth-first search of the view tree for the image whose content description starts with
        // the assistant label; returns the first match or null.
        if (view instanceof ImageView && view.getContentDescription() != null
                && view.getContentDescription().toString().startsWith("Open the PantryGo Assistant")) {
            return (ImageView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ImageView found = bubble(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static int serverUnread() {
        // -1 marks "no answer yet"; a failure throws from the callback instead of leaving the wait
        // unmet.
        AtomicInteger count = new AtomicInteger(-1);
        PantryGoApiClient.getAdminChatUnread(new PantryGoApiClient.CountCallback() {
            @Override public void onSuccess(int unread) { count.set(unread); }
            @Override public void onFailure(String message) { throw new AssertionError(message); }
        });
        TestBackend.await(() -> count.get() >= 0);
        return count.get();
    }
}
