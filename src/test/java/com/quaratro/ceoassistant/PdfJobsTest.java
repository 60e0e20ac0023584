/*
 * Runs the PDF jobs end to end: compressing a PDF, rendering its pages to images, building a PDF
 * from images, and typesetting text into pages. Each test launches the page first. It then sends a
 * job by name with JSON arguments and reads the "data" object of the reply. Finally it reopens the
 * output file with PDFBox or BitmapFactory to check page counts, page sizes in points and sample
 * pixels. pickedPdf builds the shared two-page input in memory, while pageSizes and darkPixels
 * read results back. Bad input comes back as an "error" string, not an exception, and each test
 * checks those strings last.
 */
package com.quaratro.ceoassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class PdfJobsTest extends BridgeTestBase {

    /** A picked two-page PDF: a red letter page and a landscape A4 page. */
    private String pickedPdf() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (PDDocument doc = new PDDocument()) {
            // LETTER is 612 × 792 points and 842 × 595 is A4 turned sideways; the compress test
            // checks that both sizes survive.
            for (PDRectangle size : new PDRectangle[]{PDRectangle.LETTER, new PDRectangle(842, 595)}) {
                PDPage page = new PDPage(size);
                doc.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                    content.setNonStrokingColor(new java.awt.Color(220, 20, 20));
                    // The filled square spans 100 to 400 points from PDF's bottom-left origin, so
                    // pixel sampling in pdfToImagesRendersEachPage must flip the y axis to land
                    // inside it.
                    content.addRect(100, 100, 300, 300);
                    content.fill();
                }
            }
            // Saving happens after both pages are filled and before the document closes; the bytes
            // are then written to a temp file named report.pdf, and the first picked path is
            // returned.
            doc.save(bytes);
        }
        return pickFiles(tempFile("report.pdf", bytes.toByteArray())).get(0);
    }

    /**
     * Gives one {width, height} pair per page, read from each media box in points; the loaded
     * document is closed before returning.
     */
    private static float[][] pageSizes(String path) throws Exception {
        try (PDDocument doc = Loader.loadPDF(new File(path))) {
            float[][] sizes = new float[doc.getNumberOfPages()][];
            for (int i = 0; i < sizes.length; i++) {
                PDRectangle box = doc.getPage(i).getMediaBox();
                sizes[i] = new float[]{box.getWidth(), box.getHeight()};
            }
            return sizes;
        }
    }

    /**
     * Samples every second pixel in both directions, so a 612 × 792 page is tested at 306 × 396 =
     * 121176 points. A point counts as dark when its red channel is under 128: black text counts,
     * but white paper and the red fill (red 220) do not.
     */
    private static int darkPixels(Bitmap page) {
        int dark = 0;
        for (int y = 0; y < page.getHeight(); y += 2) {
            for (int x = 0; x < page.getWidth(); x += 2) {
                if (Color.red(page.getPixel(x, y)) < 128) dark++;
            }
        }
        return dark;
    }

    @Test
    public void compressPdfKeepsPagesAtEachPreset() throws Exception {
        launchWithPage();
        String pdf = pickedPdf();
        // Each pair is a preset name and the dpi tag expected in the output file name.
        String[][] presets = {{"balanced", "110dpi"}, {"high", "150dpi"}, {"max", "80dpi"}};
        for (String[] preset : presets) {
            JSONObject out = call("compressPdf", new JSONObject().put("inputPath", pdf).put("preset", preset[0])).getJSONObject("data");
            assertTrue(out.getString("outputFileName").contains("_compressed_" + preset[1] + "_"));
            assertEquals(2, out.getInt("pageCount"));
            float[][] sizes = pageSizes(out.getString("outputPath"));
            // Sizes are compared within half a point; only the width of the second page is
            // checked.
            assertEquals(612f, sizes[0][0], 0.5f);
            assertEquals(792f, sizes[0][1], 0.5f);
            assertEquals(842f, sizes[1][0], 0.5f);
            assertEquals(new File(pdf).length(), out.getLong("beforeBytes"));
            assertEquals(new File(out.getString("outputPath")).length(), out.getLong("afterBytes"));
            // savedBytes must be exactly beforeBytes minus afterBytes, and these tests do not
            // require the result to be smaller.
            assertEquals(out.getLong("beforeBytes") - out.getLong("afterBytes"), out.getLong("savedBytes"));
        }
        assertEquals("PDF file not found.", call("compressPdf", new JSONObject().put("inputPath", "/no/such.pdf")).getString("error"));
    }

    @Test
    public void pdfToImagesRendersEachPage() throws Exception {
        launchWithPage();
        String pdf = pickedPdf();
        JSONObject png = call("pdfToImages", new JSONObject().put("inputPath", pdf).put("format", "png").put("dpi", 10)).getJSONObject("data");
        assertEquals(2, png.getInt("count"));
        JSONObject first = png.getJSONArray("items").getJSONObject(0);
        assertTrue(first.getString("outputFileName").endsWith(".png"));
        Bitmap page = BitmapFactory.decodeFile(first.getString("outputPath"));
        assertEquals(612, page.getWidth()); // dpi 10 is raised to 72
        assertEquals(792, page.getHeight());
        // Bitmap rows run top-down while PDF y runs bottom-up, so point (250, 250) is pixel row
        // 792 − 250 = 542, inside the red square.
        int red = page.getPixel(250, 792 - 250);
        assertTrue(Color.red(red) > 180 && Color.green(red) < 80);
        // Color.WHITE is opaque white, so the corner outside the square must also have full alpha.
        assertEquals(Color.WHITE, page.getPixel(20, 20));

        JSONObject jpg = call("pdfToImages", new JSONObject().put("inputPath", pdf).put("format", "jpg").put("dpi", 600)).getJSONObject("data");
        Bitmap big = BitmapFactory.decodeFile(jpg.getJSONArray("items").getJSONObject(0).getString("outputPath"));
        assertEquals(2400, big.getHeight()); // 220 dpi, then capped at 2400
        // Letter is 11 inches tall, so 220 dpi would give 2420 rows; scaling to 2400 rows gives a
        // width of 1870 × 2400 / 2420 ≈ 1854.5, which the job rounds to 1855.
        assertEquals(1855, big.getWidth());
        assertEquals("PDF file not found.", call("pdfToImages", new JSONObject().put("inputPath", "/no/such.pdf")).getString("error"));
    }

    @Test
    public void imagesToPdfMakesAPagePerImage() throws Exception {
        launchWithPage();
        // A 400 × 200 landscape blue image, picked together with a file whose bytes "no" cannot be
        // decoded.
        Bitmap wide = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        wide.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        wide.compress(Bitmap.CompressFormat.PNG, 100, png);
        List<String> paths = pickFiles(tempFile("wide.png", png.toByteArray()), tempFile("broken.png", "no".getBytes()));

        JSONObject a4 = call("imagesToPdf", new JSONObject().put("inputPaths", new JSONArray(paths)).put("title", "album")).getJSONObject("data");
        // The undecodable file is skipped rather than failing the job, leaving one page.
        assertEquals(1, a4.getInt("pageCount"));
        // Without a pageMode, the wide image is placed on an A4 page turned to landscape, 842 ×
        // 595 points; the title is sent but not checked.
        assertEquals(842f, pageSizes(a4.getString("outputPath"))[0][0], 0.5f);
        assertEquals(595f, pageSizes(a4.getString("outputPath"))[0][1], 0.5f);

        JSONObject fit = call("imagesToPdf", new JSONObject().put("inputPaths", new JSONArray(paths)).put("pageMode", "fit")).getJSONObject("data");
        // In "fit" mode the page takes the image's size, one point per pixel: 400 × 200.
        assertEquals(400f, pageSizes(fit.getString("outputPath"))[0][0], 0.5f);
        assertEquals(200f, pageSizes(fit.getString("outputPath"))[0][1], 0.5f);

        // When every input fails to decode, the job returns this error rather than an empty PDF.
        assertEquals("No valid images could be decoded.", call("imagesToPdf", new JSONObject()
                .put("inputPaths", new JSONArray().put(paths.get(1)))).getString("error"));
        assertEquals("Please pick at least one image.", call("imagesToPdf", new JSONObject()).getString("error"));
    }

    @Test
    public void textToPdfTypesetsAndPaginates() throws Exception {
        launchWithPage();
        // Markdown with a heading, bold, italic and a list item, all of which must fit on one
        // page.
        String file = pickFiles(tempFile("notes.md", "# Title\n\n**bold** and *it*\n- item".getBytes())).get(0);
        JSONObject md = call("textToPdf", new JSONObject().put("filePath", file).put("mode", "md").put("title", "")).getJSONObject("data");
        assertEquals(1, md.getInt("pageCount"));
        // With an empty title, the output name is built from the source file name "notes".
        assertTrue(md.getString("outputFileName").contains("_notes_"));

        StringBuilder longText = new StringBuilder();
        for (int i = 0; i < 120; i++) longText.append("Line ").append(i).append('\n');
        // The pasted 120 lines are sent together with the one-page notes file; getting two or more
        // pages shows that the pasted text is what gets set.
        JSONObject txt = call("textToPdf", new JSONObject().put("text", longText).put("filePath", file).put("title", "long")).getJSONObject("data");
        assertTrue(txt.getInt("pageCount") >= 2);
        // The reported pageCount must match the pages actually in the file.
        assertEquals(txt.getInt("pageCount"), pageSizes(txt.getString("outputPath")).length);
        JSONObject pages = call("pdfToImages", new JSONObject().put("inputPath", txt.getString("outputPath")).put("format", "png").put("dpi", 72))
                .getJSONObject("data");
        // Page two is rendered at 72 dpi and must show over 100 dark sample points, so the
        // overflow lines are really drawn there and the page is not blank.
        assertTrue(darkPixels(BitmapFactory.decodeFile(pages.getJSONArray("items").getJSONObject(1).getString("outputPath"))) > 100);

        JSONObject html = call("textToPdf", new JSONObject().put("text", "<h1>Hi</h1><p>there</p>").put("mode", "html")).getJSONObject("data");
        assertEquals(1, html.getInt("pageCount"));
        // Text made only of whitespace counts as empty.
        assertEquals("Please paste text or select a TXT/MD/HTML file.", call("textToPdf", new JSONObject().put("text", " \n ")).getString("error"));
        assertEquals("Source text file not found.", call("textToPdf", new JSONObject().put("filePath", "/no/such.txt")).getString("error"));
    }
}
