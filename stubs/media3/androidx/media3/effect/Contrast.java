/*
 * Stand-in for androidx.media3.effect (not served by the registry): the members VideoStudioEngine
 * calls. Transformer (the transformer stand-in) turns it into the matching ffmpeg filter.
 */
package androidx.media3.effect;

import java.util.Locale;

public final class Contrast implements FfmpegFilterEffect {
    /** From -1 (grey) through 0 (unchanged) to 1 (full contrast). */
    private final float contrast;

    public Contrast(float contrast) {
        this.contrast = contrast;
    }

    @Override
    public String toFfmpegFilter() {
        return String.format(Locale.US, "eq=contrast=%.4f", (1 + contrast) / (1.0001f - contrast));
    }
}
