/*
 * Host stand-in (test class path only) for the device's media metadata reader, which reads nothing
 * under Robolectric: setDataSource(String) runs this machine's ffprobe and extractMetadata answers
 * from its JSON.
 */
package com.quaratro.ceoassistant.host;

import android.media.MediaMetadataRetriever;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaMetadataRetriever.class)
public class ShadowMediaMetadataRetriever {
    private JSONObject probe;

    @Implementation
    protected void setDataSource(String path) {
        probe = probe(path);
    }

    /** ffprobe's streams and format of a media file. */
    static JSONObject probe(String path) {
        return json("ffprobe", "-v", "error", "-print_format", "json", "-show_streams", "-show_format", path);
    }

    /** Runs a tool that prints JSON and answers what it printed. */
    static JSONObject json(String... command) {
        try {
            return new JSONObject(new String(run(command)));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Runs one of this machine's tools and answers what it printed; a failure throws IllegalArgumentException. */
    static byte[] run(String... command) {
        try {
            Process p = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            byte[] out = p.getInputStream().readAllBytes();
            if (p.waitFor() != 0) throw new IllegalArgumentException(String.join(" ", command) + " failed");
            return out;
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Implementation
    protected String extractMetadata(int keyCode) {
        if (probe == null) return null;
        JSONObject video = stream("video");
        JSONObject format = probe.optJSONObject("format");
        switch (keyCode) {
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH:
                return video == null ? null : String.valueOf(video.optInt("width"));
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT:
                return video == null ? null : String.valueOf(video.optInt("height"));
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION:
                return video == null ? null : String.valueOf(rotation(video));
            case MediaMetadataRetriever.METADATA_KEY_DURATION:
                return format == null || !format.has("duration") ? null
                        : String.valueOf(Math.round(format.optDouble("duration") * 1000));
            case MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO:
                return stream("audio") != null ? "yes" : null;
            case MediaMetadataRetriever.METADATA_KEY_BITRATE:
                return format == null ? null : format.optString("bit_rate", null);
            // Any other key gives null in this stub, while the device answers keys such as
            // METADATA_KEY_MIMETYPE or METADATA_KEY_NUM_TRACKS from the file.
            default:
                return null;
        }
    }

    @Implementation
    protected void release() {
        probe = null;
    }

    private JSONObject stream(String type) {
        JSONArray streams = probe.optJSONArray("streams");
        for (int i = 0; streams != null && i < streams.length(); i++) {
            JSONObject s = streams.optJSONObject(i);
            if (s != null && type.equals(s.optString("codec_type"))) return s;
        }
        return null;
    }

    /** ffprobe's rotation turns the other way from Android's. */
    private static int rotation(JSONObject video) {
        JSONArray sideData = video.optJSONArray("side_data_list");
        for (int i = 0; sideData != null && i < sideData.length(); i++) {
            JSONObject d = sideData.optJSONObject(i);
            if (d != null && d.has("rotation")) return ((-d.optInt("rotation")) % 360 + 360) % 360;
        }
        String tag = video.optJSONObject("tags") != null ? video.optJSONObject("tags").optString("rotate", "") : "";
        return tag.isEmpty() ? 0 : Integer.parseInt(tag.trim()) % 360;
    }
}
