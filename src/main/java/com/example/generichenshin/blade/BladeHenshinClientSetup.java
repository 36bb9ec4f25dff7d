/*
 * Binds the Blade henshin effect entity type to its renderer during the client renderer
 * registration event, then logs that the binding was made.
 */
package com.example.generichenshin.blade;

import com.example.generichenshin.GenericHenshinMod;

import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Registers the client renderer for the Blade henshin effect entity.
 */
public final class BladeHenshinClientSetup {

    private BladeHenshinClientSetup() {}

    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(
                GenericHenshinMod.BLADE_HENSHIN_EFFECT.get(),
                BladeHenshinEffectRenderer::new
        );
        GenericHenshinMod.LOGGER.info("BladeHenshinEffect: 变身贴图渲染器已注册");
    }
}
