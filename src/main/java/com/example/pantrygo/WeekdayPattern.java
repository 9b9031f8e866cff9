package com.example.pantrygo;

/** Average takings for one day of the week, over the store's sales history. */
public class WeekdayPattern {
    /** Day name as the server gives it, e.g. "Mon". */
    public final String label;
    public final double avgRevenue;
    /** How many of this weekday the history covers. */
    public final int occurrences;
    public final int totalTransactions;

    public WeekdayPattern(String label, double avgRevenue, int occurrences, int totalTransactions) {
        this.label = label;
        this.avgRevenue = avgRevenue;
        this.occurrences = occurrences;
        this.totalTransactions = totalTransactions;
    }
}
