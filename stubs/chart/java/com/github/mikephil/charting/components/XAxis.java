/*
 * Stand-in for MPAndroidChart's XAxis (the library is not served by any reachable registry): the
 * stand-in charts draw its labels under the plot, tilted and centred between steps as set here.
 */
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

    public enum XAxisPosition { BOTTOM }

    private float labelRotationAngle = 0f;
    private boolean centerAxisLabels;

    /** Labels are always drawn under the plot, the one position there is. */
    public void setPosition(XAxisPosition position) {
    }

    /** Label tilt in degrees (negative tilts up to the left). */
    public void setLabelRotationAngle(float angle) {
        labelRotationAngle = angle;
    }

    public float getLabelRotationAngle() {
        return labelRotationAngle;
    }

    /** When on, the label for value i is drawn half a step to the right (under a bar group). */
    public void setCenterAxisLabels(boolean enabled) {
        centerAxisLabels = enabled;
    }

    public boolean isCenterAxisLabelsEnabled() {
        return centerAxisLabels;
    }
}
