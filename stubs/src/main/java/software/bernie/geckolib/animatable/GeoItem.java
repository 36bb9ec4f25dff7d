// Stand-in for GeckoLib's GeoItem: an item animated by GeckoLib.
package software.bernie.geckolib.animatable;

public interface GeoItem extends GeoAnimatable {
}
