/*
 * Stand-in for MPAndroidChart's BarDataSet (the library is not served by any reachable registry):
 * the bars of one series, drawn by the stand-in BarChart in the set's colours.
 */
package com.github.mikephil.charting.data;

import java.util.List;

public class BarDataSet extends DataSet<BarEntry> {
    public BarDataSet(List<BarEntry> values, String label) {
        super(values, label);
    }
}
