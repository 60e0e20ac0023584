/*
 * Compresses documents and photos on the device and reports the byte savings as JSON. compressPdf
 * renders each PDF page to a bitmap, passes it through a lossy JPEG encode and decode, and draws
 * the result into a new PDF with the original page sizes. compressImages decodes each file through
 * decodeOrientedBitmap, which downsamples, applies the EXIF orientation and caps the longest side,
 * then re-encodes it as JPEG, WebP or PNG. Both methods take output folders from the shared
 * MediaStorageHelper, save a public copy, record the result as a recent output and report progress
 * from 5 to 100.
 */
package com.quaratro.ceoassistant;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfRenderer;
import android.media.ExifInterface;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * CompressEngine — native Android compressors.
 * Handles PDF compression (rasterize+JPEG) and image compression (JPEG/WebP/PNG).
 */
public class CompressEngine {

    private final MediaStorageHelper storage;
    private final LocalStreamServer  streamServer;
    private final Context            context;

    public CompressEngine(Context context, LocalStreamServer streamServer, MediaStorageHelper storage) {
        // Stores the application context instead of the one passed in, so the engine does not keep
        // the caller's context alive.
        this.context      = context.getApplicationContext();
        this.streamServer = streamServer;
        this.storage      = storage;
    }

    // ── PDF Compression ────────────────────────────────────────────────────────

