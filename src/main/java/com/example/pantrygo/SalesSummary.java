package com.example.pantrygo;

import java.util.List;

/** One period's sales report: totals, change against the previous period, trend and top sellers. */
public class SalesSummary {
    public final double revenue;
    public final int transactionCount;
    /** Average revenue per transaction. */
    public final double avgSale;
    /** Change against the comparison period, in percent (12.4 means +12.4%). */
    public final double percentChange;
    /** What the change is measured against, e.g. "vs yesterday". */
    public final String comparisonLabel;
    /** Chart buckets in display order. Stored as passed, never null from the API client. */
    public final List<TrendPoint> trend;
    /** Best sellers, already ranked. Stored as passed, never null from the API client. */
    public final List<TopProduct> topProducts;

    public SalesSummary(double revenue, int transactionCount, double avgSale, double percentChange,
                        String comparisonLabel, List<TrendPoint> trend, List<TopProduct> topProducts) {
        this.revenue = revenue;
        this.transactionCount = transactionCount;
        this.avgSale = avgSale;
        this.percentChange = percentChange;
        this.comparisonLabel = comparisonLabel;
        this.trend = trend;
        this.topProducts = topProducts;
    }
}
