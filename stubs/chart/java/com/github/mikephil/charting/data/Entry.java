/*
 * Stand-in for MPAndroidChart's Entry (the library is not served by any reachable registry): one
 * (x, y) point of a data set, as the stand-in charts draw and report it.
 */
package com.github.mikephil.charting.data;

public class Entry {
    /** Moved only by BarData.groupBars. */
    float x;
    private final float y;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
