/*
 * Stand-in for androidx.media3.effect (not served by the registry): the members VideoStudioEngine
 * calls. Transformer (the transformer stand-in) turns it into the matching ffmpeg filter.
 */
package androidx.media3.effect;

public final class RgbFilter implements FfmpegFilterEffect {
    private RgbFilter() {
    }

    public static RgbFilter createGrayscaleFilter() {
        return new RgbFilter();
    }

    @Override
    public String toFfmpegFilter() {
        return "hue=s=0";
    }
}
