/*
 * Registers DarkwingRenderer as the renderer factory for the DARKWING entity type when the
 * renderer-registration event fires, then logs it.
 */
package com.example.generichenshin.knight;

import com.example.generichenshin.GenericHenshinMod;

import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * 黑暗翼客户端 setup — 通过 RegisterRenderers 事件注册实体渲染器。
 *
 * 方法本体引用了客户端专用类（{@link DarkwingRenderer}），只应在客户端调用。
 */
public final class DarkwingClientSetup {

    private DarkwingClientSetup() {
    }

    /** 注册 Darkwing 实体渲染器。 */
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The constructor reference receives the provider context each time the game builds this
        // renderer.
        event.registerEntityRenderer(GenericHenshinMod.DARKWING.get(), DarkwingRenderer::new);
        GenericHenshinMod.LOGGER.info("DarkwingRender: 渲染器已通过 RegisterRenderers 事件注册");
    }
}
