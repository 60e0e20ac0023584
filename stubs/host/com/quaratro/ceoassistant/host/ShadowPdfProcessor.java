/*
 * Host stand-in (test class path only) for the device's PDF reader: on sdk 35 PdfRenderer and its
 * Page call the hidden PdfProcessor, which Robolectric cannot run. This shadow reads the file with
 * PDFBox: the real page count and point sizes, and each page's pixels drawn over the bitmap.
 */
package com.quaratro.ceoassistant.host;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.RenderParams;
import android.os.ParcelFileDescriptor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.graphics.pdf.PdfProcessor", minSdk = 35, isInAndroidSdk = false)
public class ShadowPdfProcessor {
    private PDDocument document;

    @Implementation
    protected void create(ParcelFileDescriptor input, LoadParams params) throws Exception {
        // The descriptor belongs to the caller, so the stream over it is read and left open.
        byte[] bytes = new FileInputStream(input.getFileDescriptor()).readAllBytes();
        document = Loader.loadPDF(bytes);
    }

    @Implementation
    protected int getNumPages() {
        return document.getNumberOfPages();
    }

    @Implementation
    protected int getPageWidth(int pageNum) {
        return Math.round(size(pageNum).getWidth());
    }

    @Implementation
    protected int getPageHeight(int pageNum) {
        return Math.round(size(pageNum).getHeight());
    }

    @Implementation
    protected void renderPage(int pageNum, Bitmap bitmap, Rect clip, Matrix transform, RenderParams params, boolean renderFormFields)
            throws Exception {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setBackground(new Color(0, 0, 0, 0)); // PDFBox clears the page first: keep it see-through.
        new PDFRenderer(document).renderPageToGraphics(pageNum, g, w / size(pageNum).getWidth(), h / size(pageNum).getHeight());
        g.dispose();
        int[] page = image.getRGB(0, 0, w, h, null, 0, w);
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) pixels[i] = over(page[i], pixels[i]);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    @Implementation
    protected void retainPage(int pageNum) {
    }

    @Implementation
    protected void releasePage(int pageNum) {
    }

    @Implementation
    protected void ensurePdfDestroyed() throws Exception {
        if (document != null) document.close();
        document = null;
    }

    private PDRectangle size(int pageNum) {
        return document.getPage(pageNum).getCropBox();
    }

    /** Source-over blend of two ARGB pixels. */
    private static int over(int src, int dst) {
        int a = src >>> 24;
        if (a == 255) return src;
        if (a == 0) return dst;
        int out = 0xff000000;
        for (int shift = 0; shift <= 16; shift += 8) {
            int s = (src >> shift) & 0xff;
            int d = (dst >> shift) & 0xff;
            out |= ((s * a + d * (255 - a)) / 255) << shift;
        }
        return out;
    }
}
