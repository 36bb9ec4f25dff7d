// Stand-in for GeckoLib's PlayState: what an animation state handler wants its controller to do.
package software.bernie.geckolib.animation;

public enum PlayState {
    /**
     * GeckoLib also has STOP.
     */
    CONTINUE
}
