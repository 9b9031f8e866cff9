package com.example.pantrygo;

/** One line of the cart: a product, its price each and how many are being sold. */
public class CartItem {
    public final String barcode;
    public final String name;
    public final double unitPrice;
    /** Changed in place by Cart as the cashier adds or adjusts this line. */
    public int quantity;

    public CartItem(String barcode, String name, double unitPrice, int quantity) {
        this.barcode = barcode;
        this.name = name;
        this.unitPrice = unitPrice;
        this.quantity = quantity;
    }

    /** Price each times quantity, e.g. 12.50 x 3 = 37.50. */
    public double lineTotal() {
        return unitPrice * quantity;
    }
}
