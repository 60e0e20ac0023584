/*
 * Converts user-picked files into new outputs using only Android platform APIs: images to PDF
 * pages, PDF pages to JPG/PNG, plain text, Markdown or HTML to a paginated PDF, CSV to and from
 * JSON, and building or unpacking ZIP archives. Each public method checks its input and writes its
 * result into a category folder from MediaStorageHelper.getExportsDir. It then passes the file to
 * saveDocumentToPublic or saveImageToPublic and to recordRecentOutput, and returns a JSONObject
 * summary. Progress goes through ProgressCallback as a stage key, a percentage, a message and a
 * detail string, and reaches 100 only on success. Image transcoding is delegated to
 * CompressEngine, while private static helpers handle Markdown, CSV parsing and escaping, file
 * reading and name cleanup.
 */
package com.quaratro.ceoassistant;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.text.Html;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Converter engine — pure-Android converters with no external binaries:
 *
 *  • convertImages      → reuse CompressEngine format transcode
 *  • imagesToPdf        → android.graphics.pdf.PdfDocument (each image = one page)
 *  • pdfToImages        → android.graphics.pdf.PdfRenderer  → per-page JPG/PNG
 *  • textToPdf          → StaticLayout-paginated PdfDocument with margins
 *  • convertCsvJson     → CSV ⇄ JSON (text or file input)
 *  • createZip          → java.util.zip archive of the selected files
 *  • extractZip         → unpack into Exports/Extracted/&lt;name&gt;/
 *
 * Every finished file is copied to public storage
 * (saveDocumentToPublic / saveImageToPublic) and recorded in Recent Outputs.
 */
public class ConverterEngine {

    private final Context context;
    /**
     * Used only by pdfToImages, which registers each rendered page with it and returns the
     * resulting value as mediaUrl.
     */
    private final LocalStreamServer streamServer;
    /**
     * Supplies export folders, public copies and Recent Outputs entries for every converter; its
     * static helpers also clean file names and strip extensions.
     */
    private final MediaStorageHelper storage;
    /**
     * Does the decode and re-encode work for convertImages; its static decodeOrientedBitmap is
     * also used by imagesToPdf.
     */
    private final CompressEngine compressEngine;

    public ConverterEngine(Context context, LocalStreamServer streamServer,
                           MediaStorageHelper storage, CompressEngine compressEngine) {
        // Keeps the application context, which lives as long as the process, rather than whatever
        // shorter-lived context the caller passed in.
        this.context = context.getApplicationContext();
        this.streamServer = streamServer;
        this.storage = storage;
        this.compressEngine = compressEngine;
    }

    // ── 1. IMAGE CONVERSION (format transcode) ───────────────────────────────
    public JSONObject convertImages(List<String> inputPaths, String targetFormat, int quality,
                                    ProgressCallback progress) throws Exception {
        // The label is only for Recent Outputs and defaults its text to JPG when no format is
        // given; for example "png" gives "Image → PNG".
        String label = "Image → " + (targetFormat != null ? targetFormat.toUpperCase(Locale.US) : "JPG");
        // A null targetFormat is passed on unchanged; only the label above assumes JPG.
        return compressEngine.compressImages(inputPaths, quality, 0, targetFormat, label, progress);
    }

