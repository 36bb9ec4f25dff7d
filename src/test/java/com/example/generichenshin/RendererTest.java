/*
 * Gives the player the Zecter item and spawns a card entity, then ticks twice so the client draws
 * its first frame. It reads the client's built entity renderer map by reflection and maps each
 * entity type in the mod's namespace to its renderer's simple class name, or "none". The whole map
 * is compared at once, so an extra mod entity or a missing renderer fails. Last it asks the item's
 * client extensions for its custom renderer.
 */
package com.example.generichenshin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import org.junit.jupiter.api.Test;

/** Job 21: the mod's entities and the Zecter item get their renderers, built by the client's first frame. */
class RendererTest {
    @Test
    void everyModEntityAndTheZecterItemHaveTheirRenderers() throws ReflectiveOperationException {
        Play play = new Play();
        // The Zecter in hand is drawn by its custom renderer; the card stays in the level to be drawn.
        play.run("give generic_henshin:kabuto_zecter", "spawn generic_henshin:decade_card", "tick 2");

        // entityRenderers is private in Minecraft, so it is read by reflection; a wrong field name
        // throws NoSuchFieldException and fails the test.
        Field field = Minecraft.class.getDeclaredField("entityRenderers");
        field.setAccessible(true);
        Map<?, ?> built = (Map<?, ?>) field.get(play.host.client);
        // TreeMap sorts by path for a steady failure message; equals with Map.of ignores order.
        Map<String, String> renderers = new TreeMap<>();
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
            if (!id.getNamespace().equals(GenericHenshinMod.MODID)) continue;
            // A type with no entry gives null, recorded as "none" instead of throwing.
            EntityRenderer<?> renderer = (EntityRenderer<?>) built.get(type);
            renderers.put(id.getPath(), renderer == null ? "none" : renderer.getClass().getSimpleName());
        }
        assertEquals(Map.of("blade_henshin_effect", "BladeHenshinEffectRenderer", "darkwing", "DarkwingRenderer",
                "decade_card", "DecadeCardRenderer", "deep_red_drill", "DeepRedDrillRenderer",
                "dragreder", "DragrederRenderer", "kabuto_zecter", "KabutoZecterRenderer"), renderers);

        // String.valueOf in the message shows null or the wrong renderer object when the check
        // fails.
        Object itemRenderer = IClientItemExtensions.of(GenericHenshinMod.KABUTO_ZECTER_ITEM.get()).getCustomRenderer();
        assertTrue(itemRenderer != null && itemRenderer.getClass().getSimpleName().equals("KabutoZecterItemRenderer"),
                String.valueOf(itemRenderer));
    }
}
