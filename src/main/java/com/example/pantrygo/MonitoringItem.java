package com.example.pantrygo;

/**
 * One row of the inventory alert lists (expired, expiring soon, low stock), shared by the
 * dashboard popup and the Inventory Monitoring screen.
 */
public class MonitoringItem {

    public final String name;
    public final String subtitle;
    /** Short text at the row's end, e.g. "3d left" or "2 left". */
    public final String badgeText;
    /** Signal colour of the row, e.g. "#E53935". */
    public final String colorHex;
    /** Lists sort ascending on this (days left, or quantity on hand). */
    public final int sortKey;
    /** Identifies the product row across screens; see {@link #keyFor}. */
    public final String key;

    public MonitoringItem(String name, String subtitle, String badgeText, String colorHex,
                          int sortKey, String key) {
        this.name = name;
        this.subtitle = subtitle;
        this.badgeText = badgeText;
        this.colorHex = colorHex;
        this.sortKey = sortKey;
        this.key = key;
    }

    /**
     * The row key of a product: its barcode and expiry date, so the same product line gives the
     * same key on every load, and two batches of one barcode with different expiry dates stay
     * apart. A missing expiry counts as "".
     */
    public static String keyFor(ProductEntity product) {
        String barcode = product.barcode != null ? product.barcode : "";
        String expiry = product.expiryDate != null ? product.expiryDate : "";
        return barcode + "|" + expiry;
    }
}
