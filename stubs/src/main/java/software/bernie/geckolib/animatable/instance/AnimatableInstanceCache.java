// Stand-in for GeckoLib's AnimatableInstanceCache: an animatable's animation data (nothing is animated here).
package software.bernie.geckolib.animatable.instance;

import software.bernie.geckolib.animatable.GeoAnimatable;

/** Made by GeckoLibUtil.createInstanceCache. */
public abstract class AnimatableInstanceCache {
    protected AnimatableInstanceCache(GeoAnimatable animatable) {
    }
}
