/*
 * Stand-in for MPAndroidChart's axis base (the library is not served by any reachable registry):
 * keeps the label formatter, grid switch, step, label count and a fixed range when one is set.
 * The stand-in charts draw the axis from these values.
 */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

public abstract class AxisBase extends ComponentBase {
    private ValueFormatter valueFormatter;
    private boolean drawGridLines = true;
    private float granularity = 0f;
    private int labelCount = 0;
    private boolean axisMinCustom;
    private boolean axisMaxCustom;
    private float axisMinimum;
    private float axisMaximum;

    public void setValueFormatter(ValueFormatter formatter) {
        valueFormatter = formatter;
    }

    /** The formatter set, or null (labels are then plain numbers). */
    public ValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    /** Smallest step between two labels; 0 means any. */
    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    public float getGranularity() {
        return granularity;
    }

    /** Most labels to draw; 0 means as many as the step allows. */
    public void setLabelCount(int count) {
        labelCount = count;
    }

    public int getLabelCount() {
        return labelCount;
    }

    public void setAxisMinimum(float min) {
        axisMinCustom = true;
        axisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        axisMaxCustom = true;
        axisMaximum = max;
    }

    public boolean isAxisMinCustom() {
        return axisMinCustom;
    }

    public boolean isAxisMaxCustom() {
        return axisMaxCustom;
    }

    /** The value given to setAxisMinimum (meaningful when isAxisMinCustom()). */
    public float getAxisMinimum() {
        return axisMinimum;
    }

    /** The value given to setAxisMaximum (meaningful when isAxisMaxCustom()). */
    public float getAxisMaximum() {
        return axisMaximum;
    }

    /** Label text for an axis value, through the formatter when one is set. */
    public String formatLabel(float value) {
        if (valueFormatter != null) return valueFormatter.getFormattedValue(value);
        return value == (long) value ? String.valueOf((long) value)
                : String.format(java.util.Locale.US, "%.1f", value);
    }
}
