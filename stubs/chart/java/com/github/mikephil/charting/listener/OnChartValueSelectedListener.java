/*
 * Stand-in for MPAndroidChart's selection listener (the library is not served by any reachable
 * registry). The stand-in charts call it when a tap ends.
 */
package com.github.mikephil.charting.listener;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

public interface OnChartValueSelectedListener {
    /** A tap picked entry e; h says where it is. */
    void onValueSelected(Entry e, Highlight h);

    /** A tap picked nothing, or tapped the entry already selected. */
    void onNothingSelected();
}
