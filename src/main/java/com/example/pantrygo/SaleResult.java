/*
 * Carries the amounts the server reports for a just-recorded sale so the receipt can show them.
 * Every field is final and set once, so a result cannot change after checkout.
 */
package com.example.pantrygo;

/** The server's figures for a sale just recorded at checkout, shown on the receipt. */
public class SaleResult {
    public final String receiptNumber;
    public final double subtotal;
    public final double discount;
    public final double total;
    public final String paymentMethod;
    public final double amountReceived;
    public final double change;

    /**
     * The values are stored as given, with no check that total equals subtotal minus discount or
     * that change equals amount received minus total.
     */
    public SaleResult(String receiptNumber, double subtotal, double discount, double total,
                      String paymentMethod, double amountReceived, double change) {
        this.receiptNumber = receiptNumber;
        this.subtotal = subtotal;
        this.discount = discount;
        this.total = total;
        this.paymentMethod = paymentMethod;
        this.amountReceived = amountReceived;
        this.change = change;
    }
}
