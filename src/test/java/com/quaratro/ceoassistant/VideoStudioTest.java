package com.quaratro.ceoassistant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaFormat;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

public class VideoStudioTest extends BridgeTestBase {

    private static String run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(out, 0, p.waitFor());
        return out.trim();
    }

    /** A test-pattern video with a tone, made by ffmpeg. */
    private File video(String name, String size, int seconds, String... codec) throws Exception {
        File f = new File(activity.getFilesDir(), "test-input/" + name);
        f.getParentFile().mkdirs();
        List<String> cmd = new ArrayList<>(List.of("ffmpeg", "-v", "error", "-y",
                "-f", "lavfi", "-i", "testsrc=size=" + size + ":rate=25:duration=" + seconds,
                "-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds));
        cmd.addAll(codec.length > 0 ? Arrays.asList(codec) : List.of("-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac"));
        cmd.addAll(List.of("-shortest", f.getAbsolutePath()));
        run(cmd.toArray(new String[0]));
        return f;
    }

    private static String probe(String path, String entries) throws Exception {
        return run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", entries, "-of", "csv=p=0", path);
    }

    private String openLocalVideo(File file) throws Exception {
        String reqId = post("openLocalVideo", new JSONObject());
        pick(file);
        return await(reqId).getJSONObject("data").getString("path");
    }

    @Test
    public void openLocalVideoProbesTheCopy() throws Exception {
        launchWithPage();
        String reqId = post("openLocalVideo", new JSONObject());
        pick(video("clip.mp4", "320x240", 2));
        JSONObject video = await(reqId).getJSONObject("data").getJSONObject("video");
        assertEquals(320, video.getInt("width"));
        assertEquals(240, video.getInt("height"));
        assertEquals(2.0, video.getDouble("duration"), 0.1);
        assertTrue(video.getBoolean("hasAudio"));
        assertEquals("clip.mp4", video.getString("fileName"));
        assertTrue(video.getString("mediaUrl").startsWith("http://127.0.0.1:"));
    }

    @Test
    public void exportCroppedVideoAppliesTheEdit() throws Exception {
        launchWithPage();
        String input = openLocalVideo(video("clip.mp4", "320x240", 3));
        JSONObject out = call("exportCroppedVideo", new JSONObject().put("inputPath", input)
                .put("sourceW", 320).put("sourceH", 240).put("cropX", 40).put("cropY", 20).put("cropW", 160).put("cropH", 120)
                .put("mirrorH", true).put("speed", 2.0).put("colorFilter", "bw")
                .put("useSubTrim", true).put("subStartSeconds", 0.5).put("subEndSeconds", 2.5)
                .put("qualityPreset", "balanced").put("outputFileName", "My Clip.mp4")).getJSONObject("data");
        String path = out.getString("outputPath");
        assertTrue(out.getString("outputFileName").matches("My_Clip_\\d+\\.mp4"));
        assertEquals("Movies/CEOAssistant/" + out.getString("outputFileName"), out.getString("publicLocation"));
        assertEquals("h264,160,120", probe(path, "stream=codec_name,width,height"));
        assertEquals(1.0, Double.parseDouble(run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", path)), 0.15);
        File frame = new File(path + ".png");
        run("ffmpeg", "-v", "error", "-y", "-i", path, "-frames:v", "1", frame.getAbsolutePath());
        Bitmap first = BitmapFactory.decodeFile(frame.getAbsolutePath());
        int pixel = first.getPixel(20, 30);
        assertTrue(Math.abs(Color.red(pixel) - Color.blue(pixel)) < 12 && Math.abs(Color.red(pixel) - Color.green(pixel)) < 12);
        assertTrue(events("progress").stream().anyMatch(p -> "crop".equals(p.optString("stage"))));
        assertEquals("Input video not found.", call("exportCroppedVideo", new JSONObject().put("inputPath", "/no/such.mp4")).getString("error"));
    }

    @Test
    public void compressVideoMakesItSmaller() throws Exception {
        launchWithPage();
        String input = openLocalVideo(video("big.mp4", "640x480", 3, "-c:v", "libx264", "-b:v", "4M", "-pix_fmt", "yuv420p", "-c:a", "aac", "-b:a", "192k"));
        JSONObject out = call("compressVideo", new JSONObject().put("inputPath", input).put("preset", "whatsapp")
                .put("targetWidth", 320).put("targetHeight", 240)).getJSONObject("data");
        assertEquals(320, out.getInt("width"));
        assertEquals(240, out.getInt("height"));
        assertEquals(900_000, out.getInt("videoBitrateBps"));
        assertTrue(out.getString("outputFileName").matches("\\d+_big_320240_900_\\d+\\.mp4"));
        assertTrue(out.getLong("afterBytes") < out.getLong("beforeBytes"));
        assertEquals(out.getLong("beforeBytes") - out.getLong("afterBytes"), out.getLong("savedBytes"));
    }

    @Test
    public void convertVideoToMp4Transcodes() throws Exception {
        launchWithPage();
        String input = openLocalVideo(video("old.mkv", "320x240", 1, "-c:v", "mpeg4", "-c:a", "mp2"));
        JSONObject out = call("convertVideoToMp4", new JSONObject().put("inputPath", input)).getJSONObject("data");
        assertTrue(out.getString("outputFileName").matches("\\d+_old_converted_\\d+\\.mp4"));
        assertEquals("h264,320,240", probe(out.getString("outputPath"), "stream=codec_name,width,height"));
    }

    @Test
    public void extractAudioToMp3M4aAndWav() throws Exception {
        launchWithPage();
        String input = openLocalVideo(video("talk.mp4", "160x120", 2));
        JSONObject mp3 = call("extractAudio", new JSONObject().put("inputPath", input).put("format", "mp3")).getJSONObject("data");
        assertEquals("mp3", mp3.getString("format"));
        assertTrue(mp3.getString("outputFileName").endsWith(".mp3"));
        assertEquals("Music/CEOAssistant/" + mp3.getString("outputFileName"), mp3.getString("publicLocation"));
        assertEquals("mp3", run("ffprobe", "-v", "error", "-show_entries", "stream=codec_name", "-of", "csv=p=0", mp3.getString("outputPath")));

        // android.media decodes nothing here: the extractor gets a registered track.
        byte[] samples = new byte[4000];
        for (int i = 0; i < samples.length; i++) samples[i] = (byte) (i * 7);
        MediaFormat aac = MediaFormat.createAudioFormat("audio/mp4a-latm", 8000, 1);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(input), aac, samples);
        JSONObject m4a = call("extractAudio", new JSONObject().put("inputPath", input).put("format", "m4a")).getJSONObject("data");
        assertEquals("m4a", m4a.getString("format"));
        assertTrue(m4a.getString("outputFileName").endsWith(".m4a"));
        assertEquals("Video → M4A", call("getRecentOutputs").getJSONObject("data").getJSONArray("items").getJSONObject(0).getString("label"));

        ShadowMediaExtractor.reset();
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(input), MediaFormat.createAudioFormat("audio/raw", 8000, 1), samples);
        JSONObject wav = call("extractAudio", new JSONObject().put("inputPath", input).put("format", "wav")).getJSONObject("data");
        assertEquals("wav", wav.getString("format"));
        byte[] bytes = Files.readAllBytes(new File(wav.getString("outputPath")).toPath());
        ByteBuffer header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(bytes, 0, 4));
        assertEquals(bytes.length - 8, header.getInt(4));
        assertEquals("WAVEfmt ", new String(bytes, 8, 8));
        assertEquals(8000, header.getInt(24));
        assertEquals("data", new String(bytes, 36, 4));
        assertEquals(bytes.length - 44, header.getInt(40));
        assertArrayEquals(samples, Arrays.copyOfRange(bytes, 44, bytes.length));
        assertEquals("Input video not found.", call("extractAudio", new JSONObject().put("inputPath", "/no/such.mp4")).getString("error"));
    }

    @Test
    public void cancelTaskStopsAnExport() throws Exception {
        launchWithPage();
        String input = openLocalVideo(video("long.mp4", "1280x720", 40));
        String reqId = post("convertVideoToMp4", new JSONObject().put("inputPath", input));
        while (events("progress").size() < 2) {
            Thread.sleep(20);
            drain();
        }
        call("cancelTask");
        assertEquals("CANCELLED", await(reqId).getString("error"));
        File exports = new File(activity.getFilesDir(), "Exports/Video");
        for (int i = 0; i < 300 && exports.list().length > 0; i++) {
            Thread.sleep(20);
            drain();
        }
        assertEquals(Arrays.toString(exports.list()), 0, exports.list().length);
    }
}
