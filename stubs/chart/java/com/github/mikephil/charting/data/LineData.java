/*
 * Stand-in for MPAndroidChart's LineData (the library is not served by any reachable registry):
 * the line series of a stand-in LineChart.
 */
package com.github.mikephil.charting.data;

import java.util.Arrays;

public class LineData extends ChartData<LineDataSet> {
    public LineData(LineDataSet... sets) {
        super(Arrays.asList(sets));
    }
}