    // ── 2. IMAGES → PDF (each bitmap becomes one page) ───────────────────────
    public JSONObject imagesToPdf(List<String> inputPaths, String documentName,
                                  String pageMode, ProgressCallback progress) throws Exception {
        // Rejects a missing or empty list up front; images that merely fail to decode are skipped
        // later and fail the call only if none remain.
        if (inputPaths == null || inputPaths.isEmpty()) {
            throw new IllegalArgumentException("Please pick at least one image.");
        }
        // A blank or missing name falls back to images_bundle before sanitising.
        String base = MediaStorageHelper.sanitizeFileName(
                documentName == null || documentName.trim().isEmpty() ? "images_bundle" : documentName.trim());
        // Appends the last four digits of the millisecond clock, e.g. 1712345678901 % 10000 = 8901
        // gives images_bundle_8901.pdf.
        File output = new File(storage.getExportsDir("PDF"),
                base + "_" + (System.currentTimeMillis() % 10000) + ".pdf");

        // Assigned anew for every image in both layout branches, so each page can have its own
        // size.
        int pageWidth;
        int pageHeight;

        PdfDocument pdfDocument = new PdfDocument();
        // Counts only pages actually added; it is the 1-based PDF page number, the empty-result
        // check and the reported pageCount.
        int pageNumber = 0;
        try {
            int total = inputPaths.size();
            for (int i = 0; i < total; i++) {
                // Progress runs from 5 toward 95 before the final 100; with 4 images the steps are
                // 5, 27.5, 50 and 72.5.
                progress.onProgress("convert_img2pdf", 5 + (i * 90.0 / total),
                        String.format(Locale.US, "Adding image %d / %d...", i + 1, total),
                        new File(inputPaths.get(i)).getName());
                // Decodes with orientation applied and a 2048 size limit; a null result skips the
                // image without adding a page.
                Bitmap bitmap = CompressEngine.decodeOrientedBitmap(inputPaths.get(i), 2048);
                if (bitmap == null) continue;

                Rect drawRect;
                int imageWidth;
                int imageHeight;
                // In fit mode the page takes the size of the image, scaled so the longer side is
                // at most 1000 and each side is at least 100. For example, 4000x3000 gives scale
                // 0.25 and a 1000x750 page, while smaller images keep their size because the scale
                // is capped at 1.
                if ("fit".equalsIgnoreCase(pageMode)) {
                    float fitScale = Math.min(1f, 1000f / Math.max(bitmap.getWidth(), bitmap.getHeight()));
                    imageWidth = Math.max(100, Math.round(bitmap.getWidth() * fitScale));
                    imageHeight = Math.max(100, Math.round(bitmap.getHeight() * fitScale));
                    pageWidth = imageWidth;
                    pageHeight = imageHeight;
                    drawRect = new Rect(0, 0, imageWidth, imageHeight);
                } else {
                    // A4 at 72 DPI (points), rotated to landscape for wide images
                    boolean isWide = bitmap.getWidth() > bitmap.getHeight();
                    int currentPageWidth = isWide ? 842 : 595;
                    int currentPageHeight = isWide ? 595 : 842;
                    int margin = 24;
                    // Fits the image inside the page less 24-point margins and keeps its aspect
                    // ratio. A 3000x2000 image gets an 842x595 page and scale min(794/3000,
                    // 547/2000) = 0.2647, giving 794x529 drawn at left 24, top 33. Small images
                    // are enlarged too, since this scale is not capped at 1.
                    float scale = Math.min((currentPageWidth - margin * 2f) / bitmap.getWidth(),
                            (currentPageHeight - margin * 2f) / bitmap.getHeight());
                    imageWidth = Math.round(bitmap.getWidth() * scale);
                    imageHeight = Math.round(bitmap.getHeight() * scale);
                    pageWidth = currentPageWidth;
                    pageHeight = currentPageHeight;
                    int left = (currentPageWidth - imageWidth) / 2;
                    int top = (currentPageHeight - imageHeight) / 2;
                    drawRect = new Rect(left, top, left + imageWidth, top + imageHeight);
                }

                // Incremented before the PageInfo is built so page numbers start at 1.
                pageNumber++;
                PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create();
                PdfDocument.Page page = pdfDocument.startPage(pageInfo);
                Canvas canvas = page.getCanvas();
                // Fills the page white first; the null source rect draws the whole bitmap scaled
                // into drawRect.
                canvas.drawColor(Color.WHITE);
                canvas.drawBitmap(bitmap, null, drawRect, null);
                pdfDocument.finishPage(page);
                // Recycled once its page is finished, so only one decoded image is held at a time.
                bitmap.recycle();
            }
            // Checked before anything is written, so no empty PDF is produced; the finally block
            // still closes the document.
            if (pageNumber == 0) {
                throw new IllegalStateException("No valid images could be decoded.");
            }
            try (FileOutputStream out = new FileOutputStream(output)) {
                pdfDocument.writeTo(out);
            }
        } finally {
            // Closing in finally releases the document even when decoding or writing throws.
            pdfDocument.close();
        }

        // Reached only after the PDF is fully written; the null third argument fills the slot that
        // extractZip fills with its folder name.
        String publicLocation = storage.saveDocumentToPublic(output, output.getName(), null);
        storage.recordRecentOutput("pdf", "Images → PDF", output, publicLocation, 0);

        progress.onProgress("convert_img2pdf", 100, "PDF created!", publicLocation);
        JSONObject result = new JSONObject();
        result.put("outputPath", output.getAbsolutePath());
        result.put("outputFileName", output.getName());
        result.put("publicLocation", publicLocation);
        result.put("pageCount", pageNumber);
        result.put("fileSizeBytes", output.length());
        return result;
    }

