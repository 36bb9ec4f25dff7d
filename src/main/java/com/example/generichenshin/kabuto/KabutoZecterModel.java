/*
 * Gives GeckoLib fixed resource locations for the Zecter entity's geometry, texture and animation,
 * all in the generic_henshin namespace and identical to those used for the item. The entity passed
 * to each getter is never consulted.
 */
package com.example.generichenshin.kabuto;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class KabutoZecterModel extends GeoModel<KabutoZecterEntity> {
    @Override
    public ResourceLocation getModelResource(KabutoZecterEntity animatable) {
        return ResourceLocation.fromNamespaceAndPath("generic_henshin", "geo/kabuto_zecter.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(KabutoZecterEntity animatable) {
        return ResourceLocation.fromNamespaceAndPath("generic_henshin", "textures/entity/kabuto_zecter.png");
    }

    @Override
    public ResourceLocation getAnimationResource(KabutoZecterEntity animatable) {
        return ResourceLocation.fromNamespaceAndPath("generic_henshin", "animations/kabuto_zecter.animation.json");
    }
}
