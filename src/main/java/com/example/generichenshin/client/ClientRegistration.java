/*
 * Wires up client-only setup. During the key-mapping event it registers the six bindings from
 * ClientModEvents. At client setup it queues the player-animation layer factory and then the card
 * entity renderer. The renderer is registered through reflection, and any failure is logged
 * instead of thrown, so setup carries on without it.
 */
package com.example.generichenshin.client;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.decade.DecadeCardEntity;

import java.lang.reflect.Method;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.world.entity.EntityType;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

public final class ClientRegistration {
    private ClientRegistration() {}

    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(ClientModEvents.HENSHIN);
        event.register(ClientModEvents.SAVE_WEAPON);
        event.register(ClientModEvents.NEXT_FORM);
        event.register(ClientModEvents.KICK_TOGGLE);
        event.register(ClientModEvents.PUNCH);
        event.register(ClientModEvents.KICK);
    }

    public static void onClientSetup(FMLClientSetupEvent event) {
        // FMLClientSetupEvent runs in parallel with other mods, and enqueueWork defers both tasks
        // to the main thread in the order they are queued here.
        event.enqueueWork(PlayerAnimationClient::registerLayerFactory);
        event.enqueueWork(ClientRegistration::registerDecadeCardRenderer);
    }

    /**
     * 通过反射调用 EntityRenderers#register，在运行时注册帝骑卡牌实体渲染器。
     */
    private static void registerDecadeCardRenderer() {
        // Passing null to invoke works because register is static. A missing method, an access
        // failure or an error inside register all land in the catch, which leaves the card entity
        // without a renderer.
        try {
            Method m = EntityRenderers.class
                    .getDeclaredMethod("register", EntityType.class, EntityRendererProvider.class);
            m.setAccessible(true);
            m.invoke(null,
                    GenericHenshinMod.DECADE_CARD.get(),
                    (EntityRendererProvider<DecadeCardEntity>) DecadeCardRenderer::new);
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn(
                "generic_henshin: 注册帝骑卡牌渲染器失败: {}", t.toString());
        }
    }
}