    public JSONObject compressPdf(String inputPath, String level, ProgressCallback progress) throws Exception {
        // Throws before any output is created if the input path does not exist; beforeBytes is
        // kept for the savings figures at the end.
        File inputFile = new File(inputPath);
        if (!inputFile.exists()) throw new IllegalArgumentException("PDF file not found.");
        long beforeBytes = inputFile.length();

        // The defaults are the "balanced" preset, which also covers a null or unrecognised level;
        // "high" keeps more detail, and "max" shrinks the file most with the lowest dpi and
        // quality.
        int dpi = 110;
        int quality = 68;
        switch (level != null ? level : "balanced") {
            case "high":
                dpi     = 150;
                quality = 82;
                break;
            case "max":
                dpi     = 80;
                quality = 50;
                break;
            default:
                break;
        }
        String outputLabel     = dpi + "dpi";
        String baseName        = MediaStorageHelper.sanitizeFileName(MediaStorageHelper.stripExtension(inputFile.getName()));
        File   outputDir       = storage.getExportsDir("PDF");
        // The millisecond clock modulo 10000 gives a four-digit suffix from 0 to 9999, e.g.
        // "report_compressed_110dpi_1234.pdf".
        File   outputFile      = new File(outputDir, baseName + "_compressed_" + outputLabel + "_" + System.currentTimeMillis() % 10000L + ".pdf");

        int pageCount;
        // Try-with-resources closes the renderer and then the file descriptor, even when a page
        // fails.
        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(inputFile, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(fd)) {
            pageCount = renderer.getPageCount();
            if (pageCount <= 0) throw new IllegalStateException("PDF has no readable pages.");

            PdfDocument document = new PdfDocument();
            try {
                for (int i = 0; i < pageCount; i++) {
                    // Progress runs from 5 toward 95 across the pages, e.g. with 4 pages it
                    // reports 5, 27.5, 50 and 72.5; 100 is sent only after the file is saved.
                    progress.onProgress("compress_pdf", 5 + (90.0 * i / pageCount),
                            String.format(Locale.US, "Compressing page %d / %d...", i + 1, pageCount),
                            inputFile.getName());

                    PdfRenderer.Page page = renderer.openPage(i);
                    // PdfRenderer page sizes are in points (1/72 inch), so this is the page size
                    // to keep in the output, with a floor of 72 points.
                    int outputWidth  = Math.max(72, page.getWidth());
                    int outputHeight = Math.max(72, page.getHeight());
                    // Converts points to pixels at the chosen dpi, e.g. a 612×792 page at 110 dpi
                    // gives 935×1210 pixels.
                    float scale      = dpi / 72f;
                    int renderWidth  = Math.max(100, Math.round(outputWidth * scale));
                    int renderHeight = Math.max(100, Math.round(outputHeight * scale));
                    int maxDimension = 2200;
                    int largestSide  = Math.max(renderWidth, renderHeight);
                    // Caps the longer side at 2200 pixels and keeps the aspect ratio, e.g. an
                    // 842×1191 page at 150 dpi renders at 1754×2481, and the ratio 0.8867 scales
                    // it to 1555×2200.
                    if (largestSide > maxDimension) {
                        float ratio  = maxDimension / (float) largestSide;
                        renderWidth  = Math.max(100, Math.round(renderWidth * ratio));
                        renderHeight = Math.max(100, Math.round(renderHeight * ratio));
                    }

                    Bitmap bitmap = Bitmap.createBitmap(renderWidth, renderHeight, Bitmap.Config.ARGB_8888);
                    // Fills the bitmap with white first, so areas the page does not paint are
                    // opaque white before the JPEG encode, which has no alpha.
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    // The page is closed before the next openPage call, because PdfRenderer allows
                    // only one open page at a time.
                    page.close();

                    // JPEG compress + decompress to simulate DPI/quality compression
                    ByteArrayOutputStream jpegStream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, jpegStream);
                    // Frees the full-quality bitmap as soon as it is encoded, so only the JPEG
                    // bytes and the decoded copy stay in memory.
                    bitmap.recycle();
                    byte[] jpegBytes = jpegStream.toByteArray();
                    // The decoded bitmap carries the JPEG artifacts at the chosen quality; if
                    // decoding returns null, the page below is left plain white.
                    Bitmap compressedBitmap = BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.length);

                    // The output page keeps the original point size, and the lower-resolution
                    // bitmap is stretched to fill it, so page geometry is unchanged.
                    PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(outputWidth, outputHeight, i + 1).create();
                    PdfDocument.Page outPage = document.startPage(pageInfo);
                    Canvas canvas = outPage.getCanvas();
                    canvas.drawColor(Color.WHITE);
                    if (compressedBitmap != null) {
                        canvas.drawBitmap(compressedBitmap, null, new Rect(0, 0, outputWidth, outputHeight), null);
                        compressedBitmap.recycle();
                    }
                    document.finishPage(outPage);
                }

                // The file is written only after every page is finished; the finally block closes
                // the document even if writing throws.
                try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                    document.writeTo(fos);
                }
            } finally {
                document.close();
            }
        }

        long   afterBytes  = outputFile.length();
        // This is negative when the rebuilt PDF is larger than the input.
        long   savedBytes  = beforeBytes - afterBytes;
        // Rounds to one decimal, e.g. 1,000,000 bytes in and 412,345 out gives 58.7655, then
        // 587.655 rounds to 588, giving 58.8.
        double savedPercent = beforeBytes > 0
                ? Math.round((beforeBytes - afterBytes) * 100.0 / beforeBytes * 10) / 10.0
                : 0.0;

        String publicLoc = storage.saveDocumentToPublic(outputFile, outputFile.getName(), null);
        storage.recordRecentOutput("pdf", "PDF Compress", outputFile, publicLoc, beforeBytes);
        progress.onProgress("compress_pdf", 100, "PDF compressed!", publicLoc);

        JSONObject result = new JSONObject();
        result.put("outputPath",     outputFile.getAbsolutePath());
        result.put("outputFileName", outputFile.getName());
        result.put("publicLocation", publicLoc);
        result.put("pageCount",      pageCount);
        result.put("beforeBytes",    beforeBytes);
        result.put("afterBytes",     afterBytes);
        result.put("savedBytes",     savedBytes);
        result.put("savedPercent",   savedPercent);
        return result;
    }

    // ── Image Compression ──────────────────────────────────────────────────────

    public JSONObject compressImages(
            List<String> inputPaths,
            int quality,
            int maxDimension,
            String format,
            String title,
            ProgressCallback progress) throws Exception {

        if (inputPaths == null || inputPaths.isEmpty())
            throw new IllegalArgumentException("No images selected.");

        // Quality is clamped to 15–95, e.g. 100 becomes 95 and 5 becomes 15; the PNG encoder
        // ignores it.
        int safeQuality       = Math.max(15, Math.min(95, quality));
        // Any format other than "png" or "webp", including null, produces JPEG.
        String normalizedFmt  = format != null ? format.toLowerCase(Locale.US) : "jpeg";
        Bitmap.CompressFormat cmpFormat;
        String extension;
        if ("png".equals(normalizedFmt)) {
            cmpFormat = Bitmap.CompressFormat.PNG;
            extension = ".png";
        } else if ("webp".equals(normalizedFmt)) {
            // WEBP_LOSSY exists from API 30; older devices use the plain WEBP constant.
            cmpFormat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? Bitmap.CompressFormat.WEBP_LOSSY
                    : Bitmap.CompressFormat.WEBP;
            extension = ".webp";
        } else {
            cmpFormat = Bitmap.CompressFormat.JPEG;
            extension = ".jpg";
        }

        JSONArray outputs      = new JSONArray();
        int       totalInputs  = inputPaths.size();
        long totalBeforeBytes = 0, totalAfterBytes = 0;

        for (int i = 0; i < totalInputs; i++) {
            File inputFile = new File(inputPaths.get(i));
            // Missing files are skipped without error, but i still advances, so progress and the
            // filename index follow each file's position in the input list.
            if (!inputFile.exists()) continue;

            progress.onProgress("compress_image", 5 + (90.0 * i / totalInputs),
                    String.format(Locale.US, "Processing image %d / %d...", i + 1, totalInputs),
                    inputFile.getName());

            long beforeBytes = inputFile.length();
            Bitmap bitmap = decodeOrientedBitmap(inputFile.getAbsolutePath(), maxDimension);
            if (bitmap == null) continue;
            totalBeforeBytes += beforeBytes;

            Bitmap processedBitmap = bitmap;
            // JPEG cannot store transparency, so an image with alpha is drawn over white into a
            // new bitmap, and the original is freed.
            if (cmpFormat == Bitmap.CompressFormat.JPEG && processedBitmap.hasAlpha()) {
                Bitmap flattened = Bitmap.createBitmap(processedBitmap.getWidth(), processedBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(flattened);
                canvas.drawColor(Color.WHITE);
                canvas.drawBitmap(processedBitmap, 0, 0, null);
                processedBitmap.recycle();
                processedBitmap = flattened;
            }

            int outWidth  = processedBitmap.getWidth();
            int outHeight = processedBitmap.getHeight();
            String baseName = MediaStorageHelper.sanitizeFileName(MediaStorageHelper.stripExtension(inputFile.getName()));
            File outputDir  = storage.getExportsDir("Images");
            // The file name is the base name, the four-digit clock suffix and the 1-based input
            // position, e.g. "photo_1234_3.jpg".
            File outputFile = new File(outputDir, baseName + "_" + System.currentTimeMillis() % 10000L + "_" + (i + 1) + extension);

            // The bitmap is recycled in finally, whether or not encoding or writing succeeds.
            try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                processedBitmap.compress(cmpFormat, safeQuality, fos);
            } finally {
                processedBitmap.recycle();
            }

            long afterBytes = outputFile.length();
            totalAfterBytes += afterBytes;
            double savedPercent = beforeBytes > 0
                    ? Math.round((beforeBytes - afterBytes) * 100.0 / beforeBytes * 10) / 10.0
                    : 0.0;

            String publicLoc = storage.saveImageToPublic(outputFile, outputFile.getName());
            storage.recordRecentOutput("image", title != null ? title : "Image Compress", outputFile, publicLoc, beforeBytes);

            JSONObject item = new JSONObject();
            item.put("outputPath",     outputFile.getAbsolutePath());
            item.put("outputFileName", outputFile.getName());
            item.put("publicLocation", publicLoc);
            // Registers the saved file with the stream server and stores the URL it returns.
            item.put("mediaUrl",       streamServer.registerLocalFile(outputFile.getAbsolutePath()));
            item.put("width",          outWidth);
            item.put("height",         outHeight);
            item.put("beforeBytes",    beforeBytes);
            item.put("afterBytes",     afterBytes);
            item.put("savedPercent",   savedPercent);
            outputs.put(item);
        }

        // Fails when no image produced an output, whether the files were missing or could not be
        // decoded.
        if (outputs.length() == 0) throw new IllegalStateException("Could not decode any selected images.");

        long   totalSaved  = totalBeforeBytes - totalAfterBytes;
        // Uses the same one-decimal rounding as each item, applied to the batch totals.
        double avgSaved    = totalBeforeBytes > 0
                ? Math.round(totalSaved * 100.0 / totalBeforeBytes * 10) / 10.0
                : 0.0;

        progress.onProgress("compress_image", 100, "Done!", outputs.length() + " image(s) saved");

        JSONObject result = new JSONObject();
        result.put("count",       outputs.length());
        result.put("beforeBytes", totalBeforeBytes);
        result.put("afterBytes",  totalAfterBytes);
        result.put("savedBytes",  totalSaved);
        result.put("savedPercent",avgSaved);
        result.put("items",       outputs);
        return result;
    }

    // ── Image decode helper ────────────────────────────────────────────────────

    public static Bitmap decodeOrientedBitmap(String path, int maxDim) {
        // The first decode reads only the dimensions and allocates no pixels.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;

        // When maxDim is 0 or less, 4096 limits only the sampling, and the final resize below is
        // skipped.
        int targetMax = maxDim > 0 ? maxDim : 4096;
        int sample    = 1;
        // Doubles the power-of-two sample size until both sides fit within twice the target, e.g.
        // 8000×6000 with maxDim 1600 stops at sample 4 (2000×1500), and the final resize then
        // gives 1600×1200.
        while (bounds.outWidth / sample > targetMax * 2 || bounds.outHeight / sample > targetMax * 2) {
            sample *= 2;
        }

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
        if (bitmap == null) return null;

        try {
            // Any failure while reading EXIF is caught below, so the bitmap stays unrotated.
            int orientation = new ExifInterface(path).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            Matrix matrix = new Matrix();
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:           matrix.postRotate(90f); break;
                case ExifInterface.ORIENTATION_ROTATE_180:          matrix.postRotate(180f); break;
                case ExifInterface.ORIENTATION_ROTATE_270:          matrix.postRotate(270f); break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:     matrix.preScale(-1, 1); break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:       matrix.preScale(1, -1); break;
                // Transpose and transverse mirror the image horizontally, then rotate by 270 or 90
                // degrees.
                case ExifInterface.ORIENTATION_TRANSPOSE:           matrix.preScale(-1, 1); matrix.postRotate(270f); break;
                case ExifInterface.ORIENTATION_TRANSVERSE:          matrix.preScale(-1, 1); matrix.postRotate(90f); break;
                default: break;
            }
            if (!matrix.isIdentity()) {
                // createBitmap can return the same instance, so the source is recycled only when a
                // new bitmap was made.
                Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                if (rotated != bitmap) bitmap.recycle();
                bitmap = rotated;
            }
        } catch (Throwable ignored) {}

        // The exact resize runs after rotation, so the longest side is measured in the orientation
        // that gets saved.
        if (maxDim > 0) {
            int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
            if (longest > maxDim) {
                float ratio  = (float) maxDim / longest;
                int   width  = Math.max(1, Math.round(bitmap.getWidth() * ratio));
                int   height = Math.max(1, Math.round(bitmap.getHeight() * ratio));
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
                // As above, the source is freed only when createScaledBitmap returned a new
                // bitmap.
                if (scaled != bitmap) bitmap.recycle();
                bitmap = scaled;
            }
        }

        return bitmap;
    }
}
