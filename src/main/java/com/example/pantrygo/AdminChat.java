package com.example.pantrygo;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The session's chat thread with the PantryGo administrator: the unread count behind the
 * assistant bubble's badge and the messages known so far (loaded by AssistantActivity, or
 * pushed on the realtime stream). Listeners are told on the main thread whenever either changes.
 */
public final class AdminChat {

    /** Told the unread count after every change to the count or the thread. */
    public interface UnreadListener {
        void onUnreadChanged(int unread);
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final List<UnreadListener> LISTENERS = new ArrayList<>();
    private static final List<PantryGoApiClient.AdminChatMessage> THREAD = new ArrayList<>();

    private static int unread;
    /** Bumped by reset(), so a reply for the previous session is dropped. */
    private static int session;

    private AdminChat() {
    }

    /** Forgets the count and the thread (sign-out). */
    public static void reset() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MAIN.post(AdminChat::reset);
            return;
        }
        session++;
        unread = 0;
        THREAD.clear();
        notifyListeners();
    }

    /** Reloads the unread count from the server. */
    public static void refreshUnread() {
        if (!PantryGoApiClient.isLoggedIn()) return;
        int mySession = session;
        PantryGoApiClient.getAdminChatUnread(new PantryGoApiClient.CountCallback() {
            @Override
            public void onSuccess(int count) {
                if (mySession != session) return;
                unread = Math.max(0, count);
                notifyListeners();
            }

            @Override
            public void onFailure(String message) {
                // The badge keeps its last count.
            }
        });
    }

    /** A message pushed on the realtime stream; runs on the main thread. */
    public static void onPushed(JSONObject message) {
        PantryGoApiClient.AdminChatMessage pushed = PantryGoApiClient.AdminChatMessage.fromJson(message);
        if (!append(pushed)) return;
        // The user's own messages (sent from another device) are never unread.
        if (pushed.isFromAdmin()) unread++;
        notifyListeners();
    }

    public static void addUnreadListener(UnreadListener listener) {
        LISTENERS.add(listener);
        listener.onUnreadChanged(unread);
    }

    public static void removeUnreadListener(UnreadListener listener) {
        LISTENERS.remove(listener);
    }

    public static int getUnread() {
        return unread;
    }

    /** A copy of the thread known so far, oldest first. */
    static List<PantryGoApiClient.AdminChatMessage> getThread() {
        return new ArrayList<>(THREAD);
    }

    /**
     * Replaces the thread with the one just loaded from the server. Loading it reads it, so the
     * unread count drops to 0.
     */
    static void setThread(List<PantryGoApiClient.AdminChatMessage> messages) {
        THREAD.clear();
        THREAD.addAll(messages);
        unread = 0;
        notifyListeners();
    }

    /** Adds a message the user just sent. */
    static void addSent(PantryGoApiClient.AdminChatMessage message) {
        if (append(message)) notifyListeners();
    }

    /** Appends unless a message with the same id is already there. */
    private static boolean append(PantryGoApiClient.AdminChatMessage message) {
        for (PantryGoApiClient.AdminChatMessage m : THREAD) {
            if (message.id != 0 && m.id == message.id) return false;
        }
        THREAD.add(message);
        return true;
    }

    private static void notifyListeners() {
        // A copy, so a listener may remove itself while being told.
        for (UnreadListener listener : new ArrayList<>(LISTENERS)) {
            listener.onUnreadChanged(unread);
        }
    }
}
