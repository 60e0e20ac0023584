/*
 * Stand-in for androidx.media3.transformer (not served by the registry): the members VideoStudioEngine
 * calls. Transformer hands the edit to Debian's ffmpeg.
 */
package androidx.media3.transformer;

import android.content.Context;

import androidx.media3.common.Format;

/** Configures the encoders: the requested video bitrate, when one is set, goes into the video format. */
public final class DefaultEncoderFactory implements Codec.EncoderFactory {
    private final VideoEncoderSettings videoSettings;

    private DefaultEncoderFactory(VideoEncoderSettings videoSettings) {
        this.videoSettings = videoSettings;
    }

    @Override
    public Codec createForAudioEncoding(Format format) {
        return () -> format;
    }

    @Override
    public Codec createForVideoEncoding(Format format) {
        if (videoSettings == null || videoSettings.bitrate == Format.NO_VALUE) return () -> format;
        Format configured = format.buildUpon().setAverageBitrate(videoSettings.bitrate).build();
        return () -> configured;
    }

    public static final class Builder {
        private VideoEncoderSettings videoSettings;

        public Builder(Context context) {
        }

        public Builder setEnableFallback(boolean enableFallback) {
            return this;
        }

        public Builder setRequestedVideoEncoderSettings(VideoEncoderSettings settings) {
            this.videoSettings = settings;
            return this;
        }

        public DefaultEncoderFactory build() {
            return new DefaultEncoderFactory(videoSettings);
        }
    }
}
