/*
 * Stand-in for MPAndroidChart's chart base (the library is not served by any reachable registry).
 * It keeps the data, axes, legend and description it is given and draws them plainly with a
 * Canvas: left-axis values, x labels under the plot, the data (drawn by the subclass) and a
 * legend row. No zoom, scroll or animation. A tap (ACTION_UP) selects the entry nearest to it on x
 * and tells the OnChartValueSelectedListener; tapping the selected entry again, or a chart with
 * nothing selectable, reports nothing selected.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.List;

/**
 * Keeps the right axis and the description only so callers can set them; neither is ever drawn,
 * unlike MPAndroidChart, which draws both by default. There is also no zoom, scroll or
 * highlight-by-drag as the library has.
 */
public abstract class Chart<T extends ChartData<?>> extends View {

    private T data;
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private OnChartValueSelectedListener selectionListener;
    private Highlight[] highlighted;

    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final float density;

    // Plot area and value range of the last layout pass (see computeFrame).
    protected float contentLeft, contentTop, contentRight, contentBottom;
    protected float xMin, xMax, yMin, yMax;

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        setWillNotDraw(false);
    }

    public void setData(T data) {
        this.data = data;
        highlighted = null;
        invalidate();
    }

    /** The data last given to setData, or null after clear(). */
    public T getData() {
        return data;
    }

    /** Drops the data and the selection. */
    public void clear() {
        data = null;
        highlighted = null;
        invalidate();
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        selectionListener = listener;
    }

    /** Sets the selection without telling the listener; null clears it. */
    public void highlightValues(Highlight[] highs) {
        highlighted = highs;
        invalidate();
    }

    /** No animation here: the chart is drawn complete at once. */
    public void animateX(int durationMillis) {
        invalidate();
    }

    /** No animation here: the chart is drawn complete at once. */
    public void animateY(int durationMillis) {
        invalidate();
    }

    // ---------------- geometry ----------------

    /** Extra x room at both ends (bars need half a bar). */
    protected float xPadding() {
        return 0f;
    }

    protected float dp(float value) {
        return value * density;
    }

    /** Lays out the plot area and value ranges for the current size; false without entries. */
    protected boolean computeFrame() {
        if (data == null || data.getEntryCount() == 0) return false;

        xMin = xAxis.isAxisMinCustom() ? xAxis.getAxisMinimum() : data.getXMin() - xPadding();
        xMax = xAxis.isAxisMaxCustom() ? xAxis.getAxisMaximum() : data.getXMax() + xPadding();
        if (xMax <= xMin) {
            xMin -= 0.5f;
            xMax = xMin + 1f;
        }
        yMin = axisLeft.isAxisMinCustom() ? axisLeft.getAxisMinimum() : Math.min(0f, data.getYMin());
        yMax = axisLeft.isAxisMaxCustom() ? axisLeft.getAxisMaximum()
                : data.getYMax() + (data.getYMax() - yMin) * 0.1f;
        if (yMax <= yMin) yMax = yMin + 1f;

        float left = dp(8);
        if (axisLeft.isEnabled()) {
            paint.setTextSize(dp(axisLeft.getTextSize()));
            left += Math.max(paint.measureText(axisLeft.formatLabel(yMax)),
                    paint.measureText(axisLeft.formatLabel(yMin))) + dp(4);
        }
        float bottom = dp(8);
        if (xAxis.isEnabled()) {
            float text = dp(xAxis.getTextSize());
            bottom += text * 1.5f + (xAxis.getLabelRotationAngle() != 0f ? text * 3f : 0f);
        }
        if (legend.isEnabled() && !legend.isDrawInsideEnabled()) {
            bottom += dp(legend.getTextSize()) * 2f;
        }
        contentLeft = left;
        contentTop = dp(8);
        contentRight = Math.max(contentLeft + 1f, getWidth() - dp(8));
        contentBottom = Math.max(contentTop + 1f, getHeight() - bottom);
        return true;
    }

    protected float pixelX(float x) {
        return contentLeft + (x - xMin) / (xMax - xMin) * (contentRight - contentLeft);
    }

    protected float pixelY(float y) {
        return contentBottom - (y - yMin) / (yMax - yMin) * (contentBottom - contentTop);
    }

    /** Pixel y of the zero line, kept inside the plot; bars and fills start there. */
    protected float baseY() {
        return pixelY(Math.max(yMin, Math.min(0f, yMax)));
    }

    // ---------------- drawing ----------------

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!computeFrame()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.GRAY);
            paint.setTextSize(dp(12));
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        drawYAxis(canvas);
        drawXAxis(canvas);
        drawData(canvas, data);
        if (highlighted != null) {
            for (Highlight h : highlighted) {
                if (h != null && h.getDataSetIndex() >= 0 && h.getDataSetIndex() < data.getDataSetCount()) {
                    drawHighlight(canvas, data.getDataSetByIndex(h.getDataSetIndex()), h);
                }
            }
        }
        if (legend.isEnabled()) drawLegend(canvas);
    }

    /** Draws every data set into the plot area. */
    protected abstract void drawData(Canvas canvas, T data);

    /** Marks a selected entry. */
    protected abstract void drawHighlight(Canvas canvas, DataSet<? extends Entry> set, Highlight h);

    /** Writes each entry's value (as the left axis labels it) liftDp above its point. */
    protected void drawValues(Canvas canvas, DataSet<? extends Entry> set, float liftDp) {
        paint.setTextSize(dp(9));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.DKGRAY);
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry e = set.getEntryForIndex(i);
            canvas.drawText(axisLeft.formatLabel(e.getY()), pixelX(e.getX()),
                    pixelY(e.getY()) - dp(liftDp), paint);
        }
    }

    private void drawYAxis(Canvas canvas) {
        int steps = axisLeft.getLabelCount() > 1 ? axisLeft.getLabelCount() - 1 : 5;
        paint.setTextSize(dp(axisLeft.getTextSize()));
        paint.setTextAlign(Paint.Align.RIGHT);
        for (int i = 0; i <= steps; i++) {
            float value = yMin + (yMax - yMin) * i / steps;
            float y = pixelY(value);
            if (axisLeft.isDrawGridLinesEnabled()) {
                paint.setColor(Color.rgb(230, 230, 230));
                paint.setStrokeWidth(dp(0.5f));
                canvas.drawLine(contentLeft, y, contentRight, y, paint);
            }
            if (axisLeft.isEnabled()) {
                paint.setColor(axisLeft.getTextColor());
                canvas.drawText(axisLeft.formatLabel(value), contentLeft - dp(4),
                        y + paint.getTextSize() / 3f, paint);
            }
        }
    }

    private void drawXAxis(Canvas canvas) {
        paint.setColor(Color.rgb(200, 200, 200));
        paint.setStrokeWidth(dp(1));
        canvas.drawLine(contentLeft, contentBottom, contentRight, contentBottom, paint);
        if (!xAxis.isEnabled()) return;

        float step = xAxis.getGranularity() > 0f ? xAxis.getGranularity() : 1f;
        float first = (float) Math.ceil(xMin / step) * step;
        int count = (int) Math.floor((xMax - first) / step) + 1;
        // More labels than asked for: draw every n-th one.
        int every = xAxis.getLabelCount() > 0 && count > xAxis.getLabelCount()
                ? (int) Math.ceil(count / (double) xAxis.getLabelCount()) : 1;
        float offset = xAxis.isCenterAxisLabelsEnabled() ? step / 2f : 0f;

        paint.setTextSize(dp(xAxis.getTextSize()));
        float angle = xAxis.getLabelRotationAngle();
        paint.setTextAlign(angle != 0f ? Paint.Align.RIGHT : Paint.Align.CENTER);
        for (int i = 0; i < count; i += every) {
            float value = first + i * step;
            float x = pixelX(value + offset);
            if (x > contentRight + 0.5f) break;
            if (xAxis.isDrawGridLinesEnabled()) {
                paint.setColor(Color.rgb(230, 230, 230));
                paint.setStrokeWidth(dp(0.5f));
                canvas.drawLine(x, contentTop, x, contentBottom, paint);
            }
            paint.setColor(xAxis.getTextColor());
            float y = contentBottom + paint.getTextSize() * 1.2f;
            canvas.save();
            canvas.rotate(angle, x, y);
            canvas.drawText(xAxis.formatLabel(value), x, y, paint);
            canvas.restore();
        }
    }

    private void drawLegend(Canvas canvas) {
        float text = dp(legend.getTextSize());
        paint.setTextSize(text);
        paint.setTextAlign(Paint.Align.LEFT);
        String[] labels;
        int[] colors;
        float[] sizes;
        if (legend.isLegendCustom()) {
            LegendEntry[] entries = legend.getEntries();
            labels = new String[entries.length];
            colors = new int[entries.length];
            sizes = new float[entries.length];
            for (int i = 0; i < entries.length; i++) {
                labels[i] = entries[i].label != null ? entries[i].label : "";
                colors[i] = entries[i].formColor;
                sizes[i] = Float.isNaN(entries[i].formSize) ? 8f : entries[i].formSize;
            }
        } else {
            List<?> sets = data.getDataSets();
            labels = new String[sets.size()];
            colors = new int[sets.size()];
            sizes = new float[sets.size()];
            for (int i = 0; i < sets.size(); i++) {
                DataSet<?> set = (DataSet<?>) sets.get(i);
                labels[i] = set.getLabel() != null ? set.getLabel() : "";
                colors[i] = set.getColor();
                sizes[i] = 8f;
            }
        }
        float gap = dp(legend.getXEntrySpace());
        float total = 0f;
        for (int i = 0; i < labels.length; i++) {
            total += dp(sizes[i]) + dp(4) + paint.measureText(labels[i]) + (i > 0 ? gap : 0f);
        }
        float x = (getWidth() - total) / 2f;
        float y = getHeight() - dp(6);
        for (int i = 0; i < labels.length; i++) {
            float size = dp(sizes[i]);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(colors[i]);
            canvas.drawRect(x, y - text / 2f - size / 2f, x + size, y - text / 2f + size / 2f, paint);
            x += size + dp(4);
            paint.setColor(legend.getTextColor());
            canvas.drawText(labels[i], x, y - text * 0.15f, paint);
            x += paint.measureText(labels[i]) + gap;
        }
    }

    // ---------------- touch ----------------

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_UP:
                selectNearest(event.getX(), event.getY());
                performClick();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * Selects the entry closest to the tap on x (closest on y breaks ties) among the data sets
     * that allow highlighting, then tells the listener.
     */
    private void selectNearest(float touchX, float touchY) {
        Highlight pick = null;
        Entry pickedEntry = null;
        if (computeFrame()) {
            float bestDx = Float.MAX_VALUE;
            float bestDy = Float.MAX_VALUE;
            for (int i = 0; i < data.getDataSetCount(); i++) {
                DataSet<? extends Entry> set = data.getDataSetByIndex(i);
                if (!set.isHighlightEnabled()) continue;
                for (int j = 0; j < set.getEntryCount(); j++) {
                    Entry e = set.getEntryForIndex(j);
                    float dx = Math.abs(pixelX(e.getX()) - touchX);
                    float dy = Math.abs(pixelY(e.getY()) - touchY);
                    if (dx < bestDx || (dx == bestDx && dy < bestDy)) {
                        bestDx = dx;
                        bestDy = dy;
                        pickedEntry = e;
                        pick = new Highlight(e.getX(), e.getY(), i);
                    }
                }
            }
        }
        // Tapping the selected entry again clears the selection.
        if (pick != null && highlighted != null && highlighted.length == 1 && pick.equalTo(highlighted[0])) {
            pick = null;
        }
        highlighted = pick != null ? new Highlight[]{pick} : null;
        invalidate();
        if (selectionListener == null) return;
        if (pick != null) {
            selectionListener.onValueSelected(pickedEntry, pick);
        } else {
            selectionListener.onNothingSelected();
        }
    }
}
