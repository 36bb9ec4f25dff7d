// Stand-in for GeckoLib's AnimationController: a named controller whose handler picks the animation to play; it records the current one.
package software.bernie.geckolib.animation;

import software.bernie.geckolib.animatable.GeoAnimatable;

public class AnimationController<T extends GeoAnimatable> {
    private final String name;
    private final AnimationStateHandler<T> stateHandler;
    private RawAnimation currentAnimation;

    /** The animatable and the transition time (ticks) only matter for drawing, which the stand-in does not do. */
    public AnimationController(T animatable, String name, int transitionTickTime, AnimationStateHandler<T> stateHandler) {
        this.name = name;
        this.stateHandler = stateHandler;
    }

    public String getName() {
        return name;
    }

    /** The animation the handler chose last, or null (none, or the handler returned STOP). */
    public RawAnimation getCurrentRawAnimation() {
        return currentAnimation;
    }

    void setAnimation(RawAnimation animation) {
        currentAnimation = animation;
    }

    /** Runs the state handler for one frame (the renderer calls it); STOP clears the current animation. */
    public PlayState handleAnimationState(AnimationState<T> state) {
        state.withController(this);
        PlayState result = stateHandler.handle(state);
        if (result == PlayState.STOP) currentAnimation = null;
        return result;
    }

    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }
}
