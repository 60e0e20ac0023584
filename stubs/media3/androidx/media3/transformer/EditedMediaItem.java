/*
 * Stand-in for androidx.media3.transformer (not served by the registry): the members VideoStudioEngine
 * calls. Transformer hands the edit to Debian's ffmpeg.
 */
package androidx.media3.transformer;

import androidx.media3.common.MediaItem;

/**
 * Carries a media item with its audio and video removal flags and effects, taken from its builder.
 */
public final class EditedMediaItem {
    public final MediaItem mediaItem;
    public final boolean removeAudio;
    public final boolean removeVideo;
    public final Effects effects;

    private EditedMediaItem(Builder builder) {
        mediaItem = builder.mediaItem;
        removeAudio = builder.removeAudio;
        removeVideo = builder.removeVideo;
        effects = builder.effects;
    }

    public static final class Builder {
        private final MediaItem mediaItem;
        private boolean removeAudio;
        private boolean removeVideo;
        private Effects effects = Effects.EMPTY;

        public Builder(MediaItem mediaItem) {
            this.mediaItem = mediaItem;
        }

        public Builder setRemoveAudio(boolean removeAudio) {
            this.removeAudio = removeAudio;
            return this;
        }

        public Builder setRemoveVideo(boolean removeVideo) {
            this.removeVideo = removeVideo;
            return this;
        }

        public Builder setEffects(Effects effects) {
            this.effects = effects;
            return this;
        }

        /**
         * Both removal flags may be set here, unlike media3, which throws.
         */
        public EditedMediaItem build() {
            return new EditedMediaItem(this);
        }
    }
}
