/*
 * Stand-in for androidx.media3.transformer (not served by the registry): the members VideoStudioEngine
 * calls. Transformer hands the edit to Debian's ffmpeg.
 */
package androidx.media3.transformer;

import androidx.media3.common.Format;

/** An encoder, as far as the export needs it: the format it was configured with. */
public interface Codec {
    Format getConfigurationFormat();

    interface EncoderFactory {
        Codec createForAudioEncoding(Format format) throws ExportException;

        Codec createForVideoEncoding(Format format) throws ExportException;

        default boolean audioNeedsEncoding() {
            return false;
        }

        default boolean videoNeedsEncoding() {
            return false;
        }
    }
}
