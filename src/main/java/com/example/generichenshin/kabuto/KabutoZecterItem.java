/*
 * Makes the Zecter a GeckoLib item with its own animatable instance cache and no animation
 * controllers. It is drawn by KabutoZecterItemRenderer, which ClientSetup pairs with
 * KabutoZecterItemModel for its geometry and texture.
 */
package com.example.generichenshin.kabuto;

import net.minecraft.world.item.Item;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public class KabutoZecterItem extends Item implements GeoItem {
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public KabutoZecterItem(Properties properties) {
        super(properties);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // 物品不注册动画控制器，保持默认姿态
    }
}
