/*
 * Stand-in for androidx.media3.effect (not served by the registry): the members VideoStudioEngine
 * calls. Transformer (the transformer stand-in) turns it into the matching ffmpeg filter.
 */
package androidx.media3.effect;

import java.util.Locale;

/** Keeps the part of the frame between the given edges, in normalized coordinates from -1 to 1. */
public final class Crop implements FfmpegFilterEffect {
    private final float left, right, bottom, top;

    public Crop(float left, float right, float bottom, float top) {
        this.left = left;
        this.right = right;
        this.bottom = bottom;
        this.top = top;
    }

    @Override
    public String toFfmpegFilter() {
        return String.format(Locale.US, "crop=trunc(iw*%.6f/2+0.5)*2:trunc(ih*%.6f/2+0.5)*2:trunc(iw*%.6f+0.5):trunc(ih*%.6f+0.5)",
                (right - left) / 2, (top - bottom) / 2, (left + 1) / 2, (1 - top) / 2);
    }
}
