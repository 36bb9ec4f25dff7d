/*
 * GeckoLib model that binds the drill entity to fixed geometry, texture and animation files in the
 * generic_henshin namespace. Each method ignores the entity passed in, so all drills look the
 * same. The animation file must provide drill_spawn, drill_spin and drill_fade.
 */
package com.example.generichenshin.faiz;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/** 深红电钻 GeckoLib 模型。 */
public class DeepRedDrillModel extends GeoModel<DeepRedDrillEntity> {

    @Override
    public ResourceLocation getModelResource(DeepRedDrillEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("generic_henshin", "geo/deep_red_drill.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(DeepRedDrillEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("generic_henshin", "textures/entity/deep_red_drill.png");
    }

    @Override
    public ResourceLocation getAnimationResource(DeepRedDrillEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("generic_henshin", "animations/deep_red_drill.animation.json");
    }
}
