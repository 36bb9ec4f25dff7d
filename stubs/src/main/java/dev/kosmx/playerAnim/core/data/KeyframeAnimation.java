// Stand-in for the player animation library's KeyframeAnimation: only the animation's name is kept (no keyframes).
package dev.kosmx.playerAnim.core.data;

public final class KeyframeAnimation {
    private final String name;

    /** Stand-in constructor, used by AnimationSerializing. */
    public KeyframeAnimation(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
