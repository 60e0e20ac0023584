/*
 * Host stand-in (test class path only) for the device's MP4 muxer, which writes raw sample bytes
 * under Robolectric: the samples of the one AAC track that the app muxes are framed as ADTS, and
 * stop() has this machine's ffmpeg copy them into a real MP4 file at the path given.
 */
package com.quaratro.ceoassistant.host;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.List;

@Implements(MediaMuxer.class)
public class ShadowMediaMuxer {
    /** ADTS's sampling frequency indexes. */
    private static final List<Integer> RATES = List.of(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350);

    private String path;
    private MediaFormat format;
    private File adts;
    private OutputStream samples;

    @Implementation
    protected void __constructor__(String path, int outputFormat) {
        this.path = path;
    }

    @Implementation
    protected int addTrack(MediaFormat format) {
        this.format = format;
        return 0;
    }

    @Implementation
    protected void start() {
        try {
            adts = File.createTempFile("muxer", ".aac");
            samples = new BufferedOutputStream(new FileOutputStream(adts));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Implementation
    protected void writeSampleData(int trackIndex, ByteBuffer buffer, MediaCodec.BufferInfo info) {
        byte[] sample = new byte[info.size];
        buffer.duplicate().position(info.offset).get(sample);
        try {
            samples.write(adtsHeader(format, sample.length));
            samples.write(sample);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Implementation
    protected void stop() {
        try {
            samples.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ShadowMediaMetadataRetriever.run("ffmpeg", "-nostdin", "-v", "error", "-y", "-f", "aac", "-i", adts.getPath(), "-c", "copy", "-f", "mp4", path);
    }

    @Implementation
    protected void release() {
        if (adts != null) adts.delete();
    }

    /** The ADTS header of one AAC frame of payloadSize bytes in a stream of this format. */
    static byte[] adtsHeader(MediaFormat format, int payloadSize) {
        int objectType = format.containsKey(MediaFormat.KEY_AAC_PROFILE)
                ? format.getInteger(MediaFormat.KEY_AAC_PROFILE) : MediaCodecInfo.CodecProfileLevel.AACObjectLC;
        int rate = RATES.indexOf(format.getInteger(MediaFormat.KEY_SAMPLE_RATE));
        int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        int length = payloadSize + 7;
        return new byte[] {(byte) 0xFF, (byte) 0xF1, (byte) (((objectType - 1) << 6) | (rate << 2) | (channels >> 2)),
                (byte) (((channels & 3) << 6) | (length >> 11)), (byte) (length >> 3), (byte) (((length & 7) << 5) | 0x1F), (byte) 0xFC};
    }
}
