/*
 * Stand-in for MPAndroidChart's BarData (the library is not served by any reachable registry):
 * the bar series of a stand-in BarChart, their bar width, and side-by-side grouping.
 */
package com.github.mikephil.charting.data;

import java.util.Arrays;

public class BarData extends ChartData<BarDataSet> {
    private float barWidth = 0.85f;

    public BarData(BarDataSet... sets) {
        super(Arrays.asList(sets));
    }

    /** Width of each bar in x units. */
    public void setBarWidth(float width) {
        barWidth = width;
    }

    public float getBarWidth() {
        return barWidth;
    }

    /**
     * Puts entry i of every set side by side in group i, starting at fromX. Each group is
     * groupSpace + sets * (barSpace + barWidth) wide: half the group space, then per set half the
     * bar space, the bar, and half the bar space, then the other half of the group space. Each
     * entry's x becomes the centre of its bar.
     */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        int groups = 0;
        for (BarDataSet set : getDataSets()) groups = Math.max(groups, set.getEntryCount());
        float groupWidth = groupSpace + getDataSetCount() * (barSpace + barWidth);
        for (int i = 0; i < groups; i++) {
            float x = fromX + i * groupWidth + groupSpace / 2f;
            for (BarDataSet set : getDataSets()) {
                x += barSpace / 2f + barWidth / 2f;
                if (i < set.getEntryCount()) set.getEntryForIndex(i).x = x;
                x += barWidth / 2f + barSpace / 2f;
            }
        }
    }
}
