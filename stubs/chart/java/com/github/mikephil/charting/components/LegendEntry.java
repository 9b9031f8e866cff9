/*
 * Stand-in for MPAndroidChart's LegendEntry (the library is not served by any reachable
 * registry): one label with its colour swatch, drawn by the stand-in charts' legend.
 */
package com.github.mikephil.charting.components;

public class LegendEntry {
    public String label;
    public Legend.LegendForm form = Legend.LegendForm.SQUARE;
    /** Swatch size in dp; NaN means the legend's default. */
    public float formSize = Float.NaN;
    public int formColor;
}
