/*
 * Host stand-in (test class path only) for the device's media extractor, which knows no files under
 * Robolectric: setDataSource(String) reads the tracks with this machine's ffprobe, and a selected
 * track gives its encoded samples one per readSampleData, as ffmpeg demuxes them, with their times
 * and sync flags.
 */
package com.quaratro.ceoassistant.host;

import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

@Implements(MediaExtractor.class)
public class ShadowMediaExtractor {
    /** Android's names for the codecs whose names differ from ffmpeg's. */
    private static final Map<String, String> MIMES = Map.of("aac", MediaFormat.MIMETYPE_AUDIO_AAC, "mp3", MediaFormat.MIMETYPE_AUDIO_MPEG);
    /** ffprobe's AAC profiles in the order of their object types, from 1. */
    private static final List<String> AAC_PROFILES = List.of("Main", "LC", "SSR", "LTP");

    private String path;
    private JSONObject probe;
    /** The selected track's packets (pts_time, size, flags) and their bytes, one after another. */
    private JSONArray packets;
    private byte[] data;
    private int sample;
    private int sampleOffset;

    @Implementation
    protected void setDataSource(String path) {
        this.path = path;
        probe = ShadowMediaMetadataRetriever.probe(path);
    }

    @Implementation
    protected int getTrackCount() {
        return probe == null ? 0 : probe.optJSONArray("streams").length();
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        JSONObject stream = probe.optJSONArray("streams").optJSONObject(index);
        String codec = stream.optString("codec_name");
        // The format gets only the mime type, sample rate, channel count, AAC profile and
        // duration; the device's extractor also puts the codec-specific data (csd-0) in an AAC
        // track's format, and this stub leaves it out.
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MIMES.getOrDefault(codec, stream.optString("codec_type") + "/" + codec));
        if (stream.has("sample_rate")) format.setInteger(MediaFormat.KEY_SAMPLE_RATE, stream.optInt("sample_rate"));
        if (stream.has("channels")) format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, stream.optInt("channels"));
        if ("aac".equals(codec)) {
            int objectType = AAC_PROFILES.indexOf(stream.optString("profile")) + 1;
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, objectType > 0 ? objectType : MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        }
        double seconds = stream.optDouble("duration", probe.optJSONObject("format").optDouble("duration", 0));
        format.setLong(MediaFormat.KEY_DURATION, Math.round(seconds * 1_000_000));
        return format;
    }

    /**
     * Selecting a track here replaces the track selected before, so only one track's samples are
     * read; the device's extractor keeps every selected track and interleaves their samples.
     */
    @Implementation
    protected void selectTrack(int index) {
        packets = ShadowMediaMetadataRetriever.json("ffprobe", "-v", "error",
                "-select_streams", String.valueOf(index), "-show_entries", "packet=pts_time,size,flags", "-of", "json", path)
                .optJSONArray("packets");
        data = ShadowMediaMetadataRetriever.run("ffmpeg", "-nostdin", "-v", "error", "-i", path, "-map", "0:" + index, "-c", "copy", "-f", "data", "-");
        sample = 0;
        sampleOffset = 0;
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        if (!hasSample()) return -1;
        int size = packets.optJSONObject(sample).optInt("size");
        buffer.clear();
        buffer.position(offset);
        buffer.put(data, sampleOffset, size);
        buffer.limit(offset + size).position(offset);
        return size;
    }

    @Implementation
    protected long getSampleTime() {
        return hasSample() ? Math.round(packets.optJSONObject(sample).optDouble("pts_time", 0) * 1_000_000) : -1;
    }

    @Implementation
    protected int getSampleFlags() {
        if (!hasSample()) return -1;
        return packets.optJSONObject(sample).optString("flags").startsWith("K") ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
    }

    @Implementation
    protected boolean advance() {
        if (!hasSample()) return false;
        sampleOffset += packets.optJSONObject(sample).optInt("size");
        sample++;
        return hasSample();
    }

    @Implementation
    protected void release() {
        probe = null;
        packets = null;
        data = null;
    }

    private boolean hasSample() {
        return packets != null && sample < packets.length();
    }
}
