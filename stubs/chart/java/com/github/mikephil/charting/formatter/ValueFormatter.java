/*
 * Stand-in for MPAndroidChart's ValueFormatter (the library is not served by any reachable
 * registry): turns an axis value into the label the stand-in charts draw.
 */
package com.github.mikephil.charting.formatter;

public abstract class ValueFormatter {
    /** Plain number, without a trailing ".0" for whole values. */
    public String getFormattedValue(float value) {
        return value == (long) value ? String.valueOf((long) value) : String.valueOf(value);
    }
}
