/*
 * Stand-in for MPAndroidChart's BarChart (the library is not served by any reachable registry).
 * Draws what it is given: one bar per BarEntry, centred on its x, BarData.getBarWidth() wide, from
 * zero up to its y, in the set's colour for that entry; a selected bar is shaded. Tap handling,
 * axes and legend are in Chart.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

public class BarChart extends Chart<BarData> {

    private boolean fitBars;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** When on, the x range (unless fixed on the axis) leaves room for the outer bars' halves. */
    public void setFitBars(boolean enabled) {
        fitBars = enabled;
        invalidate();
    }

    @Override
    protected float xPadding() {
        BarData data = getData();
        return fitBars && data != null ? data.getBarWidth() / 2f : 0f;
    }

    @Override
    protected void drawData(Canvas canvas, BarData data) {
        float half = data.getBarWidth() / 2f;
        float base = baseY();
        paint.setStyle(Paint.Style.FILL);
        for (BarDataSet set : data.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                paint.setColor(set.getColor(i));
                float top = pixelY(e.getY());
                canvas.drawRect(pixelX(e.getX() - half), Math.min(top, base),
                        pixelX(e.getX() + half), Math.max(top, base), paint);
            }
            if (set.isDrawValuesEnabled()) drawValues(canvas, set, 3);
        }
    }

    @Override
    protected void drawHighlight(Canvas canvas, DataSet<? extends Entry> set, Highlight h) {
        float half = getData().getBarWidth() / 2f;
        float base = baseY();
        float top = pixelY(h.getY());
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(90, 0, 0, 0));
        canvas.drawRect(pixelX(h.getX() - half), Math.min(top, base),
                pixelX(h.getX() + half), Math.max(top, base), paint);
    }
}
