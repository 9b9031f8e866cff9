/*
 * A mutable product or batch record with public fields. The constructor sets eleven of them. id,
 * displayQuantity, reorderPoint and size keep their Java defaults until assigned, and batchCount
 * starts at 1.
 */
package com.example.pantrygo;

public class ProductEntity {
    public int id;
    public String barcode;
    public String name;
    public String category;
    public String unit;
    /**
     * Prices are held as text; nothing here parses or checks them.
     */
    public String sellingPrice;
    public String costPrice;
    public int stockedQuantity;
    public String expiryDate;
    public String location;
    public int quantity;
    public String batchNumber;
    public int displayQuantity;
    public int reorderPoint;     // reorder level for the item
    public String size;
    public int batchCount = 1;   // number of batches for this product

    /**
     * id is not a parameter, so it stays 0 until a caller sets it.
     */
    public ProductEntity(String barcode, String name, String category, String unit,
                         String sellingPrice, String costPrice, int stockedQuantity,
                         String expiryDate, String location, int quantity, String batchNumber) {
        this.barcode = barcode;
        this.name = name;
        this.category = category;
        this.unit = unit;
        this.sellingPrice = sellingPrice;
        this.costPrice = costPrice;
        this.stockedQuantity = stockedQuantity;
        this.expiryDate = expiryDate;
        this.location = location;
        this.quantity = quantity;
        this.batchNumber = batchNumber;
    }
}
