/*
 * Stand-in for MPAndroidChart's ValueFormatter (the library is not served by any reachable
 * registry): turns an axis value into the label the stand-in charts draw.
 */
package com.github.mikephil.charting.formatter;

public abstract class ValueFormatter {
    public abstract String getFormattedValue(float value);
}
