// Stand-in for the player animation library's KeyframeAnimationPlayer: a layer that plays one keyframe animation.
package dev.kosmx.playerAnim.api.layered;

import dev.kosmx.playerAnim.core.data.KeyframeAnimation;

public class KeyframeAnimationPlayer implements IAnimation {
    private final KeyframeAnimation data;

    /** {@code t} (start tick) and {@code mutable} change nothing here: no keyframes are played. */
    public KeyframeAnimationPlayer(KeyframeAnimation animation, int t, boolean mutable) {
        this.data = animation;
    }

    public KeyframeAnimation getData() {
        return data;
    }
}