    // ── 3. PDF → IMAGES (per-page via PdfRenderer) ───────────────────────────
    public JSONObject pdfToImages(String pdfPath, String format, int dpi,
                                  ProgressCallback progress) throws Exception {
        // Fails fast on a missing path; any format other than png, including null, yields JPEG.
        File pdfFile = new File(pdfPath);
        if (!pdfFile.exists()) {
            throw new IllegalArgumentException("PDF file not found.");
        }
        boolean wantPng = "png".equalsIgnoreCase(format);
        String ext = wantPng ? ".png" : ".jpg";
        Bitmap.CompressFormat compressFormat = wantPng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        // Clamps the DPI to 72..220 and uses 150 when dpi is 0 or negative; e.g. 300 becomes 220
        // and 50 becomes 72.
        int renderDpi = Math.max(72, Math.min(220, dpi > 0 ? dpi : 150));
        String base = MediaStorageHelper.sanitizeFileName(
                MediaStorageHelper.stripExtension(pdfFile.getName()));

        JSONArray items = new JSONArray();
        long totalBytes = 0;
        // Try-with-resources closes both the renderer and the descriptor, even if a page fails
        // partway.
        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(fd)) {
            int pageCount = renderer.getPageCount();
            if (pageCount <= 0) {
                throw new IllegalStateException("PDF contains no pages.");
            }
            // PDF points (72 per inch) → pixels at target DPI
            float scale = renderDpi / 72f;
            for (int i = 0; i < pageCount; i++) {
                progress.onProgress("convert_pdf2img", 5 + (i * 92.0 / pageCount),
                        String.format(Locale.US, "Rendering page %d / %d...", i + 1, pageCount),
                        pdfFile.getName());
                PdfRenderer.Page page = renderer.openPage(i);
                // A 595x842-point A4 page at 150 DPI gives scale 2.083 and a 1240x1754 bitmap;
                // each side is kept at least 100.
                int width = Math.max(100, Math.round(page.getWidth() * scale));
                int height = Math.max(100, Math.round(page.getHeight() * scale));
                // guard against gigantic bitmaps on tiny devices
                int maxSide = Math.max(width, height);
                // Caps the longer side at 2400 while keeping proportions. At 220 DPI an A4 page
                // would be 1818x2573, so both sides are multiplied by 2400/2573, giving 1696x2400.
                if (maxSide > 2400) {
                    float adjust = 2400f / maxSide;
                    width = Math.round(width * adjust);
                    height = Math.round(height * adjust);
                }

                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                // A fresh ARGB_8888 bitmap starts transparent and the renderer draws only page
                // content, so the bitmap is filled white first to give a white page background.
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                // Closed before the next openPage, because PdfRenderer allows only one page to be
                // open at a time.
                page.close();

                // A source named report.pdf gives names like report_page1_4821.jpg; the four-digit
                // suffix comes from the clock and can differ from page to page.
                File output = new File(storage.getExportsDir("Images"),
                        base + "_page" + (i + 1) + "_" + (System.currentTimeMillis() % 10000) + ext);
                // The quality value 90 affects JPEG only, since PNG is lossless. On a write
                // failure the bitmap is recycled before the error is rethrown, so its memory is
                // not kept.
                try (FileOutputStream out = new FileOutputStream(output)) {
                    bitmap.compress(compressFormat, 90, out);
                } catch (Throwable t) {
                    bitmap.recycle();
                    throw t;
                }
                bitmap.recycle();
                // Measured after the stream has closed, so the length covers the whole written
                // file.
                totalBytes += output.length();

                // Each page is published and recorded as soon as it is written, so earlier pages
                // stay exported if a later page throws.
                String publicLocation = storage.saveImageToPublic(output, output.getName());
                storage.recordRecentOutput("image", "PDF → " + (wantPng ? "PNG" : "JPG"),
                        output, publicLocation, 0);

                JSONObject item = new JSONObject();
                item.put("page", i + 1);
                item.put("outputPath", output.getAbsolutePath());
                item.put("outputFileName", output.getName());
                item.put("publicLocation", publicLocation);
                // The value registerLocalFile returns for the private output path is handed back
                // as mediaUrl.
                item.put("mediaUrl", streamServer.registerLocalFile(output.getAbsolutePath()));
                item.put("fileSizeBytes", output.length());
                items.put(item);
            }
        }

