/*
 * Stand-in for androidx.media3.effect (not served by the registry): the members VideoStudioEngine
 * calls. Transformer (the transformer stand-in) turns it into the matching ffmpeg filter.
 */
package androidx.media3.effect;

import java.util.Locale;

public final class Presentation implements FfmpegFilterEffect {
    /** Scales the frame to fit inside the size, keeping its shape; the rest is black. */
    public static final int LAYOUT_SCALE_TO_FIT = 0;

    private final int width, height;

    private Presentation(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static Presentation createForWidthAndHeight(int width, int height, int layout) {
        return new Presentation(width, height);
    }

    @Override
    public String toFfmpegFilter() {
        return String.format(Locale.US, "scale=%1$d:%2$d:force_original_aspect_ratio=decrease,pad=%1$d:%2$d:(ow-iw)/2:(oh-ih)/2",
                width, height);
    }
}
