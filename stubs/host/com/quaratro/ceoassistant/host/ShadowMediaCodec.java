/*
 * Host stand-in (test class path only) for the device's audio decoders, which copy their input under
 * Robolectric: a decoder for AAC (audio/mp4a-latm, its samples framed as ADTS) or MP3 (audio/mpeg)
 * hands the samples queued to this machine's ffmpeg and gives back its 16-bit PCM.
 */
package com.quaratro.ceoassistant.host;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@Implements(MediaCodec.class)
public class ShadowMediaCodec {
    /** ffmpeg's input format for each mime that has a decoder here. */
    private static final Map<String, String> DEMUXERS = Map.of(MediaFormat.MIMETYPE_AUDIO_AAC, "aac", MediaFormat.MIMETYPE_AUDIO_MPEG, "mp3");
    private static final byte[] END = new byte[0];

    private String mime;
    private MediaFormat format;
    private Process ffmpeg;
    private final ByteBuffer input = ByteBuffer.allocate(256 * 1024);
    private final BlockingQueue<byte[]> output = new LinkedBlockingQueue<>();
    private ByteBuffer outputBuffer;
    private boolean formatReported;
    private long pcmBytes;

    @Implementation
    protected void __constructor__(String type, boolean nameIsType, boolean encoder) {
        if (encoder || !DEMUXERS.containsKey(type)) throw new IllegalArgumentException("No codec for " + type);
        mime = type;
    }

    @Implementation
    protected void configure(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        this.format = format;
    }

    @Implementation
    protected void start() {
        try {
            ffmpeg = new ProcessBuilder("ffmpeg", "-nostdin", "-v", "error", "-f", DEMUXERS.get(mime), "-i", "pipe:0",
                    "-f", "s16le", "-ar", String.valueOf(rate()), "-ac", String.valueOf(channels()), "pipe:1")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Thread reader = new Thread(() -> {
            try (InputStream pcm = ffmpeg.getInputStream()) {
                byte[] chunk;
                while ((chunk = pcm.readNBytes(16 * 1024)).length > 0) output.add(chunk);
            } catch (IOException ignored) {
            }
            output.add(END);
        }, "ffmpeg-decoder");
        reader.setDaemon(true);
        reader.start();
    }

    @Implementation
    protected int dequeueInputBuffer(long timeoutUs) {
        // Index 0 is returned at once whatever the timeout, so one shared input buffer is used for
        // every sample; real MediaCodec cycles through several indices and returns
        // INFO_TRY_AGAIN_LATER when none is free.
        return 0;
    }

    @Implementation
    protected ByteBuffer getInputBuffer(int index) {
        input.clear();
        return input;
    }

    @Implementation
    protected void queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
        try {
            OutputStream samples = ffmpeg.getOutputStream();
            if (size > 0 && MediaFormat.MIMETYPE_AUDIO_AAC.equals(mime)) samples.write(ShadowMediaMuxer.adtsHeader(format, size));
            samples.write(input.array(), offset, size);
            if ((flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) samples.close();
        } catch (IOException e) {
            throw new IllegalStateException("ffmpeg stopped decoding " + mime, e);
        }
    }

    @Implementation
    protected int dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) throws InterruptedException {
        if (!formatReported) {
            formatReported = true;
            return MediaCodec.INFO_OUTPUT_FORMAT_CHANGED;
        }
        byte[] chunk = output.poll(timeoutUs, TimeUnit.MICROSECONDS);
        if (chunk == null) return MediaCodec.INFO_TRY_AGAIN_LATER;
        // Output timestamps come from the count of PCM bytes already handed out, not from the
        // queued presentation times as on a real decoder. For example, at 44100 Hz mono, 88200
        // bytes mark 1 s.
        long timeUs = pcmBytes * 1_000_000L / (2L * rate() * channels());
        if (chunk == END && ffmpeg.waitFor() != 0) throw new IllegalStateException("ffmpeg could not decode this " + mime);
        info.set(0, chunk.length, timeUs, chunk == END ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
        pcmBytes += chunk.length;
        outputBuffer = ByteBuffer.wrap(chunk);
        return 0;
    }

    @Implementation
    protected ByteBuffer getOutputBuffer(int index) {
        return outputBuffer;
    }

    @Implementation
    protected void releaseOutputBuffer(int index, boolean render) {
        outputBuffer = null;
    }

    @Implementation
    protected MediaFormat getOutputFormat() {
        MediaFormat pcm = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, rate(), channels());
        pcm.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
        return pcm;
    }

    @Implementation
    protected void stop() {
        if (ffmpeg != null) ffmpeg.destroy();
    }

    @Implementation
    protected void release() {
        stop();
    }

    private int rate() {
        return format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
    }

    private int channels() {
        return format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
    }
}
