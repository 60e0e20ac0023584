/*
 * Stand-in for androidx.media3.transformer (not served by the registry): the members VideoStudioEngine
 * calls. Transformer hands the edit to Debian's ffmpeg.
 */
package androidx.media3.transformer;

/** What an export was made from, handed to Transformer.Listener. */
public final class Composition {
    Composition() {
    }
}
