/*
 * Stand-in for androidx.media3.transformer (not served by the registry): the members VideoStudioEngine
 * calls. Transformer hands the edit to Debian's ffmpeg.
 */
package androidx.media3.transformer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.Effect;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.SpeedChangingAudioProcessor;
import androidx.media3.effect.FfmpegFilterEffect;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Exports an EditedMediaItem to an MP4 file with ffmpeg: the clipping, removed audio or video,
 * each video effect as its ffmpeg filter, the speed change (setpts and atempo), H.264 and AAC at
 * the bitrates the encoder factory configures. Listener calls arrive on the looper the
 * Transformer was built on; progress comes from ffmpeg's -progress output; cancel stops ffmpeg.
 */
public final class Transformer {
    /**
     * Only two of media3's progress states exist in this stub: getProgress never reports waiting
     * for availability or unavailable, and it stays at not started until ffmpeg has printed a
     * duration and an output time.
     */
    public static final int PROGRESS_STATE_NOT_STARTED = 0;
    public static final int PROGRESS_STATE_AVAILABLE = 2;

    private static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d+):(\\d+\\.\\d+)");

    public interface Listener {
        default void onCompleted(Composition composition, ExportResult exportResult) {
        }

        default void onError(Composition composition, ExportResult exportResult, ExportException exportException) {
        }
    }

    private final String audioMimeType;
    private final String videoMimeType;
    private final List<Listener> listeners;
    private final Codec.EncoderFactory encoderFactory;
    private final Handler listenerHandler;

    private volatile Process process;
    private volatile boolean cancelled;
    private volatile long durationUs = -1;
    private volatile long doneUs = -1;
    private volatile float speed = 1f;

    private Transformer(Builder builder) {
        audioMimeType = builder.audioMimeType;
        videoMimeType = builder.videoMimeType;
        listeners = new CopyOnWriteArrayList<>(builder.listeners);
        encoderFactory = builder.encoderFactory;
        listenerHandler = new Handler(builder.looper);
    }

    public static final class Builder {
        private String audioMimeType;
        private String videoMimeType;
        private final List<Listener> listeners = new ArrayList<>();
        private Codec.EncoderFactory encoderFactory;
        private final Looper looper;

        public Builder(Context context) {
            Looper current = Looper.myLooper();
            looper = current != null ? current : Looper.getMainLooper();
        }

        public Builder setAudioMimeType(String audioMimeType) {
            this.audioMimeType = audioMimeType;
            return this;
        }

        public Builder setVideoMimeType(String videoMimeType) {
            this.videoMimeType = videoMimeType;
            return this;
        }

        public Builder addListener(Listener listener) {
            listeners.add(listener);
            return this;
        }

        public Builder setEncoderFactory(Codec.EncoderFactory encoderFactory) {
            this.encoderFactory = encoderFactory;
            return this;
        }

        public Transformer build() {
            return new Transformer(this);
        }
    }

    /**
     * Unlike media3, start does not check that it runs on the builder's looper or that no export
     * is already running; each call launches its own daemon thread, and a command that cannot be
     * built goes to onError.
     */
    public void start(EditedMediaItem item, String path) {
        List<String> cmd;
        try {
            cmd = buildCommand(item, path);
        } catch (ExportException e) {
            fail(e);
            return;
        }
        Thread worker = new Thread(() -> run(cmd), "ffmpeg-export");
        worker.setDaemon(true);
        worker.start();
    }

    public int getProgress(ProgressHolder holder) {
        long total = durationUs;
        long done = doneUs;
        if (total <= 0 || done < 0) return PROGRESS_STATE_NOT_STARTED;
        holder.progress = (int) Math.max(0, Math.min(100, done * 100 / total));
        return PROGRESS_STATE_AVAILABLE;
    }

    public void cancel() {
        cancelled = true;
        Process p = process;
        if (p != null) p.destroy();
    }

    private List<String> buildCommand(EditedMediaItem item, String path) throws ExportException {
        MediaItem mediaItem = item.mediaItem;
        List<String> cmd = new ArrayList<>(List.of("ffmpeg", "-hide_banner", "-nostdin", "-y"));
        MediaItem.ClippingConfiguration clip = mediaItem.clippingConfiguration;
        if (clip.startPositionMs > 0) cmd.addAll(List.of("-ss", seconds(clip.startPositionMs)));
        if (clip.endPositionMs != Long.MIN_VALUE) cmd.addAll(List.of("-to", seconds(clip.endPositionMs)));
        cmd.addAll(List.of("-i", mediaItem.localConfiguration.uri.getPath()));

        float speed = 1f;
        List<String> videoFilters = new ArrayList<>();
        for (Effect effect : item.effects.videoEffects) {
            if (effect instanceof Effects.SpeedChange) {
                speed = ((Effects.SpeedChange) effect).speed;
                videoFilters.add(String.format(Locale.US, "setpts=PTS/%.4f", speed));
            } else if (effect instanceof FfmpegFilterEffect) {
                videoFilters.add(((FfmpegFilterEffect) effect).toFfmpegFilter());
            }
        }
        // With no video MIME type set, the video track is dropped, whereas media3 keeps the
        // input's MIME type; any set value still encodes H.264.
        if (item.removeVideo || videoMimeType == null) {
            cmd.add("-vn");
        } else {
            if (!videoFilters.isEmpty()) cmd.addAll(List.of("-filter:v", String.join(",", videoFilters)));
            cmd.addAll(List.of("-c:v", "libx264", "-preset", "veryfast", "-pix_fmt", "yuv420p"));
            int videoBitrate = encoderFactory == null ? Format.NO_VALUE : encoderFactory
                    .createForVideoEncoding(new Format.Builder().setSampleMimeType(videoMimeType).build())
                    .getConfigurationFormat().averageBitrate;
            if (videoBitrate > 0) cmd.addAll(List.of("-b:v", String.valueOf(videoBitrate)));
        }
        // Audio is always re-encoded as AAC whatever audio MIME type is set, where media3 keeps
        // the input's MIME type when none is set.
        if (item.removeAudio) {
            cmd.add("-an");
        } else {
            List<String> audioFilters = new ArrayList<>();
            for (AudioProcessor processor : item.effects.audioProcessors) {
                if (processor instanceof SpeedChangingAudioProcessor) {
                    // atempo takes 0.5 to 2 per stage, so larger changes are chained.
                    float left = speed;
                    while (left < 0.5f || left > 2f) {
                        audioFilters.add(left < 0.5f ? "atempo=0.5" : "atempo=2.0");
                        left = left < 0.5f ? left / 0.5f : left / 2f;
                    }
                    audioFilters.add(String.format(Locale.US, "atempo=%.4f", left));
                }
            }
            if (!audioFilters.isEmpty()) cmd.addAll(List.of("-filter:a", String.join(",", audioFilters)));
            cmd.addAll(List.of("-c:a", "aac"));
            int audioBitrate = encoderFactory == null ? Format.NO_VALUE : encoderFactory
                    .createForAudioEncoding(new Format.Builder().setSampleMimeType(audioMimeType).build())
                    .getConfigurationFormat().averageBitrate;
            if (audioBitrate > 0) cmd.addAll(List.of("-b:a", String.valueOf(audioBitrate)));
        }
        if (clip.endPositionMs != Long.MIN_VALUE) {
            durationUs = (long) ((clip.endPositionMs - clip.startPositionMs) * 1000 / speed);
        }
        this.speed = speed;
        cmd.addAll(List.of("-progress", "pipe:1", "-nostats", "-f", "mp4", path));
        return cmd;
    }

    private void run(List<String> cmd) {
        Deque<String> tail = new ArrayDeque<>();
        int exit = -1;
        Exception error = null;
        try {
            ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
            process = pb.start();
            if (cancelled) process.destroy();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    Matcher m = DURATION.matcher(line);
                    if (durationUs < 0 && m.find()) {
                        double s = Integer.parseInt(m.group(1)) * 3600 + Integer.parseInt(m.group(2)) * 60 + Double.parseDouble(m.group(3));
                        durationUs = (long) (s * 1_000_000 / speed);
                    } else if (line.startsWith("out_time_us=") && !line.endsWith("N/A")) {
                        doneUs = Long.parseLong(line.substring("out_time_us=".length()));
                    }
                    tail.addLast(line);
                    if (tail.size() > 12) tail.removeFirst();
                }
            }
            exit = process.waitFor();
        } catch (Exception e) {
            error = e;
        }
        if (cancelled) {
            try { if (process != null) process.waitFor(); } catch (InterruptedException ignored) {}
        } else if (error != null) {
            fail(new ExportException("ffmpeg could not run: " + error.getMessage(), error));
        } else if (exit == 0) {
            listenerHandler.post(() -> { for (Listener l : listeners) l.onCompleted(new Composition(), new ExportResult()); });
        } else {
            fail(new ExportException("ffmpeg failed (" + exit + "): " + String.join("\n", tail), null));
        }
    }

    private void fail(ExportException e) {
        listenerHandler.post(() -> { for (Listener l : listeners) l.onError(new Composition(), new ExportResult(), e); });
    }

    private static String seconds(long ms) {
        return String.format(Locale.US, "%.3f", ms / 1000.0);
    }
}
