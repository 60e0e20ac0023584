/*
 * Stand-in for androidx.media3.effect (not served by the registry): the members VideoStudioEngine
 * calls. Transformer (the transformer stand-in) turns it into the matching ffmpeg filter.
 */
package androidx.media3.effect;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Scales the frame; a negative scale mirrors it on that axis. */
public final class ScaleAndRotateTransformation implements FfmpegFilterEffect {
    private final float scaleX, scaleY;

    private ScaleAndRotateTransformation(float scaleX, float scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    @Override
    public String toFfmpegFilter() {
        List<String> filters = new ArrayList<>();
        if (Math.abs(scaleX) != 1f || Math.abs(scaleY) != 1f) {
            filters.add(String.format(Locale.US, "scale=trunc(iw*%.4f/2)*2:trunc(ih*%.4f/2)*2", Math.abs(scaleX), Math.abs(scaleY)));
        }
        if (scaleX < 0) filters.add("hflip");
        if (scaleY < 0) filters.add("vflip");
        return filters.isEmpty() ? "null" : String.join(",", filters);
    }

    public static final class Builder {
        private float scaleX = 1f, scaleY = 1f;

        public Builder setScale(float scaleX, float scaleY) {
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            return this;
        }

        public ScaleAndRotateTransformation build() {
            return new ScaleAndRotateTransformation(scaleX, scaleY);
        }
    }
}
