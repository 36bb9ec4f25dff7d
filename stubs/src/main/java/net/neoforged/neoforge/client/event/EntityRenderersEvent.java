// Stand-in for NeoForge's EntityRenderersEvent: RegisterRenderers binds entity types to renderer providers.
package net.neoforged.neoforge.client.event;

import java.lang.reflect.Method;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.neoforged.bus.api.Event;

/**
 * Registers entity renderers only; NeoForge's RegisterRenderers also takes block entity renderers
 * through registerBlockEntityRenderer.
 */
public abstract class EntityRenderersEvent extends Event {
    protected EntityRenderersEvent() {
    }

    public static class RegisterRenderers extends EntityRenderersEvent {
        public RegisterRenderers() {
        }

        /** Goes to EntityRenderers' private register, as NeoForge does. */
        public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> entityType,
                                                             EntityRendererProvider<T> provider) {
            try {
                Method register = EntityRenderers.class.getDeclaredMethod("register", EntityType.class, EntityRendererProvider.class);
                register.setAccessible(true);
                register.invoke(null, entityType, provider);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
