/*
 * Tests the video studio jobs: opening a local video, a cropped and filtered export, compression,
 * conversion to MP4, audio extraction and cancelling an export. Inputs come from the inherited
 * video helper under filesDir/test-input. openLocalVideo brings them in by posting the request,
 * answering the picker and then awaiting the path. Outputs are checked with ffprobe and ffmpeg
 * through run, against the reply's dimensions, durations, byte counts and file names.
 */
package com.quaratro.ceoassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

public class VideoStudioTest extends BridgeTestBase {

    private File video(String name, String size, int seconds, String... codec) throws Exception {
        // The extra codec arguments are passed through unchanged to the inherited helper.
        return video(new File(activity.getFilesDir(), "test-input/" + name), size, seconds, codec);
    }

    private static String probe(String path, String entries) throws Exception {
        // Reads only the first video stream and prints CSV without section names, so the result is
        // the requested values joined by commas, e.g. "h264,160,120".
        return run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", entries, "-of", "csv=p=0", path);
    }

    private String openLocalVideo(File file) throws Exception {
        String reqId = post("openLocalVideo", new JSONObject());
        pick(file);
        // Later jobs are given the path reported here, not the file that was picked.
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
        // The reply must give a playback URL on the loopback address.
        assertTrue(video.getString("mediaUrl").startsWith("http://127.0.0.1:"));
    }

