/*
 * Tests the file jobs behind the bridge: pickers that copy chosen files into the app, CSV and JSON
 * conversion, ZIP create and extract, image compress and convert, and the recent-outputs list
 * those jobs fill. Inputs are built during the test as temp files, one-color bitmaps or
 * hand-written archives, then given to the app as picked copies or absolute paths. Each reply's
 * data is checked, and the exact error text for each rejected input is asserted, so those texts
 * are part of what the app must keep.
 */
package com.quaratro.ceoassistant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class DataJobsTest extends BridgeTestBase {

    private static String text(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Draws a w by h bitmap in one solid color and saves it at quality 95 in the given format.
     */
    private File image(String name, int w, int h, Bitmap.CompressFormat format) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(30, 140, 200));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, 95, out);
        return tempFile(name, out.toByteArray());
    }

    /**
     * Sends an empty title; callers give direction csv2json or json2csv plus either text or
     * filePath, leaving the other empty.
     */
    private JSONObject csvJson(String direction, String text, String filePath) throws Exception {
        return call("convertCsvJson", new JSONObject().put("direction", direction).put("text", text)
                .put("filePath", filePath).put("title", ""));
    }

    @Test
    public void pickersCopyIntoImportsUnderTheirNames() throws Exception {
        launchWithPage();
        File notes = tempFile("notes.txt", "hello".getBytes());
        // includeMediaUrl asks for a local HTTP URL as well; the copy lands in Work/Imports as
        // digits, an underscore, then the original name, and sizeBytes 5 is the length of "hello".
        String reqId = post("pickSingleFile", new JSONObject().put("includeMediaUrl", true));
        pick(notes);
        JSONObject one = await(reqId).getJSONObject("data");
        assertTrue(one.getBoolean("selected"));
        assertEquals("notes.txt", one.getString("name"));
        assertEquals(5, one.getLong("sizeBytes"));
        assertTrue(one.getString("path").matches(".*/Work/Imports/\\d+_notes\\.txt"));
        assertTrue(one.getString("mediaUrl").startsWith("http://127.0.0.1:"));

        reqId = post("pickMultipleFiles", new JSONObject());
        pick(notes, tempFile("b.csv", "x".getBytes()));
        JSONArray files = await(reqId).getJSONObject("data").getJSONArray("files");
        assertEquals(2, files.length());
        assertEquals("b.csv", files.getJSONObject(1).getString("name"));
        // Without includeMediaUrl no item gets a mediaUrl.
        assertFalse(files.getJSONObject(1).has("mediaUrl"));

        // Closing either picker answers selected false instead of an error.
        for (String action : new String[]{"pickSingleFile", "pickMultipleFiles"}) {
            reqId = post(action, new JSONObject());
            pick();
            assertFalse(await(reqId).getJSONObject("data").getBoolean("selected"));
        }
    }

    @Test
    public void recentOutputsListAndDelete() throws Exception {
        launchWithPage();
        JSONObject first = csvJson("csv2json", "a\n1\n", "").getJSONObject("data");
        JSONObject second = csvJson("json2csv", "[{\"a\":1}]", "").getJSONObject("data");
        JSONArray items = call("getRecentOutputs").getJSONObject("data").getJSONArray("items");
        assertEquals(2, items.length());
        // Newest output comes first, so the JSON to CSV result made second is item 0.
        JSONObject newest = items.getJSONObject(0);
        assertEquals(second.getString("outputPath"), newest.getString("path"));
        assertEquals("JSON → CSV", newest.getString("label"));
        assertEquals("doc", newest.getString("kind"));
        assertEquals(second.getString("publicLocation"), newest.getString("publicLocation"));
        assertTrue(newest.getString("publicLocation").startsWith("Documents/CEOAssistant/converted_data_"));

        // Deleting removes the file and returns the remaining list; deleting the same path again
        // answers deleted false, not an error.
        JSONObject deleted = call("deleteRecentOutput", new JSONObject().put("path", first.getString("outputPath"))).getJSONObject("data");
        assertTrue(deleted.getBoolean("deleted"));
        assertEquals(1, deleted.getJSONArray("items").length());
        assertFalse(new File(first.getString("outputPath")).exists());
        assertFalse(call("deleteRecentOutput", new JSONObject().put("path", first.getString("outputPath")))
                .getJSONObject("data").getBoolean("deleted"));

        // The list outlives the activity.
        controller.pause().stop().destroy();
        // A fresh launch still lists the one remaining output, so the list is stored outside the
        // destroyed activity.
        launchWithPage();
        assertEquals(1, call("getRecentOutputs").getJSONObject("data").getJSONArray("items").length());
    }

    @Test
    public void csvAndJsonConvertBothWays() throws Exception {
        launchWithPage();
        // One data row after the header gives rowCount 1; the header line isn't counted.
        JSONObject fromText = csvJson("csv2json", "name,age\nAnn,31\n", "").getJSONObject("data");
        assertEquals(1, fromText.getInt("rowCount"));
        assertEquals("Ann", new JSONArray(text(new File(fromText.getString("outputPath")))).getJSONObject(0).getString("name"));

        String path = pickFiles(tempFile("people.json", "[{\"name\":\"Bo\",\"age\":4}]".getBytes())).get(0);
        JSONObject fromFile = csvJson("json2csv", "", path).getJSONObject("data");
        // The output name carries the source file's base name between underscores, and the CSV
        // uses \n line ends with keys in the object's order.
        assertTrue(fromFile.getString("outputFileName").contains("_people_"));
        assertEquals("name,age\nBo,4\n", text(new File(fromFile.getString("outputPath"))));
    }

    @Test
    public void csvRules() throws Exception {
        launchWithPage();
        // Covers a leading BOM, a blank second header, a quoted comma, doubled quotes, a row of
        // only empty fields, a quoted newline and a short row, all with \r\n line ends.
        String csv = "\ufeffname,,note\r\n\"Lee, A\",x,\"say \"\"hi\"\"\"\r\n,,\r\n\"multi\nline\",y\r\n";
        JSONArray rows = new JSONArray(csvJson("csv2json", csv, "").getJSONObject("data").getString("preview"));
        // Four lines after the header hold three records, and the all-empty ",," record is
        // dropped, leaving two.
        assertEquals(2, rows.length());
        JSONObject first = rows.getJSONObject(0);
        assertEquals("Lee, A", first.getString("name"));
        // The blank header becomes col_2, the column's 1-based position.
        assertEquals("x", first.getString("col_2"));
        assertEquals("say \"hi\"", first.getString("note"));
        assertEquals("multi\nline", rows.getJSONObject(1).getString("name"));
        // The short row lacks a third field, so note is filled with an empty string.
        assertEquals("", rows.getJSONObject(1).getString("note"));

        JSONObject union = csvJson("json2csv", "[{\"a\":1},{\"b\":\"x,y\"},5]", "").getJSONObject("data");
        // Keys join in first-seen order (a, then b), missing cells stay empty, "x,y" is quoted,
        // and the bare element 5 gives no row.
        assertEquals("a,b\n1,\n,\"x,y\"\n", union.getString("preview"));
        // A bare number, whitespace-only text and a missing source file each get their own error
        // text.
        assertEquals("Input must be a valid JSON array or object.", csvJson("json2csv", "42", "").getString("error"));
        assertEquals("Please paste CSV/JSON or select a file.", csvJson("csv2json", "  ", "").getString("error"));
        assertEquals("Source file not found.", csvJson("csv2json", "", "/no/such.csv").getString("error"));
    }

    @Test
    public void zipCreateAndExtract() throws Exception {
        launchWithPage();
        List<String> paths = pickFiles(tempFile("a.txt", "alpha".getBytes()), tempFile("b.txt", "beta".getBytes()));
        // Three inputs: a.txt and b.txt picked together, then a second a.txt with other content.
        paths.add(pickFiles(tempFile("a.txt", "again".getBytes())).get(0));
        JSONObject zip = call("createZip", new JSONObject().put("inputPaths", new JSONArray(paths)).put("archiveName", "bundle"))
                .getJSONObject("data");
        assertEquals(3, zip.getInt("fileCount"));
        List<String> names = new ArrayList<>();
        try (ZipFile z = new ZipFile(zip.getString("outputPath"))) {
            z.stream().forEach(e -> names.add(e.getName()));
        }
        // The repeated name is stored as 3_a.txt, with the third input's number, while the first
        // a.txt keeps its name.
        assertEquals(List.of("a.txt", "b.txt", "3_a.txt"), names);

        JSONObject out = call("extractZip", new JSONObject().put("inputPath", zip.getString("outputPath"))).getJSONObject("data");
        assertEquals(3, out.getInt("count"));
        JSONObject item = out.getJSONArray("items").getJSONObject(2);
        assertEquals("again", text(new File(item.getString("outputPath"))));
        // Item 2 is the renamed entry; it holds "again" and is placed under Documents/CEOAssistant
        // in the folder the reply names.
        assertEquals("Documents/CEOAssistant/" + out.getString("folderName") + "/3_a.txt", item.getString("publicLocation"));
    }

    @Test
    public void zipRules() throws Exception {
        launchWithPage();
        File evil = tempFile("evil.zip", new byte[0]);
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(evil))) {
            // An entry whose path climbs out of the target folder with ../../ must be refused,
            // with the entry named in the error.
            z.putNextEntry(new ZipEntry("../../escape.txt"));
            z.write("x".getBytes());
            z.closeEntry();
        }
        JSONObject refused = call("extractZip", new JSONObject().put("inputPath", evil.getAbsolutePath()));
        assertEquals("Blocked unsafe ZIP entry path: ../../escape.txt", refused.getString("error"));

        File empty = tempFile("empty.zip", new byte[0]);
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(empty))) {
            // An archive whose only entry is a directory counts as empty.
            z.putNextEntry(new ZipEntry("dir/"));
            z.closeEntry();
        }
        assertEquals("ZIP archive contained no files.", call("extractZip", new JSONObject().put("inputPath", empty.getAbsolutePath())).getString("error"));
        assertEquals("ZIP archive not found.", call("extractZip", new JSONObject().put("inputPath", "/no/such.zip")).getString("error"));
        assertEquals("Please select one or more files to zip.", call("createZip", new JSONObject()).getString("error"));
        // A path that doesn't exist is skipped; when none are left, the job fails instead of
        // writing an empty archive.
        assertEquals("No readable files were archived.",
                call("createZip", new JSONObject().put("inputPaths", new JSONArray().put("/no/such"))).getString("error"));
    }

    @Test
    public void imagesCompressAndConvert() throws Exception {
        launchWithPage();
        // Sources are 400x200 and 100x300. maxDim 150 scales the longer side to 150 and keeps the
        // ratio: 400x200 becomes 150x75, and 100x300 becomes 50x150, hence the width of 50.
        List<String> paths = pickFiles(image("photo.png", 400, 200, Bitmap.CompressFormat.PNG), image("pic.jpg", 100, 300, Bitmap.CompressFormat.JPEG));
        String[][] formats = {{"jpeg", ".jpg"}, {"png", ".png"}, {"webp", ".webp"}};
        for (String[] f : formats) {
            JSONObject out = call("compressImages", new JSONObject().put("inputPaths", new JSONArray(paths))
                    .put("format", f[0]).put("quality", 60).put("maxDim", 150)).getJSONObject("data");
            assertEquals(2, out.getInt("count"));
            JSONObject first = out.getJSONArray("items").getJSONObject(0);
            assertTrue(first.getString("outputFileName").endsWith(f[1]));
            Bitmap decoded = BitmapFactory.decodeFile(first.getString("outputPath"));
            assertEquals(150, decoded.getWidth());
            assertEquals(75, decoded.getHeight());
            assertEquals(50, out.getJSONArray("items").getJSONObject(1).getInt("width"));
        }
        // Without maxDim, conversion keeps the size, so the 100x300 JPEG stays 300 tall as a PNG.
        JSONObject converted = call("convertImages", new JSONObject().put("inputPaths", new JSONArray().put(paths.get(1)))
                .put("format", "png")).getJSONObject("data");
        JSONObject item = converted.getJSONArray("items").getJSONObject(0);
        assertTrue(item.getString("outputFileName").endsWith(".png"));
        assertEquals(300, BitmapFactory.decodeFile(item.getString("outputPath")).getHeight());
        assertEquals("Image → PNG", call("getRecentOutputs").getJSONObject("data").getJSONArray("items").getJSONObject(0).getString("label"));
    }

    @Test
    public void imageRules() throws Exception {
        launchWithPage();
        // A 60x20 JPEG tagged as rotated 90 degrees comes back 20x60, so the EXIF turn is applied
        // before writing.
        File turned = image("turned.jpg", 60, 20, Bitmap.CompressFormat.JPEG);
        ExifInterface exif = new ExifInterface(turned.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        JSONObject rotated = call("compressImages", new JSONObject().put("inputPaths", new JSONArray().put(turned.getAbsolutePath())))
                .getJSONObject("data").getJSONArray("items").getJSONObject(0);
        assertEquals(20, rotated.getInt("width"));
        assertEquals(60, rotated.getInt("height"));
        // A file that can't be decoded counts in neither batch total.
        JSONObject batch = call("compressImages", new JSONObject().put("inputPaths", new JSONArray().put(turned.getAbsolutePath())
                .put(tempFile("junk.jpg", "nope".getBytes()).getAbsolutePath()))).getJSONObject("data");
        // beforeBytes equals the good file's size alone: the undecodable file adds nothing.
        assertEquals(turned.length(), batch.getLong("beforeBytes"));

        // Quality is clamped to 15..95: 100 writes what 95 writes, 1 what 15 writes.
        String src = image("q.png", 120, 90, Bitmap.CompressFormat.PNG).getAbsolutePath();
        byte[][] outputs = new byte[4][];
        int[] qualities = {100, 95, 1, 15};
        for (int i = 0; i < 4; i++) {
            outputs[i] = Files.readAllBytes(new File(call("compressImages", new JSONObject().put("inputPaths", new JSONArray().put(src))
                    .put("quality", qualities[i])).getJSONObject("data").getJSONArray("items").getJSONObject(0).getString("outputPath")).toPath());
        }
        assertArrayEquals(outputs[0], outputs[1]);
        assertArrayEquals(outputs[2], outputs[3]);
        // The two clamped ends still give different sizes, so the quality setting reaches the
        // encoder.
        assertTrue(outputs[0].length > outputs[2].length);

        // No inputPaths at all and inputs that are all missing or undecodable get different
        // errors.
        assertEquals("No images selected.", call("compressImages", new JSONObject()).getString("error"));
        assertEquals("Could not decode any selected images.", call("compressImages", new JSONObject()
                .put("inputPaths", new JSONArray().put("/no/such.png").put(tempFile("bad.jpg", "nope".getBytes()).getAbsolutePath()))).getString("error"));
    }
}
