package com.example.pantrygo;

import java.util.ArrayList;
import java.util.List;

/**
 * The running PantryGo Assistant conversation, kept in memory for the duration of
 * the app process.
 */
public class AssistantConversation {

    public static final String ROLE_USER = "user";
    public static final String ROLE_ASSISTANT = "assistant";
    /** An on-device note, not part of the conversation. */
    public static final String ROLE_NOTE = "note";
    /** A local error bubble, not part of the conversation. */
    public static final String ROLE_ERROR = "error";

    public static class Message {
        public final String role;
        public final String text;
        /** Shows the "tell the administrator" button beneath an assistant reply. */
        public boolean offerAdmin;

        public Message(String role, String text, boolean offerAdmin) {
            this.role = role;
            this.text = text;
            this.offerAdmin = offerAdmin;
        }

        /** True for user and assistant turns. */
        public boolean isConversation() {
            // Notes and errors are local bubbles, so this returns false for them.
            return ROLE_USER.equals(role) || ROLE_ASSISTANT.equals(role);
        }
    }

    /**
     * A single static list shared by every screen for the whole process, with no synchronisation.
     */
    private static final List<Message> MESSAGES = new ArrayList<>();

    public static List<Message> getMessages() {
        // Returns the live list, not a copy, so changes made through it change the conversation
        // itself.
        return MESSAGES;
    }

    public static void add(Message message) {
        MESSAGES.add(message);
    }

    /** Whether the user has sent at least one message. */
    public static boolean hasUserMessage() {
        for (Message m : MESSAGES) {
            if (ROLE_USER.equals(m.role)) return true;
        }
        return false;
    }

    /** Hides the escalate button on every turn. */
    public static void clearOfferAdmin() {
        for (Message m : MESSAGES) {
            m.offerAdmin = false;
        }
    }

    public static void clear() {
        MESSAGES.clear();
    }
}
