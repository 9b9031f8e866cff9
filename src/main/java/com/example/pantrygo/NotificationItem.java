package com.example.pantrygo;

/**
 * One entry of the notification centre, as read from GET /api/notifications. The card text comes
 * from the constructor; where a tap leads (and the refill actions) comes from the fluent with*
 * setters, which take the entry's meta fields.
 */
public class NotificationItem {

    /**
     * The server's "type" value. Constant names must equal it exactly (valueOf is case-sensitive);
     * each type picks the card background and warning icon.
     */
    public enum Type {
        EXPIRED(R.drawable.bg_notification_card_red, R.drawable.ic_warning_red),
        EXPIRING(R.drawable.bg_notification_card_orange, R.drawable.ic_warning_orange),
        LOW_STOCK(R.drawable.bg_notification_card_yellow, R.drawable.ic_warning_yellow),
        REFILL(R.drawable.bg_notification_card_green, R.drawable.ic_warning_generic),
        RESTOCK(R.drawable.bg_notification_card_blue, R.drawable.ic_warning_generic);

        public final int cardBackground;
        public final int icon;

        Type(int cardBackground, int icon) {
            this.cardBackground = cardBackground;
            this.icon = icon;
        }
    }

    public final String categoryHeader;
    public final String title;
    public final String description;
    /** Null when the entry has no extra line. */
    public final String extraInfo;
    public final String source;
    public final String timestamp;
    public final Type type;
    private boolean read;

    /** Stable key used to mark read or clear the entry; null when the server sent none. */
    public String key;
    /** meta.kind: "expired", "expiring", "low_stock", "refill", "restock" or null. */
    public String kind;
    public String barcode;
    public String expiryDate;
    /** Refill-request id (meta.id), 0 when the entry is not a refill request. */
    public int refillId;
    public String category;
    /** Where a refill goes (meta.to). */
    public String to;

    public NotificationItem(String categoryHeader, String title, String description,
                            String extraInfo, String source, String timestamp, Type type,
                            boolean read) {
        this.categoryHeader = categoryHeader;
        this.title = title;
        this.description = description;
        this.extraInfo = extraInfo;
        this.source = source;
        this.timestamp = timestamp;
        this.type = type;
        this.read = read;
    }

    public NotificationItem withKey(String key) {
        this.key = key;
        return this;
    }

    public NotificationItem withTarget(String kind, String barcode, String expiryDate) {
        this.kind = kind;
        this.barcode = barcode;
        this.expiryDate = expiryDate;
        return this;
    }

    public NotificationItem withRefillId(int refillId) {
        this.refillId = refillId;
        return this;
    }

    public NotificationItem withPlace(String category, String to) {
        this.category = category;
        this.to = to;
        return this;
    }

    public boolean isRead() {
        return read;
    }

    void markRead() {
        read = true;
    }

    /** The target kind: meta.kind, or the type's name in lower case when meta has none. */
    String targetKind() {
        return kind != null && !kind.isEmpty()
                ? kind : type.name().toLowerCase(java.util.Locale.US);
    }
}
