/*
 * Host stand-in (test class path only) for the device's PDF writer: Robolectric has none. Shadows
 * only PdfDocument's private natives, so the real PdfDocument, Page and canvas code runs: each page
 * is a real canvas over a bitmap of the page's point size, and writeTo stores one PDF page of that
 * size per finished page, drawn from its bitmap, with PDFBox.
 */
package com.quaratro.ceoassistant.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    private static final AtomicLong NEXT_ID = new AtomicLong(1);
    private static final Map<Long, List<Bitmap>> PAGES = new ConcurrentHashMap<>();
    private static final Map<Long, Bitmap> OPEN_PAGE = new ConcurrentHashMap<>();

    @Implementation
    protected long nativeCreateDocument() {
        long id = NEXT_ID.getAndIncrement();
        PAGES.put(id, new ArrayList<>());
        return id;
    }

    @Implementation
    protected static long nativeStartPage(long document, int pageWidth, int pageHeight,
                                          int contentLeft, int contentTop, int contentRight, int contentBottom) {
        Bitmap page = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888);
        OPEN_PAGE.put(document, page);
        return ReflectionHelpers.callStaticMethod(Canvas.class, "nInitRaster",
                ClassParameter.from(long.class, page.getNativeInstance()));
    }

    @Implementation
    protected void nativeFinishPage(long document) {
        PAGES.get(document).add(OPEN_PAGE.remove(document));
    }

    @Implementation
    protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (PDDocument pdf = new PDDocument()) {
            for (Bitmap bitmap : PAGES.get(document)) {
                int w = bitmap.getWidth();
                int h = bitmap.getHeight();
                PDPage page = new PDPage(new PDRectangle(w, h));
                pdf.addPage(page);
                java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
                int[] pixels = new int[w * h];
                bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
                image.setRGB(0, 0, w, h, pixels, 0, w);
                try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
                    content.drawImage(LosslessFactory.createFromImage(pdf, image), 0, 0, w, h);
                }
            }
            pdf.save(buffer); // PDFBox closes the stream it saves to, so it gets a buffer.
        }
        buffer.writeTo(out);
    }

    @Implementation
    protected void nativeClose(long document) {
        PAGES.remove(document);
        OPEN_PAGE.remove(document);
    }
}
