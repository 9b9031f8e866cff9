package com.example.pantrygo;

import java.util.ArrayList;
import java.util.List;

public class Cart {

    /**
     * This is the same list that getItems hands to the cart adapter, so the rows reflect changes
     * without being rebound.
     */
    private static final List<CartItem> items = new ArrayList<>();
    /** A snapshot of the most recently completed sale. */
    private static final List<CartItem> lastSaleItems = new ArrayList<>();

    /**
     * A matching barcode only raises the quantity. The name and unitPrice passed here are then
     * ignored, and quantityToAdd isn't range-checked.
     */
    public static void addOrIncrement(String barcode, String name, double unitPrice, int quantityToAdd) {
        for (CartItem item : items) {
            if (item.barcode.equals(barcode)) {
                item.quantity += quantityToAdd;
                return;
            }
        }
        items.add(new CartItem(barcode, name, unitPrice, quantityToAdd));
    }

    public static List<CartItem> getItems() {
        return items;
    }

    public static void removeItem(String barcode) {
        // Walks backwards so removing an entry doesn't skip the next one, and every line with this
        // barcode is dropped.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i).barcode.equals(barcode)) {
                items.remove(i);
            }
        }
    }

    public static void setQuantity(String barcode, int quantity) {
        // Zero or negative quantities are ignored, and an unknown barcode changes nothing. Use
        // removeItem to drop a line.
        if (quantity < 1) return;
        for (CartItem item : items) {
            if (item.barcode.equals(barcode)) {
                item.quantity = quantity;
                return;
            }
        }
    }

    public static double getTotal() {
        double total = 0;
        for (CartItem item : items) {
            total += item.lineTotal();
        }
        return total;
    }

    public static int getItemCount() {
        return items.size();
    }

    public static void clear() {
        items.clear();
    }

    /**
     * Marks the cart as completed - snapshots its items into the last sale
     * and clears the live cart so the next sale starts fresh.
     */
    public static void completeSale() {
        lastSaleItems.clear();
        for (CartItem item : items) {
            // Copies each line so later edits to the live cart can't alter the snapshot.
            lastSaleItems.add(new CartItem(item.barcode, item.name, item.unitPrice, item.quantity));
        }
        items.clear();
    }

    /**
     * Returns:
     *   The line items of the most recently completed sale, or an empty list if none has been made yet this session.
     */
    public static List<CartItem> getLastSaleItems() {
        // This is the live snapshot list, which the next completeSale overwrites.
        return lastSaleItems;
    }
}
