/*
 * Stand-in for MPAndroidChart's LineChart (the library is not served by any reachable registry).
 * Draws what it is given: each LineDataSet as a polyline through its entries, with the optional
 * fill down to the x axis and its points, and the selected entry as a vertical (and optionally
 * horizontal) line. Tap handling and axes are in Chart.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;

public class LineChart extends Chart<LineData> {

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Nothing to switch: this chart never zooms. */
    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    /** Nothing to switch: this chart never zooms. */
    public void setScaleEnabled(boolean enabled) {
    }

    @Override
    protected void drawData(Canvas canvas, LineData data) {
        float base = baseY();
        for (LineDataSet set : data.getDataSets()) {
            int n = set.getEntryCount();
            if (n == 0) continue;
            Path line = new Path();
            for (int i = 0; i < n; i++) {
                Entry e = set.getEntryForIndex(i);
                if (i == 0) line.moveTo(pixelX(e.getX()), pixelY(e.getY()));
                else line.lineTo(pixelX(e.getX()), pixelY(e.getY()));
            }
            if (set.isDrawFilledEnabled()) {
                Path fill = new Path(line);
                fill.lineTo(pixelX(set.getEntryForIndex(n - 1).getX()), base);
                fill.lineTo(pixelX(set.getEntryForIndex(0).getX()), base);
                fill.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getFillColor());
                paint.setAlpha(set.getFillAlpha());
                canvas.drawPath(fill, paint);
                paint.setAlpha(255);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(set.getLineWidth()));
            paint.setColor(set.getColor());
            canvas.drawPath(line, paint);

            paint.setStyle(Paint.Style.FILL);
            float radius = dp(set.getCircleRadius());
            for (int i = 0; i < n; i++) {
                Entry e = set.getEntryForIndex(i);
                float x = pixelX(e.getX());
                float y = pixelY(e.getY());
                paint.setColor(set.getCircleColor());
                canvas.drawCircle(x, y, radius, paint);
                if (set.isDrawCircleHoleEnabled()) {
                    paint.setColor(Color.WHITE);
                    canvas.drawCircle(x, y, radius / 2f, paint);
                }
            }
            if (set.isDrawValuesEnabled()) drawValues(canvas, set, set.getCircleRadius() + 3);
        }
    }

    @Override
    protected void drawHighlight(Canvas canvas, DataSet<? extends Entry> set, Highlight h) {
        int color = set instanceof LineDataSet ? ((LineDataSet) set).getHighLightColor() : Color.GRAY;
        boolean horizontal = !(set instanceof LineDataSet)
                || ((LineDataSet) set).isHorizontalHighlightIndicatorEnabled();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1));
        paint.setColor(color);
        float x = pixelX(h.getX());
        float y = pixelY(h.getY());
        canvas.drawLine(x, contentTop, x, contentBottom, paint);
        if (horizontal) canvas.drawLine(contentLeft, y, contentRight, y, paint);
    }
}
