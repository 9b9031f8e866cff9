package com.example.pantrygo;

/**
 * One inventory row as the lists show it: a {@link ProductEntity} with its price, expiry and
 * quantity already turned into display text, plus the raw values the edit and move actions need.
 */
public class InventoryProduct {

    private final String name;
    private final String price;          // e.g. "₱ 45.00"
    private final String expiry;         // yyyy-MM-dd, or "—" when there is none
    private final String batchNumber;
    private final String quantity;       // e.g. "12 Piece"
    private final int rawQuantity;
    private final String barcode;
    private final String category;
    private final String unit;
    private final String costPrice;
    private int batchCount = 1;

    public InventoryProduct(String name, String price, String expiry, String batchNumber,
                            String quantity, int rawQuantity, String barcode, String category,
                            String location, String unit, String costPrice) {
        this.name = name;
        this.price = price;
        this.expiry = expiry;
        this.batchNumber = batchNumber;
        this.quantity = quantity;
        this.rawQuantity = rawQuantity;
        this.barcode = barcode;
        this.category = category;
        this.unit = unit;
        this.costPrice = costPrice;
    }

    /** Sets how many batches the product line has (the list shows a badge from 2 up). */
    public InventoryProduct withBatchCount(int batchCount) {
        this.batchCount = batchCount;
        return this;
    }

    public String getName() { return name; }

    public String getPrice() { return price; }

    public String getExpiry() { return expiry; }

    public String getBatchNumber() { return batchNumber; }

    /** The quantity as display text, unit included. */
    public String getQuantity() { return quantity; }

    public int getRawQuantity() { return rawQuantity; }

    public String getBarcode() { return barcode; }

    public String getCategory() { return category; }

    public String getUnit() { return unit; }

    public String getCostPrice() { return costPrice; }

    public int getBatchCount() { return batchCount; }
}
