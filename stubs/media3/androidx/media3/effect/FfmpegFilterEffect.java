/*
 * Stand-in for androidx.media3.effect (not served by the registry): the members VideoStudioEngine
 * calls. Transformer (the transformer stand-in) turns it into the matching ffmpeg filter.
 */
package androidx.media3.effect;

import androidx.media3.common.Effect;

/** A video effect that Transformer's stand-in applies as one ffmpeg filter chain. */
public interface FfmpegFilterEffect extends Effect {
    String toFfmpegFilter();
}
