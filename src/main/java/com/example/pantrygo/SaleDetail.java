/*
 * Holds one sale as the receipt dialog in SalesReportsActivity reads it: header amounts, payment
 * and cashier details in final fields, plus its line items as nested Line values. The constructors
 * only assign each argument to the matching field and do no checking or arithmetic.
 */
package com.example.pantrygo;

import java.util.List;

/** A sale's header fields and line items, for the receipt view. */
public class SaleDetail {
    public final String receiptNumber;
    public final double subtotal;
    public final double discount;
    public final double total;
    public final String paymentMethod;
    public final double amountReceived;
    public final double changeAmount;
    public final String createdAt;
    public final String cashierName;
    public final String cashierRole;
    /**
     * Each entry becomes one receipt row, in list order; the constructor keeps the list reference
     * it is given.
     */
    public final List<Line> lines;

    public SaleDetail(String receiptNumber, double subtotal, double discount, double total,
                      String paymentMethod, double amountReceived, double changeAmount,
                      String createdAt, String cashierName, String cashierRole, List<Line> lines) {
        this.receiptNumber = receiptNumber;
        this.subtotal = subtotal;
        this.discount = discount;
        this.total = total;
        this.paymentMethod = paymentMethod;
        this.amountReceived = amountReceived;
        this.changeAmount = changeAmount;
        this.createdAt = createdAt;
        this.cashierName = cashierName;
        this.cashierRole = cashierRole;
        this.lines = lines;
    }

    /**
     * One receipt row; lineTotal is stored as passed, not computed from unitPrice and quantity.
     */
    public static class Line {
        public final String name;
        public final double unitPrice;
        public final int quantity;
        public final double lineTotal;

        public Line(String name, double unitPrice, int quantity, double lineTotal) {
            this.name = name;
            this.unitPrice = unitPrice;
            this.quantity = quantity;
            this.lineTotal = lineTotal;
        }
    }
}
