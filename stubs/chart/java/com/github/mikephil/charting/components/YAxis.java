/*
 * Stand-in for MPAndroidChart's YAxis (the library is not served by any reachable registry). The
 * left axis gives the value range and labels of the stand-in charts; the right one is only kept.
 */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
