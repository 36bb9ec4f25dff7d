// Stand-in for GeckoLib's RawAnimation: a sequence of named animations to play once or loop.
package software.bernie.geckolib.animation;

import java.util.ArrayList;
import java.util.List;

/** Equal when the stages are equal; toString lists them, e.g. "play:intro -> loop:idle". */
public final class RawAnimation {
    private final List<String> stages = new ArrayList<>();

    private RawAnimation() {
    }

    public static RawAnimation begin() {
        return new RawAnimation();
    }

    public RawAnimation thenPlay(String animationName) {
        stages.add("play:" + animationName);
        return this;
    }

    public RawAnimation thenLoop(String animationName) {
        stages.add("loop:" + animationName);
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RawAnimation other && stages.equals(other.stages);
    }

    @Override
    public int hashCode() {
        return stages.hashCode();
    }

    @Override
    public String toString() {
        return String.join(" -> ", stages);
    }
}
