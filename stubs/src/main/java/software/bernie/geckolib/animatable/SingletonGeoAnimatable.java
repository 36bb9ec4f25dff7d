// Stand-in for GeckoLib's SingletonGeoAnimatable: one animatable object (e.g. an Item) animating many instances (stacks).
package software.bernie.geckolib.animatable;

public interface SingletonGeoAnimatable extends GeoAnimatable {
}
