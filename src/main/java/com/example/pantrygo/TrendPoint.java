/*
 * Holds one chart bucket: a label and a value, plus an optional transaction count and an optional
 * forecast. The shorter constructors chain to the full one, filling -1 and NaN as markers for
 * values that are absent.
 */
package com.example.pantrygo;

/** One labelled value in a trend chart. */
public class TrendPoint {
    public final String label;
    public final double value;
    /** Transaction count for the bucket, or -1 when not reported. */
    public final int count;
    /** Forecasted value, or NaN when no forecast is attached. */
    public final double predicted;

    public TrendPoint(String label, double value) {
        this(label, value, -1);
    }

    public TrendPoint(String label, double value, int count) {
        // Callers have to test for a missing forecast with Double.isNaN, because NaN never equals
        // itself.
        this(label, value, count, Double.NaN);
    }

    public TrendPoint(String label, double value, int count, double predicted) {
        this.label = label;
        this.value = value;
        this.count = count;
        this.predicted = predicted;
    }
}
