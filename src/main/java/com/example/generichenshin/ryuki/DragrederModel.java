/*
 * Supplies GeckoLib with fixed geometry, texture and animation locations in the generic_henshin
 * namespace; the entity argument is ignored, so every mode uses the same assets and differs only
 * in the clip the entity's controller picks.
 */
package com.example.generichenshin.ryuki;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class DragrederModel extends GeoModel<DragrederEntity> {

    @Override
    public ResourceLocation getModelResource(DragrederEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("generic_henshin", "geo/dragreder.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(DragrederEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("generic_henshin", "textures/entity/dragreder.png");
    }

    @Override
    public ResourceLocation getAnimationResource(DragrederEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("generic_henshin", "animations/dragreder.animation.json");
    }
}
