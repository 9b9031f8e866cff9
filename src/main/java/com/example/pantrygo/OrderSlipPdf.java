/*
 * Renders an order slip as a single PDF and writes it to a file. The page is 595 by 842 points,
 * which is A4. The slip has a store header, the supplier details, a ruled table with one tick-box
 * row per line, and a total row. Each call to write builds a fresh instance, because the instance
 * holds the PdfDocument, the current page and canvas, and the y cursor that every drawing helper
 * reads and then advances. A single TextPaint is restyled before each draw or measure, so its size
 * and weight always come from the call that runs just before.
 */
package com.example.pantrygo;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.text.TextPaint;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class OrderSlipPdf {
    /**
     * Plain data for one slip. storeAddress and storePhone are passed to isEmpty, so they must not
     * be null. The four detail fields may be null or empty and are then skipped. totalQuantity and
     * tickedItems are printed as given and are not computed from lines.
     */
    static final class Slip {
        String storeName;
        String storeAddress;
        String storePhone;
        String supplier;
        String contact;
        String mobile;
        String email;
        String date;
        long totalQuantity;
        int tickedItems;
        final List<Line> lines = new ArrayList<>();
    }

    /**
     * One table row. name and unit are ellipsized to fit their columns, while quantity is drawn as
     * it is with no truncation.
     */
    static final class Line {
        String name;
        String quantity;
        String unit;
        boolean checked;
    }

    private static final int PAGE_WIDTH = 595;
    private static final int PAGE_HEIGHT = 842;
    private static final int MARGIN = 40;
    /**
     * X positions of the table's vertical rules: tick box 40–70, Item 70–345, Quantity 345–415,
     * Unit 415–475 and Unit Price 475–555. The last entry is the right margin.
     */
    private static final int[] COLUMN_X = {MARGIN, MARGIN + 30, 345, 415, 475, PAGE_WIDTH - MARGIN};
    /**
     * Height of every table row in points; text baselines sit 16 points below each row's top.
     */
    private static final int ROW = 24;

    private final PdfDocument document = new PdfDocument();
    private final TextPaint text = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Canvas canvas;
    private PdfDocument.Page page;
    /**
     * Vertical cursor in points from the page top; each helper draws at y and then moves it down.
     */
    private int y;
    private int pageNumber;

    private OrderSlipPdf() {
        text.setColor(Color.BLACK);
        line.setColor(0xFF999999);
        line.setStrokeWidth(0.7f);
        line.setStyle(Paint.Style.STROKE);
    }

    /**
     * A new instance per call is required, since draw closes its PdfDocument at the end and the
     * document cannot be reused.
     */
    static void write(File file, Slip slip) throws IOException {
        new OrderSlipPdf().draw(file, slip);
    }

    private void draw(File file, Slip slip) throws IOException {
        try {
            startPage();
            text(slip.storeName, MARGIN, y, 16, true);
            y += 16;
            storeLine(slip.storeAddress);
            storeLine(slip.storePhone.isEmpty() ? "" : "Tel: " + slip.storePhone);
            y += 4;
            text("Order Slip", MARGIN, y, 12, false);
            // Right-aligns the date: x = 595 − 40 − width. The width is measured at the same size
            // 11, regular weight, that it is drawn with.
            text(slip.date, PAGE_WIDTH - MARGIN - width(slip.date, 11, false), y, 11, false);
            y += ROW;
            detail("Supplier", slip.supplier);
            detail("Contact", slip.contact);
            detail("Mobile", slip.mobile);
            detail("Email", slip.email);
            y += 10;

            header();
            for (Line item : slip.lines) {
                // Breaks the page when this row plus one more would pass the bottom limit of 802.
                // At y = 760, 760 + 48 = 808, so a new page starts. At y = 754 the sum is exactly
                // 802 and the row still fits. The spare row keeps room for the total row after the
                // last item. A new page resets y to 52 and repeats the header.
                if (y + ROW + ROW > PAGE_HEIGHT - MARGIN) {
                    document.finishPage(page);
                    startPage();
                    header();
                }
                row(item);
            }
            total(slip);
            // The open page must be finished before writeTo, or it is not part of the output.
            document.finishPage(page);
            try (FileOutputStream out = new FileOutputStream(file)) {
                document.writeTo(out);
            }
        } finally {
            // Closing in finally releases the document even when drawing or writing throws.
            document.close();
        }
    }

    private void startPage() {
        pageNumber++;
        page = document.startPage(new PdfDocument.PageInfo.Builder(
                PAGE_WIDTH, PAGE_HEIGHT, pageNumber).create());
        canvas = page.getCanvas();
        // The first baseline sits 12 points below the top margin.
        y = MARGIN + 12;
    }

    private void text(String value, float x, float baseline, int size, boolean bold) {
        style(size, bold);
        canvas.drawText(value, x, baseline, text);
    }

    private void style(int size, boolean bold) {
        text.setTextSize(size);
        text.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    }

    private float width(String value, int size, boolean bold) {
        style(size, bold);
        return text.measureText(value);
    }

    private void storeLine(String value) {
        // Empty values are skipped and take no vertical space.
        if (value.isEmpty()) return;
        text(fit(value, PAGE_WIDTH - 2 * MARGIN, 10), MARGIN, y, 10, false);
        y += 13;
    }

    private void detail(String label, String value) {
        if (value == null || value.isEmpty()) return;
        text(label + ":", MARGIN, y, 10, true);
        // The value starts at x = 100 and is ellipsized to 595 − 40 − 100 = 455 points, so it ends
        // at the right margin of 555.
        text(fit(value, PAGE_WIDTH - MARGIN - 100, 10), MARGIN + 60, y, 10, false);
        y += 15;
    }

    /**
     * Sets regular weight at the given size before ellipsizing, so the truncation point matches
     * how text() later draws the string.
     */
    private String fit(String value, int available, int size) {
        style(size, false);
        return TextUtils.ellipsize(value, text, available, TextUtils.TruncateAt.END).toString();
    }

    /**
     * Draws one row's outer box, then the inner rules at indices 1 to 4; the outer box already
     * supplies the two edge lines.
     */
    private void cells(int top) {
        canvas.drawRect(COLUMN_X[0], top, COLUMN_X[5], top + ROW, line);
        for (int i = 1; i < COLUMN_X.length - 1; i++) {
            canvas.drawLine(COLUMN_X[i], top, COLUMN_X[i], top + ROW, line);
        }
    }

    private void header() {
        cells(y);
        int baseline = y + 16;
        text("Item", COLUMN_X[1] + 5, baseline, 10, true);
        text("Quantity", COLUMN_X[2] + 5, baseline, 10, true);
        text("Unit", COLUMN_X[3] + 5, baseline, 10, true);
        // Size 9 here, where the other headers use 10.
        text("Unit Price", COLUMN_X[4] + 5, baseline, 9, true);
        y += ROW;
    }

    private void row(Line item) {
        cells(y);
        int baseline = y + 16;
        // A 10×10 box, 10 points in from the table's left edge and 7 points below the row top; a
        // tick is two strokes inside it.
        float boxLeft = COLUMN_X[0] + 10;
        float boxTop = y + 7;
        canvas.drawRect(boxLeft, boxTop, boxLeft + 10, boxTop + 10, line);
        if (item.checked) {
            canvas.drawLine(boxLeft + 2, boxTop + 5, boxLeft + 4.5f, boxTop + 8, line);
            canvas.drawLine(boxLeft + 4.5f, boxTop + 8, boxLeft + 8.5f, boxTop + 2, line);
        }
        // Item width is 345 − 70 − 10 = 265 points, which leaves 5 points of padding on each side.
        text(fit(item.name, COLUMN_X[2] - COLUMN_X[1] - 10, 10), COLUMN_X[1] + 5, baseline, 10, false);
        text(item.quantity, COLUMN_X[2] + 5, baseline, 10, false);
        // Unit width is 475 − 415 − 10 = 50 points.
        text(fit(item.unit, COLUMN_X[4] - COLUMN_X[3] - 10, 10), COLUMN_X[3] + 5, baseline, 10, false);
        y += ROW;
    }

    private void total(Slip slip) {
        cells(y);
        int baseline = y + 16;
        // A count of 1 gives "Total (1 ticked item)"; 0 or 3 give "ticked items".
        String label = "Total (" + slip.tickedItems
                + (slip.tickedItems == 1 ? " ticked item)" : " ticked items)");
        text(label, COLUMN_X[1] + 5, baseline, 10, true);
        text(String.valueOf(slip.totalQuantity), COLUMN_X[2] + 5, baseline, 10, true);
        y += ROW;
    }
}
