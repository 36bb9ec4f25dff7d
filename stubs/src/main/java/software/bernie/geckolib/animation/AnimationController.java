// Stand-in for GeckoLib's AnimationController: a named controller whose handler picks the animation to play (nothing is drawn, so nothing plays).
package software.bernie.geckolib.animation;

import software.bernie.geckolib.animatable.GeoAnimatable;

public class AnimationController<T extends GeoAnimatable> {
    /** The animatable and the transition time (ticks) only matter for drawing, which the stand-in does not do. */
    public AnimationController(T animatable, String name, int transitionTickTime, AnimationStateHandler<T> stateHandler) {
    }

    /**
     * Ignores the animation; GeckoLib's controller switches to it.
     */
    void setAnimation(RawAnimation animation) {
    }

    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }
}
