/*
 * Immutable record of one past sale: its id, receipt number, total, payment method and creation
 * time, plus an item count and cashier name.
 */
package com.example.pantrygo;

public class RecentTransaction {
    public final int id;
    public final String receiptNumber;
    public final double total;
    public final String paymentMethod;
    public final String createdAt;
    public final int itemCount;
    public final String cashierName;

    public RecentTransaction(int id, String receiptNumber, double total,
                             String paymentMethod, String createdAt) {
        // Fills the extra fields with 0 items and an empty cashier name, so cashierName is never
        // null when this constructor is used.
        this(id, receiptNumber, total, paymentMethod, createdAt, 0, "");
    }

    public RecentTransaction(int id, String receiptNumber, double total,
                             String paymentMethod, String createdAt,
                             int itemCount, String cashierName) {
        this.id = id;
        this.receiptNumber = receiptNumber;
        this.total = total;
        this.paymentMethod = paymentMethod;
        this.createdAt = createdAt;
        this.itemCount = itemCount;
        this.cashierName = cashierName;
    }
}
