/*
 * Stand-in for MPAndroidChart's Legend (the library is not served by any reachable registry):
 * keeps its layout settings and custom entries. The stand-in charts draw one row, centred below
 * the plot, from the custom entries or else from the data sets' labels and colours.
 */
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {

    public enum LegendForm { SQUARE }

    public enum LegendHorizontalAlignment { CENTER }

    public enum LegendVerticalAlignment { BOTTOM }

    public enum LegendOrientation { HORIZONTAL }

    private LegendEntry[] customEntries;
    private boolean drawInside;
    private float xEntrySpace = 6f;

    /** Replaces the entries taken from the data sets with these. */
    public void setCustom(LegendEntry[] entries) {
        customEntries = entries;
    }

    public boolean isLegendCustom() {
        return customEntries != null;
    }

    /** The custom entries, or an empty array when none were set. */
    public LegendEntry[] getEntries() {
        return customEntries != null ? customEntries : new LegendEntry[0];
    }

    // The legend is always one centred horizontal row below the plot, the only values the
    // alignment and orientation enums have, so these setters have nothing to change.

    public void setHorizontalAlignment(LegendHorizontalAlignment alignment) {
    }

    public void setVerticalAlignment(LegendVerticalAlignment alignment) {
    }

    public void setOrientation(LegendOrientation orientation) {
    }

    /** When on, the legend overlaps the plot instead of taking a row below it. */
    public void setDrawInside(boolean drawInside) {
        this.drawInside = drawInside;
    }

    public boolean isDrawInsideEnabled() {
        return drawInside;
    }

    /** Gap between two entries, in dp. */
    public void setXEntrySpace(float space) {
        xEntrySpace = space;
    }

    public float getXEntrySpace() {
        return xEntrySpace;
    }
}
