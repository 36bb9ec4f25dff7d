/*
 * Registers the renderer factory for the drill entity type during NeoForge's RegisterRenderers
 * event, so each drill is drawn by DeepRedDrillRenderer, then logs that registration ran.
 */
package com.example.generichenshin.faiz;

import com.example.generichenshin.GenericHenshinMod;

import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * 深红电钻客户端渲染注册。
 */
public final class DeepRedDrillClientSetup {

    private DeepRedDrillClientSetup() {}

    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(GenericHenshinMod.DEEP_RED_DRILL.get(), DeepRedDrillRenderer::new);
        GenericHenshinMod.LOGGER.info("DeepRedDrillRender: 渲染器已通过 RegisterRenderers 事件注册");
    }
}
