package com.example.pantrygo;

/** How many units of one product sold over the insight window (fast or slow mover). */
public class ProductVelocity {
    public final String barcode;
    public final String name;
    /**
     * Category name, or null when there is none. The API client passes "" for a missing category;
     * it is stored as null so the insights screen shows its "Uncategorized" fallback.
     */
    public final String category;
    public final int quantitySold;

    public ProductVelocity(String barcode, String name, String category, int quantitySold) {
        this.barcode = barcode;
        this.name = name;
        this.category = category == null || category.isEmpty() ? null : category;
        this.quantitySold = quantitySold;
    }
}
