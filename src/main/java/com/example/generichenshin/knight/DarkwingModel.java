/*
 * Maps every Darkwing entity to the same fixed GeckoLib geometry, texture and animation files in
 * the generic_henshin namespace. The entity argument is ignored, so all modes share one model and
 * take their clips from one animation file.
 */
package com.example.generichenshin.knight;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/**
 * Darkwing 模型类 — 定义 .geo.json/.animation.json 路径映射。
 *
 * geo 模型路径: assets/generic_henshin/geo/darkwing.geo.json
 * 纹理路径: assets/generic_henshin/textures/entity/darkwing.png
 * animation 路径: assets/generic_henshin/animations/darkwing.animation.json
 */
public class DarkwingModel extends GeoModel<DarkwingEntity> {

    @Override
    public ResourceLocation getModelResource(DarkwingEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("generic_henshin", "geo/darkwing.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(DarkwingEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("generic_henshin", "textures/entity/darkwing.png");
    }

    @Override
    public ResourceLocation getAnimationResource(DarkwingEntity entity) {
        // This file must contain the clip names the entity's controller requests: advent,
        // final_vent, nasty_vent and nasty_vent2.
        return ResourceLocation.fromNamespaceAndPath("generic_henshin", "animations/darkwing.animation.json");
    }
}
