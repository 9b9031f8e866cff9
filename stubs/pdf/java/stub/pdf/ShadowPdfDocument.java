/*
 * Stand-in for Android's PdfDocument renderer (a device draws the pages natively; Robolectric,
 * the app's host here, has none). Registered for every Robolectric run in robolectric.properties.
 * Each page keeps the text drawn on its canvas, and writeTo writes the pages as a plain PDF with
 * that text where it was drawn.
 */
package stub.pdf;

import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

/**
 * Keeps only text drawn through the legacy canvas; lines, shapes and bitmaps that a device renders
 * into the page are dropped.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    @RealObject private PdfDocument real;
    private final List<String> pages = new ArrayList<>();
    private PdfDocument.Page current;

    @ForType(PdfDocument.class)
    interface Real {
        @Direct PdfDocument.Page startPage(PdfDocument.PageInfo info);
    }

    @Implementation protected long nativeCreateDocument() { return 1; }

    @Implementation
    protected static long nativeStartPage(long doc, int w, int h, int l, int t, int r, int b) {
        // Each page's canvas gets its own handle, registered as the legacy canvas registers its own,
        // so finishing the page releases that handle alone.
        return ReflectionHelpers.callStaticMethod(Canvas.class, "nInitRaster", ClassParameter.from(long.class, 0L));
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        current = Reflector.reflector(Real.class, real).startPage(info);
        return current;
    }

    @Implementation
    protected void nativeFinishPage(long doc) {
        ShadowLegacyCanvas canvas = Shadow.extract(current.getCanvas());
        int height = current.getInfo().getPageHeight();
        StringBuilder content = new StringBuilder();
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
            ShadowCanvas.TextHistoryEvent e = canvas.getDrawnTextEvent(i);
            // Every run is set in 10-point Helvetica whatever its paint, at the canvas position
            // with y flipped to PDF's bottom origin.
            content.append(String.format(java.util.Locale.US, "BT /F1 10 Tf %.1f %.1f Td (%s) Tj ET\n",
                    e.x, height - e.y, e.text.replaceAll("([()\\\\])", "\\\\$1")));
        }
        pages.add(current.getInfo().getPageWidth() + " " + height + "\n" + content);
    }

    /**
     * Writes the whole file in one call without using chunk; characters outside Latin-1 become
     * '?'.
     */
    @Implementation
    protected void nativeWriteTo(long doc, OutputStream out, byte[] chunk) throws java.io.IOException {
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) kids.append(4 + 2 * i).append(" 0 R ");
        List<String> objects = new ArrayList<>(List.of("<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"));
        for (int i = 0; i < pages.size(); i++) {
            String[] page = pages.get(i).split("\n", 2);
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + page[0] + "] /Resources << /Font << /F1 3 0 R >> >> /Contents " + (5 + 2 * i) + " 0 R >>");
            objects.add("<< /Length " + page[1].getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + page[1] + "endstream");
        }
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) pdf.append(String.format(java.util.Locale.US, "%010d 00000 n \n", offset));
        pdf.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        out.write(pdf.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    @Implementation protected void nativeClose(long doc) { }
}