        progress.onProgress("convert_pdf2img", 100, "Exported all pages!", items.length() + " page(s)");
        JSONObject result = new JSONObject();
        result.put("count", items.length());
        result.put("totalBytes", totalBytes);
        result.put("items", items);
        return result;
    }

    // ── 4. TEXT / MD / HTML → PDF (paginated, margins, auto page breaks) ─────
    public JSONObject textToPdf(String text, String filePath, String sourceType,
                                String documentName, ProgressCallback progress) throws Exception {
        // Pasted text takes priority; the file is read only when the text is null or blank and a
        // path is given, and the file name then becomes the default title.
        String content = text;
        String displayName = documentName;
        if ((content == null || content.trim().isEmpty()) && filePath != null && !filePath.isEmpty()) {
            File source = new File(filePath);
            if (!source.exists()) {
                throw new IllegalArgumentException("Source text file not found.");
            }
            content = readTextFile(source);
            if (displayName == null || displayName.trim().isEmpty()) {
                displayName = MediaStorageHelper.stripExtension(source.getName());
            }
        }
        // Checks again after both sources, so whitespace-only content from either is rejected.
        if (content == null || content.trim().isEmpty()) {
            throw new IllegalArgumentException("Please paste text or select a TXT/MD/HTML file.");
        }

        progress.onProgress("convert_txt2pdf", 20, "Typesetting PDF pages...",
                displayName != null ? displayName : "document");

        // Build the body: HTML for .html, Markdown-lite for .md, plain text as-is otherwise.
        String type = sourceType != null ? sourceType.toLowerCase(Locale.US) : "txt";
        // The source type defaults to txt, and unknown types are laid out as plain text with no
        // markup handling. Markdown is first turned into simple HTML, then goes through the same
        // HTML parser as .html input.
        CharSequence body = content;
        if ("html".equals(type)) {
            body = fromHtmlCompat(content);
        } else if ("md".equals(type) || "markdown".equals(type)) {
            body = fromHtmlCompat(markdownToSimpleHtml(content));
        }

        // A4 @ 72 DPI with 44 pt side margins.
        int pageWidth = 595;
        // Fixed page geometry: content starts at y=52 and may fill 742 points, ending at 794. This
        // leaves room for the title baseline at 30 and the footer baseline at 820.
        int pageHeight = 842;
        int margin = 44;
        int textWidth = pageWidth - margin * 2;        // 507
        int contentTop = 52;
        int pageContentHeight = 742;

        // Body text style; the same paint measures the layout and draws it on every page.
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.parseColor("#18181B"));
        textPaint.setTextSize(11.5f);
        textPaint.setTypeface(Typeface.SANS_SERIF);

        // Lays out the whole document once at the 507-point width, with 3.5 extra points plus a
        // 1.15 multiplier per line; pagination and drawing both reuse this single layout.
        StaticLayout layout = StaticLayout.Builder
                .obtain(body, 0, body.length(), textPaint, textWidth)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setLineSpacing(3.5f, 1.15f)
                .setIncludePad(true)
                .build();

        // Slice lines into pages by rendered height.
        List<int[]> pageRanges = new ArrayList<>(); // {startLine, endLine(exclusive)}
        int totalLines = layout.getLineCount();
        int lineIndex = 0;
        while (lineIndex < totalLines) {
            int startLine = lineIndex;
            int startTop = layout.getLineTop(startLine);
            while (lineIndex < totalLines
                    && (layout.getLineBottom(lineIndex) - startTop) <= pageContentHeight) {
                lineIndex++;
            }
            if (lineIndex == startLine) {
                lineIndex++; // single line taller than a page — force progress
            }
            // Ranges are half-open {start, end}, so end - 1 is the last line drawn on that page.
            pageRanges.add(new int[]{startLine, lineIndex});
        }

        // Small footer paint and a bold title paint, separate from the body text paint.
        Paint headerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        headerPaint.setColor(Color.parseColor("#71717A"));
        headerPaint.setTextSize(9f);
        Paint brandPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        brandPaint.setColor(Color.parseColor("#A16207"));
        brandPaint.setTextSize(9.5f);
        brandPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));

        // Blank names fall back to document; the sanitised base is also printed as the title at
        // the top of every page.
        String base = MediaStorageHelper.sanitizeFileName(
                displayName == null || displayName.trim().isEmpty() ? "document" : displayName.trim());
        File output = new File(storage.getExportsDir("PDF"),
                base + "_" + (System.currentTimeMillis() % 10000) + ".pdf");

        PdfDocument pdfDocument = new PdfDocument();
        try {
            int totalPages = pageRanges.size();
            for (int p = 0; p < totalPages; p++) {
                int[] range = pageRanges.get(p);
                // The slice's vertical bounds in layout coordinates, used to clip and shift the
                // shared layout onto this page.
                int sliceTop = layout.getLineTop(range[0]);
                int sliceBottom = layout.getLineBottom(range[1] - 1);

                PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, p + 1).create();
                PdfDocument.Page page = pdfDocument.startPage(pageInfo);
                Canvas canvas = page.getCanvas();
                canvas.drawColor(Color.WHITE);

                // Title and page footer
                canvas.drawText(base, margin, 30, brandPaint);
                // The page total is known before drawing because pagination has already finished;
                // page numbers are 1-based.
                canvas.drawText("CEO Assistant  •  Page " + (p + 1) + " / " + totalPages,
                        margin, 820, headerPaint);

                // Content slice (clipped so glyph bleed from neighbors never leaks in)
                canvas.save();
                // The clip height equals the slice height, so lines belonging to other pages,
                // which layout.draw also paints, fall outside it. The translate then moves the
                // slice top to y=52; a slice starting at 748 is shifted up by 696.
                canvas.clipRect(margin, contentTop, pageWidth - margin,
                        contentTop + (sliceBottom - sliceTop));
                canvas.translate(margin, contentTop - sliceTop);
                // Draws the entire layout on every page; only the clipped window shows.
                layout.draw(canvas);
                // Restores the canvas so the clip and translation do not carry over to anything
                // drawn later on the page.
                canvas.restore();

                pdfDocument.finishPage(page);
            }
            try (FileOutputStream out = new FileOutputStream(output)) {
                pdfDocument.writeTo(out);
            }
        } finally {
            pdfDocument.close();
        }

        String publicLocation = storage.saveDocumentToPublic(output, output.getName(), null);
        storage.recordRecentOutput("pdf", "Doc → PDF", output, publicLocation, 0);

        progress.onProgress("convert_txt2pdf", 100, "PDF generated!", publicLocation);
        JSONObject result = new JSONObject();
        result.put("outputPath", output.getAbsolutePath());
        result.put("outputFileName", output.getName());
        result.put("publicLocation", publicLocation);
        result.put("pageCount", pageRanges.size());
        result.put("fileSizeBytes", output.length());
        return result;
    }

    // ── 5. CSV ⇄ JSON UTILITIES ──────────────────────────────────────────────
    public JSONObject convertCsvJson(String mode, String inputText, String filePath,
                                     String documentName) throws Exception {
        // Same input rule as textToPdf: text wins, and the file is read only when the text is
        // blank, supplying the default name.
        String text = inputText;
        String displayName = documentName;
        if ((text == null || text.trim().isEmpty()) && filePath != null && !filePath.isEmpty()) {
            File source = new File(filePath);
            if (!source.exists()) {
                throw new IllegalArgumentException("Source file not found.");
            }
            text = readTextFile(source);
            if (displayName == null || displayName.trim().isEmpty()) {
                displayName = MediaStorageHelper.stripExtension(source.getName());
            }
        }
        if (text == null || text.trim().isEmpty()) {
            throw new IllegalArgumentException("Please paste CSV/JSON or select a file.");
        }

        String base = MediaStorageHelper.sanitizeFileName(
                displayName == null || displayName.trim().isEmpty() ? "converted_data" : displayName.trim());

        String output;
        String ext;
        String label;
        int rowCount;
        // Any mode other than json2csv, including null, runs CSV to JSON.
        if ("json2csv".equalsIgnoreCase(mode)) {
            String trimmed = text.trim();
            JSONArray rows;
            // A top-level array is used as the row list, a single object becomes a one-row array,
            // and anything else is rejected before parsing; malformed JSON makes the constructors
            // throw.
            if (trimmed.startsWith("[")) {
                rows = new JSONArray(trimmed);
            } else if (trimmed.startsWith("{")) {
                rows = new JSONArray();
                rows.put(new JSONObject(trimmed));
            } else {
                throw new IllegalArgumentException("Input must be a valid JSON array or object.");
            }
            // rowCount is the array length.
            output = jsonArrayToCsv(rows);
            rowCount = rows.length();
            ext = ".csv";
            label = "JSON → CSV";
        } else { // csv2json
            JSONArray rows = csvToJsonArray(text);
            // Pretty-prints the JSON with two-space indentation.
            output = rows.toString(2);
            rowCount = rows.length();
            ext = ".json";
            label = "CSV → JSON";
        }

        File outputFile = new File(storage.getExportsDir("Data"),
                base + "_" + (System.currentTimeMillis() % 10000) + ext);
        try (FileOutputStream out = new FileOutputStream(outputFile)) {
            // Written as UTF-8, matching how readTextFile decodes input.
            out.write(output.getBytes(StandardCharsets.UTF_8));
        }

        String publicLocation = storage.saveDocumentToPublic(outputFile, outputFile.getName(), null);
        storage.recordRecentOutput("doc", label, outputFile, publicLocation, 0);

        // The preview keeps the first 4000 characters and marks the cut; the saved file always
        // holds the full output.
        int previewLimit = 4000;
        String preview = output.length() > previewLimit
                ? output.substring(0, previewLimit) + "\n... (truncated preview)" : output;

        JSONObject result = new JSONObject();
        result.put("outputPath", outputFile.getAbsolutePath());
        result.put("outputFileName", outputFile.getName());
        result.put("publicLocation", publicLocation);
        result.put("rowCount", rowCount);
        result.put("fileSizeBytes", outputFile.length());
        result.put("preview", preview);
        return result;
    }

    // ── 6. CREATE ZIP ────────────────────────────────────────────────────────
    public JSONObject createZip(List<String> inputPaths, String archiveName,
                                ProgressCallback progress) throws Exception {
        if (inputPaths == null || inputPaths.isEmpty()) {
            throw new IllegalArgumentException("Please select one or more files to zip.");
        }
        String base = MediaStorageHelper.sanitizeFileName(
                archiveName == null || archiveName.trim().isEmpty() ? "ceo_archive" : archiveName.trim());
        File zipFile = new File(storage.getExportsDir("Archives"),
                base + "_" + (System.currentTimeMillis() % 10000) + ".zip");

        long beforeBytes = 0;
        int added = 0;
        // Remembers entry names already written so a repeat can be renamed; it also keeps
        // insertion order.
        Set<String> usedNames = new LinkedHashSet<>();
        try (ZipOutputStream zipOut = new ZipOutputStream(
                new BufferedOutputStream(new FileOutputStream(zipFile)))) {
            // One 32 KB buffer is reused for every file.
            byte[] buffer = new byte[32 * 1024];
            int total = inputPaths.size();
            for (int i = 0; i < total; i++) {
                File input = new File(inputPaths.get(i));
                // Missing paths and directories are skipped silently but still count toward the
                // progress total.
                if (!input.exists() || !input.isFile()) {
                    continue;
                }
                progress.onProgress("convert_zip", 5 + (i * 90.0 / total),
                        String.format(Locale.US, "Zipping %d / %d...", i + 1, total), input.getName());

                // Sums sizes only for files that are actually archived.
                beforeBytes += input.length();
                // Entry names drop a leading 12 to 15 digit prefix. A repeated name gets the
                // 1-based input position in front, so a second photo.jpg at index 3 becomes
                // 4_photo.jpg.
                String entryName = stripTimestampPrefix(input.getName());
                if (usedNames.contains(entryName)) {
                    entryName = (i + 1) + "_" + entryName;
                }
                usedNames.add(entryName);

                // Each file becomes one entry at the archive root, using ZipOutputStream's default
                // compression.
                zipOut.putNextEntry(new ZipEntry(entryName));
                try (InputStream in = new BufferedInputStream(new FileInputStream(input))) {
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        zipOut.write(buffer, 0, read);
                    }
                }
                zipOut.closeEntry();
                added++;
            }
        }
        // The archive stream is closed by now, so an archive with no entries can be deleted before
        // the call throws.
        if (added == 0) {
            //noinspection ResultOfMethodCallIgnored
            zipFile.delete();
            throw new IllegalStateException("No readable files were archived.");
        }

        // Rounded to one decimal place: 1,000,000 bytes in and 640,000 out gives 36.0. The value
        // is negative when the archive is larger than its inputs, and 0.0 when the inputs total
        // zero bytes.
        long afterBytes = zipFile.length();
        double savedPercent = beforeBytes > 0
                ? Math.round(((beforeBytes - afterBytes) * 100.0 / beforeBytes) * 10) / 10.0 : 0.0;

        String publicLocation = storage.saveDocumentToPublic(zipFile, zipFile.getName(), null);
        // Passes beforeBytes as the last argument, where the other converters pass 0.
        storage.recordRecentOutput("zip", "ZIP Create", zipFile, publicLocation, beforeBytes);

        progress.onProgress("convert_zip", 100, "ZIP created!", publicLocation);
        JSONObject result = new JSONObject();
        result.put("outputPath", zipFile.getAbsolutePath());
        result.put("outputFileName", zipFile.getName());
        result.put("publicLocation", publicLocation);
        result.put("fileCount", added);
        result.put("beforeBytes", beforeBytes);
        result.put("afterBytes", afterBytes);
        result.put("savedPercent", savedPercent);
        return result;
    }

    // ── 7. EXTRACT ZIP ───────────────────────────────────────────────────────
    public JSONObject extractZip(String zipPath, ProgressCallback progress) throws Exception {
        File zipFile = new File(zipPath);
        if (!zipFile.exists()) {
            throw new IllegalArgumentException("ZIP archive not found.");
        }
        // The folder name comes from the archive name with its timestamp prefix and extension
        // removed, plus a four-digit clock suffix. For example, 171234567890123_backup.zip becomes
        // backup_ followed by four digits.
        String folderName = MediaStorageHelper.sanitizeFileName(
                MediaStorageHelper.stripExtension(stripTimestampPrefix(zipFile.getName())))
                + "_" + (System.currentTimeMillis() % 10000);
        File dest = new File(storage.getExportsDir("Extracted"), folderName);
        if (!dest.exists()) {
            //noinspection ResultOfMethodCallIgnored
            dest.mkdirs();
        }
        // The trailing separator makes the prefix check exact, so a sibling folder such as
        // backup_1234x cannot pass as being inside backup_1234.
        String destRoot = dest.getCanonicalPath() + File.separator;

        JSONArray items = new JSONArray();
        long totalBytes = 0;
        int count = 0;
        try (ZipInputStream zipIn = new ZipInputStream(
                new BufferedInputStream(new FileInputStream(zipFile)))) {
            byte[] buffer = new byte[32 * 1024];
            ZipEntry entry;
            while ((entry = zipIn.getNextEntry()) != null) {
                // Directory entries are skipped; the folders they stand for are created later from
                // the paths of file entries.
                if (entry.isDirectory()) {
                    zipIn.closeEntry();
                    continue;
                }
                // Entry paths are resolved under dest and keep any subfolders they name.
                File target = new File(dest, entry.getName());
                // Zip-slip protection — reject entries escaping the destination folder.
                if (!target.getCanonicalPath().startsWith(destRoot)) {
                    throw new SecurityException("Blocked unsafe ZIP entry path: " + entry.getName());
                }
                File parent = target.getParentFile();
                if (parent != null && !parent.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    parent.mkdirs();
                }
                // An entry whose path repeats an earlier one replaces that file, because the
                // stream truncates it.
                try (FileOutputStream out = new FileOutputStream(target)) {
                    int read;
                    // read returns -1 at the end of the current entry, not of the whole archive,
                    // so this loop copies exactly one entry.
                    while ((read = zipIn.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
                zipIn.closeEntry();
                count++;
                totalBytes += target.length();

                // Published under the extracted folder's name using only the file name, so any
                // subfolders from the entry path are not repeated in the public copy.
                String publicLocation = storage.saveDocumentToPublic(target, target.getName(), folderName);
                storage.recordRecentOutput("doc", "ZIP Extract", target, publicLocation, 0);

                // The entry count is not known in advance, so progress rises 5 points per file
                // from 15 and stops at 95; the 17th file and every later one report 95.
                progress.onProgress("convert_zip", Math.min(95, 10 + count * 5),
                        "Extracted " + count + " file(s)...", target.getName());

                JSONObject item = new JSONObject();
                item.put("name", target.getName());
                item.put("relativeName", entry.getName());
                item.put("outputPath", target.getAbsolutePath());
                item.put("publicLocation", publicLocation);
                item.put("fileSizeBytes", target.length());
                items.put(item);
            }
        }
        // Reached when the archive has no entries or only directories; the destination folder has
        // already been created by then.
        if (items.length() == 0) {
            throw new IllegalStateException("ZIP archive contained no files.");
        }

        progress.onProgress("convert_zip", 100, "Extraction complete!", items.length() + " file(s)");
        JSONObject result = new JSONObject();
        result.put("folderName", folderName);
        result.put("count", items.length());
        result.put("totalBytes", totalBytes);
        result.put("items", items);
        return result;
    }

    // ─────────────────────────── helpers ────────────────────────────────────

    private static CharSequence fromHtmlCompat(String html) {
        // Legacy mode gives a styled Spanned that StaticLayout can draw, with block elements
        // separated by blank lines.
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    }

    /** Tiny Markdown → HTML converter (headings, bold, italic, code, lists, paragraphs). */
    private static String markdownToSimpleHtml(String markdown) {
        // Works line by line after turning CRLF into LF; each line becomes one block element and
        // each blank line becomes a line break. Prefix tests use the trimmed line, so indented
        // markers still count. Plain paragraph lines instead escape the untrimmed line and keep
        // their leading spaces.
        StringBuilder html = new StringBuilder();
        String[] lines = markdown.replace("\r\n", "\n").split("\n");
        for (String rawLine : lines) {
            String line = rawLine.trim();
            String safe = escapeHtml(rawLine);
            if (line.startsWith("### ")) {
                html.append("<h3>").append(inlineMd(escapeHtml(line.substring(4)))).append("</h3>");
            } else if (line.startsWith("## ")) {
                html.append("<h2>").append(inlineMd(escapeHtml(line.substring(3)))).append("</h2>");
            } else if (line.startsWith("# ")) {
                html.append("<h1>").append(inlineMd(escapeHtml(line.substring(2)))).append("</h1>");
            } else if (line.startsWith("- ") || line.startsWith("* ")) {
                // A list item becomes an indented bullet line rather than an HTML list.
                html.append("<div>&nbsp;&nbsp;&bull;&nbsp;").append(inlineMd(escapeHtml(line.substring(2)))).append("</div>");
            } else if (line.isEmpty()) {
                html.append("<br/>");
            } else {
                html.append("<div>").append(inlineMd(safe)).append("</div>");
            }
        }
        return html.toString();
    }

    private static String inlineMd(String text) {
        // Runs on text that is already escaped, so the tags added here are the only markup. Bold
        // is replaced before italic so ** pairs are not taken as two single-star italics; **a**
        // *b* `c` becomes <b>a</b> <i>b</i> <tt>c</tt>. Lazy matches stay within one line.
        return text
                .replaceAll("\\*\\*(.+?)\\*\\*", "<b>$1</b>")
                .replaceAll("\\*(.+?)\\*", "<i>$1</i>")
                .replaceAll("`(.+?)`", "<tt>$1</tt>");
    }

    private static String escapeHtml(String text) {
        // & is replaced first so the entities made for < and > are not escaped a second time.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Reads the whole file into memory and decodes it as UTF-8, whatever its extension.
     */
    private static String readTextFile(File file) throws Exception {
        try (InputStream in = new FileInputStream(file);
             ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static String stripTimestampPrefix(String name) {
        // Removes a leading run of 12 to 15 digits and its underscore, so 1712345678901_report.pdf
        // becomes report.pdf; other names pass through unchanged and null becomes file.
        if (name != null && name.matches("^\\d{12,15}_.+")) {
            return name.substring(name.indexOf('_') + 1);
        }
        return name != null ? name : "file";
    }

    // ── CSV parsing (RFC-4180-ish: quoted fields, embedded commas/newlines, "" escape) ──
    private static JSONArray csvToJsonArray(String csv) throws Exception {
        // The first parsed row is the header, and each later row becomes one object keyed by the
        // header cells; empty input gives an empty array.
        List<List<String>> rows = parseCsvRows(csv);
        if (rows.isEmpty()) {
            return new JSONArray();
        }
        List<String> header = rows.get(0);
        if (!header.isEmpty() && header.get(0).startsWith("\ufeff")) {
            header.set(0, header.get(0).substring(1)); // strip UTF-8 BOM
        }
        JSONArray out = new JSONArray();
        for (int i = 1; i < rows.size(); i++) {
            List<String> cells = rows.get(i);
            // skip fully empty rows
            boolean empty = true;
            for (String cell : cells) {
                if (cell != null && !cell.trim().isEmpty()) {
                    empty = false;
                    break;
                }
            }
            // Rows whose cells are all blank, such as ",,", produce no object.
            if (empty) {
                continue;
            }
            JSONObject object = new JSONObject();
            // Keys follow the header: blank header cells become col_N (1-based), short rows are
            // padded with empty strings and cells past the header width are dropped. With header
            // name,,age and row Ann,x the result is {name:Ann, col_2:x, age:""}; a repeated header
            // name keeps the later value.
            for (int c = 0; c < header.size(); c++) {
                String key = header.get(c).trim();
                if (key.isEmpty()) {
                    key = "col_" + (c + 1);
                }
                object.put(key, c < cells.size() ? cells.get(c) : "");
            }
            out.put(object);
        }
        return out;
    }

    /**
     * A character-by-character state machine. Inside quotes only a doubled quote is special and
     * yields one literal quote; commas and line breaks are kept as text. Outside quotes a quote
     * starts quoting anywhere in the cell, a comma ends the cell, and CR, LF or CRLF ends the row.
     * The line a,"b,""c""" parses to [a, b,"c"].
     */
    private static List<List<String>> parseCsvRows(String csv) {
        List<List<String>> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        StringBuilder cell = new StringBuilder();
        boolean inQuotes = false;
        int length = csv.length();
        for (int i = 0; i < length; i++) {
            char c = csv.charAt(i);
            if (inQuotes) {
                if (c == '"') {
                    if (i + 1 < length && csv.charAt(i + 1) == '"') {
                        cell.append('"');
                        i++;
                    } else {
                        inQuotes = false;
                    }
                } else {
                    cell.append(c);
                }
            } else {
                if (c == '"') {
                    inQuotes = true;
                } else if (c == ',') {
                    row.add(cell.toString());
                    cell.setLength(0);
                } else if (c == '\r') {
                    // CR or CRLF ends the row
                    if (i + 1 < length && csv.charAt(i + 1) == '\n') {
                        i++;
                    }
                    row.add(cell.toString());
                    cell.setLength(0);
                    rows.add(row);
                    row = new ArrayList<>();
                } else if (c == '\n') {
                    row.add(cell.toString());
                    cell.setLength(0);
                    rows.add(row);
                    row = new ArrayList<>();
                } else {
                    cell.append(c);
                }
            }
        }
        // Adds the last row when the input has no trailing line break; after a trailing line break
        // nothing is pending and no empty row is added.
        if (cell.length() > 0 || !row.isEmpty()) {
            row.add(cell.toString());
            rows.add(row);
        }
        return rows;
    }

    private static String jsonArrayToCsv(JSONArray array) {
        // Columns are the union of keys across all object elements, in first-seen order;
        // non-object elements add no columns and get no row.
        LinkedHashSet<String> keySet = new LinkedHashSet<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            if (object != null) {
                Iterator<String> keys = object.keys();
                while (keys.hasNext()) {
                    keySet.add(keys.next());
                }
            }
        }
        // With no keys at all, the result is an empty string and an empty file is written.
        if (keySet.isEmpty()) {
            return "";
        }
        List<String> columns = new ArrayList<>(keySet);
        StringBuilder csv = new StringBuilder();
        for (int c = 0; c < columns.size(); c++) {
            if (c > 0) {
                csv.append(',');
            }
            csv.append(csvEscape(columns.get(c)));
        }
        csv.append('\n');
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            if (object == null) {
                continue;
            }
            for (int c = 0; c < columns.size(); c++) {
                if (c > 0) {
                    csv.append(',');
                }
                // Missing keys and JSON null both give empty cells; nested objects, arrays,
                // numbers and booleans are written as their String.valueOf text.
                Object value = object.opt(columns.get(c));
                String text = (value == null || value == JSONObject.NULL) ? "" : String.valueOf(value);
                csv.append(csvEscape(text));
            }
            csv.append('\n');
        }
        return csv.toString();
    }

    private static String csvEscape(String value) {
        if (value == null) {
            return "";
        }
        // Quotes a value only when it holds a comma, quote or line break, doubling the inner
        // quotes: say "hi", ok becomes "say ""hi"", ok".
        if (value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }
}
