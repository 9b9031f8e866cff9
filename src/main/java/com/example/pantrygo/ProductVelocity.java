package com.example.pantrygo;

/** How many units of one product sold over the insight window (fast or slow mover). */
public class ProductVelocity {
    public final String barcode;
    public final String name;
    /** Category name; the API client passes "" when there is none. */
    public final String category;
    public final int quantitySold;

    public ProductVelocity(String barcode, String name, String category, int quantitySold) {
        this.barcode = barcode;
        this.name = name;
        this.category = category;
        this.quantitySold = quantitySold;
    }
}
