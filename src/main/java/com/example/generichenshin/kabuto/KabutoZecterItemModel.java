/*
 * Gives GeckoLib fixed geometry, texture and animation locations in the generic_henshin namespace
 * for the Zecter item. Each getter ignores the item passed in, and the same three files back the
 * entity model in KabutoZecterModel.
 */
package com.example.generichenshin.kabuto;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class KabutoZecterItemModel extends GeoModel<KabutoZecterItem> {
    @Override
    public ResourceLocation getModelResource(KabutoZecterItem animatable) {
        return ResourceLocation.fromNamespaceAndPath("generic_henshin", "geo/kabuto_zecter.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(KabutoZecterItem animatable) {
        return ResourceLocation.fromNamespaceAndPath("generic_henshin", "textures/entity/kabuto_zecter.png");
    }

    @Override
    public ResourceLocation getAnimationResource(KabutoZecterItem animatable) {
        return ResourceLocation.fromNamespaceAndPath("generic_henshin", "animations/kabuto_zecter.animation.json");
    }
}
