/*
 * Stand-in for MPAndroidChart's IndexAxisValueFormatter (the library is not served by any
 * reachable registry): axis value i (rounded) is labelled values[i]; outside the array, no label.
 */
package com.github.mikephil.charting.formatter;

public class IndexAxisValueFormatter extends ValueFormatter {
    private final String[] values;

    public IndexAxisValueFormatter(String[] values) {
        this.values = values != null ? values : new String[0];
    }

    @Override
    public String getFormattedValue(float value) {
        int index = Math.round(value);
        return index >= 0 && index < values.length ? values[index] : "";
    }

    public String[] getValues() {
        return values;
    }
}
