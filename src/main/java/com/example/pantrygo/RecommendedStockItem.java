package com.example.pantrygo;

import java.util.List;

/** A product to stock up on for next month, with the suggested extra amount. */
public class RecommendedStockItem {
    private final String productName;
    /** Ready-to-show amount, e.g. "+50 pcs". */
    private final String quantityText;

    public RecommendedStockItem(String productName, String quantityText) {
        this.productName = productName;
        this.quantityText = quantityText;
    }

    public String getProductName() {
        return productName;
    }

    public String getQuantityText() {
        return quantityText;
    }

    /**
     * Joins names as an English list: "A", "A and B", "A, B and C" (no serial comma). An empty
     * list gives "".
     */
    public static String joinWithAnd(List<String> names) {
        int n = names.size();
        if (n == 0) return "";
        if (n == 1) return names.get(0);
        return String.join(", ", names.subList(0, n - 1)) + " and " + names.get(n - 1);
    }
}
