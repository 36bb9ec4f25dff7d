/*
 * Binds the Dragreder entity type to DragrederRenderer during the client renderer-registration
 * event, then logs that the binding was made.
 */
package com.example.generichenshin.ryuki;

import com.example.generichenshin.GenericHenshinMod;

import net.neoforged.neoforge.client.event.EntityRenderersEvent;

public final class DragrederClientSetup {

    private DragrederClientSetup() {}

    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers e) {
        e.registerEntityRenderer(GenericHenshinMod.DRAGREDER.get(), DragrederRenderer::new);
        GenericHenshinMod.LOGGER.info("DragrederRender: 渲染器已通过 RegisterRenderers 事件注册");
    }
}
