/*
 * Stand-in for androidx.media3.transformer (not served by the registry): the members VideoStudioEngine
 * calls. Transformer hands the edit to Debian's ffmpeg.
 */
package androidx.media3.transformer;

import android.util.Pair;

import androidx.media3.common.Effect;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.SpeedChangingAudioProcessor;
import androidx.media3.common.audio.SpeedProvider;

import java.util.Collections;
import java.util.List;

public final class Effects {
    static final Effects EMPTY = new Effects(Collections.emptyList(), Collections.emptyList());

    public final List<AudioProcessor> audioProcessors;
    public final List<Effect> videoEffects;

    public Effects(List<AudioProcessor> audioProcessors, List<Effect> videoEffects) {
        this.audioProcessors = audioProcessors;
        this.videoEffects = videoEffects;
    }

    /** The audio and video halves of one speed change; Transformer reads the speed from the video half. */
    public static Pair<AudioProcessor, Effect> createExperimentalSpeedChangingEffect(SpeedProvider speedProvider) {
        return Pair.create(new SpeedChangingAudioProcessor(speedProvider), new SpeedChange(speedProvider.getSpeed(0)));
    }

    static final class SpeedChange implements Effect {
        final float speed;

        SpeedChange(float speed) {
            this.speed = speed;
        }
    }
}
