/*
 * Client-side hooks for the Zecter. registerRenderers binds the Zecter entity type to
 * KabutoZecterRenderer, and registerItemExtensions gives the Zecter item a GeckoLib renderer built
 * on KabutoZecterItemModel. Both methods receive their event as a parameter, so their timing
 * depends on where they are subscribed.
 */
package com.example.generichenshin.kabuto;

import com.example.generichenshin.GenericHenshinMod;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

// Client registration for the Zecter entity renderer and the Zecter item renderer.
public final class KabutoZecterClientSetup {
    private KabutoZecterClientSetup() {}

    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(GenericHenshinMod.KABUTO_ZECTER_ENTITY.get(), KabutoZecterRenderer::new);
    }

    public static void registerItemExtensions(RegisterClientExtensionsEvent event) {
        event.registerItem(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return new KabutoZecterItemRenderer(new KabutoZecterItemModel());
            }
        }, new Item[]{GenericHenshinMod.KABUTO_ZECTER_ITEM.get()});
    }
}