    @Test
    public void exportCroppedVideoAppliesTheEdit() throws Exception {
        launchWithPage();
        String input = openLocalVideo(video("clip.mp4", "320x240", 3));
        // A 160 × 120 crop at (40, 20) of the 320 × 240 source, mirrored, at double speed, in
        // black and white, keeping 0.5 s to 2.5 s.
        JSONObject out = call("exportCroppedVideo", new JSONObject().put("inputPath", input)
                .put("sourceW", 320).put("sourceH", 240).put("cropX", 40).put("cropY", 20).put("cropW", 160).put("cropH", 120)
                .put("mirrorH", true).put("speed", 2.0).put("colorFilter", "bw")
                .put("useSubTrim", true).put("subStartSeconds", 0.5).put("subEndSeconds", 2.5)
                .put("qualityPreset", "balanced").put("outputFileName", "My Clip.mp4")).getJSONObject("data");
        String path = out.getString("outputPath");
        assertTrue(out.getString("outputFileName").matches("My_Clip_\\d+\\.mp4"));
        assertEquals("Movies/CEOAssistant/" + out.getString("outputFileName"), out.getString("publicLocation"));
        // The output has the crop size and is encoded as h264.
        assertEquals("h264,160,120", probe(path, "stream=codec_name,width,height"));
        // A 2.0 s kept span played at speed 2 lasts 1.0 s, allowed to be off by 0.15 s.
        assertEquals(1.0, Double.parseDouble(run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", path)), 0.15);
        File frame = new File(path + ".png");
        // The first frame is written as a PNG next to the output so its pixels can be read.
        run("ffmpeg", "-v", "error", "-y", "-i", path, "-frames:v", "1", frame.getAbsolutePath());
        Bitmap first = BitmapFactory.decodeFile(frame.getAbsolutePath());
        int pixel = first.getPixel(20, 30);
        // The bw filter leaves red, green and blue within 12 of each other.
        assertTrue(Math.abs(Color.red(pixel) - Color.blue(pixel)) < 12 && Math.abs(Color.red(pixel) - Color.green(pixel)) < 12);
        assertTrue(events("progress").stream().anyMatch(p -> "crop".equals(p.optString("stage"))));
        assertEquals("Input video not found.", call("exportCroppedVideo", new JSONObject().put("inputPath", "/no/such.mp4")).getString("error"));
    }

    @Test
    public void compressVideoMakesItSmaller() throws Exception {
        launchWithPage();
        // 4 Mbit/s video and 192 kbit/s audio at 640 × 480, so a 320 × 240 re-encode at 900 kbit/s
        // is expected to be smaller.
        String input = openLocalVideo(video("big.mp4", "640x480", 3, "-c:v", "libx264", "-b:v", "4M", "-pix_fmt", "yuv420p", "-c:a", "aac", "-b:a", "192k"));
        JSONObject out = call("compressVideo", new JSONObject().put("inputPath", input).put("preset", "whatsapp")
                .put("targetWidth", 320).put("targetHeight", 240)).getJSONObject("data");
        assertEquals(320, out.getInt("width"));
        assertEquals(240, out.getInt("height"));
        assertEquals(900_000, out.getInt("videoBitrateBps"));
        // The name joins width and height as 320240 and gives the bitrate in kbit/s: 900000 bps
        // becomes 900.
        assertTrue(out.getString("outputFileName").matches("\\d+_big_320240_900_\\d+\\.mp4"));
        assertTrue(out.getLong("afterBytes") < out.getLong("beforeBytes"));
        assertEquals(out.getLong("beforeBytes") - out.getLong("afterBytes"), out.getLong("savedBytes"));
    }

    @Test
    public void convertVideoToMp4Transcodes() throws Exception {
        launchWithPage();
        // An MKV with mpeg4 video and mp2 audio must come out as h264 at the same 320 × 240.
        String input = openLocalVideo(video("old.mkv", "320x240", 1, "-c:v", "mpeg4", "-c:a", "mp2"));
        JSONObject out = call("convertVideoToMp4", new JSONObject().put("inputPath", input)).getJSONObject("data");
        assertTrue(out.getString("outputFileName").matches("\\d+_old_converted_\\d+\\.mp4"));
        assertEquals("h264,320,240", probe(out.getString("outputPath"), "stream=codec_name,width,height"));
    }

    /**
     * Returns the whole reply so that error cases can read "error".
     */
    private JSONObject extractAudio(String input, String format) throws Exception {
        return call("extractAudio", new JSONObject().put("inputPath", input).put("format", format));
    }

    /** Checks the container, then the first audio stream's codec, sample rate and channels, and that it lasts as long as the source's. */
    private static void assertAudio(String expected, String source, JSONObject reply) throws Exception {
        String path = reply.getJSONObject("data").getString("outputPath");
        // default=nw=1:nk=1 prints the bare format name; joined by a space with the CSV audio
        // fields it reads like "wav pcm_s16le,44100,1".
        assertEquals(expected, run("ffprobe", "-v", "error", "-show_entries", "format=format_name", "-of", "default=nw=1:nk=1", path) + " "
                + run("ffprobe", "-v", "error", "-select_streams", "a:0", "-show_entries", "stream=codec_name,sample_rate,channels", "-of", "csv=p=0", path));
        // The command is split on single spaces, so neither path may contain a space.
        String duration = "-v error -select_streams a:0 -show_entries stream=duration -of csv=p=0 ";
        assertEquals(Double.parseDouble(run(("ffprobe " + duration + source).split(" "))),
                Double.parseDouble(run(("ffprobe " + duration + path).split(" "))), 0.06);
    }

    @Test
    public void extractAudioToMp3M4aAndWav() throws Exception {
        launchWithPage();
        String input = openLocalVideo(video("talk.mp4", "160x120", 2));
        JSONObject mp3 = extractAudio(input, "mp3").getJSONObject("data");
        assertEquals("mp3", mp3.getString("format"));
        assertTrue(mp3.getString("outputFileName").endsWith(".mp3"));
        assertEquals("Music/CEOAssistant/" + mp3.getString("outputFileName"), mp3.getString("publicLocation"));
        assertEquals("mp3", run("ffprobe", "-v", "error", "-show_entries", "stream=codec_name", "-of", "csv=p=0", mp3.getString("outputPath")));

        // AAC is copied as it is into an MP4 file; other audio is transcoded to AAC. WAV is the decoded PCM.
        JSONObject m4a = extractAudio(input, "m4a");
        assertEquals("m4a", m4a.getJSONObject("data").getString("format"));
        assertAudio("mov,mp4,m4a,3gp,3g2,mj2 aac,44100,1", input, m4a);
        // -c copy -f md5 hashes the first audio stream's packets without decoding them, so equal
        // hashes mean the AAC was copied unchanged.
        String aacBytes = "-map 0:a:0 -c copy -f md5 -";
        assertEquals(run(("ffmpeg -v error -i " + input + " " + aacBytes).split(" ")),
                run(("ffmpeg -v error -i " + m4a.getJSONObject("data").getString("outputPath") + " " + aacBytes).split(" ")));
        // The newest output is listed first, labelled by job and format.
        assertEquals("Video → M4A", call("getRecentOutputs").getJSONObject("data").getJSONArray("items").getJSONObject(0).getString("label"));
        assertAudio("wav pcm_s16le,44100,1", input, extractAudio(input, "wav"));

        String avi = openLocalVideo(video("talk.avi", "160x120", 2, "-c:v", "mpeg4", "-c:a", "libmp3lame", "-ar", "22050", "-ac", "2"));
        // MP3 audio at 22050 Hz stereo is transcoded to AAC, keeping both the rate and the channel
        // count.
        assertAudio("mov,mp4,m4a,3gp,3g2,mj2 aac,22050,2", avi, extractAudio(avi, "m4a"));
        assertAudio("wav pcm_s16le,22050,2", avi, extractAudio(avi, "wav"));

        // -an leaves the file without any audio stream.
        String silent = openLocalVideo(video("silent.mp4", "160x120", 1, "-c:v", "libx264", "-pix_fmt", "yuv420p", "-an"));
        assertEquals("This video does not contain an audio track.", extractAudio(silent, "wav").getString("error"));
        assertEquals("Input video not found.", extractAudio("/no/such.mp4", "m4a").getString("error"));
    }

    @Test
    public void cancelTaskStopsAnExport() throws Exception {
        launchWithPage();
        // A 40-second 1280 × 720 input makes the conversion last long enough to be cancelled
        // partway.
        String input = openLocalVideo(video("long.mp4", "1280x720", 40));
        String reqId = post("convertVideoToMp4", new JSONObject().put("inputPath", input));
        // Two progress events show the job is under way before the cancel is sent.
        while (events("progress").size() < 2) {
            Thread.sleep(20);
            drain();
        }
        call("cancelTask");
        assertEquals("CANCELLED", await(reqId).getString("error"));
        File exports = new File(activity.getFilesDir(), "Exports/Video");
        // A cancelled export must leave no partial file in Exports/Video; the folder listing is
        // printed if it does.
        assertEquals(Arrays.toString(exports.list()), 0, exports.list().length);
    }
}
