// Stand-in for GeckoLib's GeoAnimatable: an object animated by GeckoLib controllers.
package software.bernie.geckolib.animatable;

import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;

public interface GeoAnimatable {
    /** Adds this animatable's controllers; called once per animated instance, when its manager is created. */
    void registerControllers(AnimatableManager.ControllerRegistrar controllers);

    AnimatableInstanceCache getAnimatableInstanceCache();
}
