/*
 * Stand-in for androidx.media3.effect (not served by the registry): the members VideoStudioEngine
 * calls. Transformer (the transformer stand-in) turns it into the matching ffmpeg filter.
 */
package androidx.media3.effect;

import java.util.Locale;

public final class HslAdjustment implements FfmpegFilterEffect {
    private final float hueDegrees;
    private final float saturation;

    private HslAdjustment(float hueDegrees, float saturation) {
        this.hueDegrees = hueDegrees;
        this.saturation = saturation;
    }

    @Override
    public String toFfmpegFilter() {
        return String.format(Locale.US, "hue=h=%.2f:s=%.4f", hueDegrees, Math.max(0f, 1 + saturation / 100f));
    }

    public static final class Builder {
        private float hueDegrees;
        private float saturation;

        /** Saturation change from -100 (grey) to 100 (double). */
        public Builder adjustSaturation(float saturationAdjustment) {
            saturation += saturationAdjustment;
            return this;
        }

        /** Hue rotation in degrees. */
        public Builder adjustHue(float hueAdjustmentDegrees) {
            hueDegrees = (hueDegrees + hueAdjustmentDegrees) % 360;
            return this;
        }

        public HslAdjustment build() {
            return new HslAdjustment(hueDegrees, saturation);
        }
    }
}
