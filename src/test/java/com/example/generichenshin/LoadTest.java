/*
 * Starts a fresh hosted game and checks, through the game's registries and the live client
 * options, that loading left the mod's effects, entities, item, key mappings and config screen in
 * place. It then spawns a KRC rider mob through the host and reads that mob's ability meter base
 * value. Each registry loop passes the id as the failure message, so a missing entry is named in
 * the report.
 */
package com.example.generichenshin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.fml.ModLoadingContext;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import org.junit.jupiter.api.Test;

/** Job 1: loading registers the mod's parts and gives KRC rider mobs the ability meter. */
class LoadTest {
    @Test
    void loadingRegistersTheModsParts() {
        Play play = new Play();
        // Each id is looked up under the generic_henshin namespace; containsKey shows only that it
        // is registered, not how it behaves.
        for (String id : List.of("penalty_cooldown", "timestop_cooldown")) {
            assertTrue(BuiltInRegistries.MOB_EFFECT.containsKey(ResourceLocation.fromNamespaceAndPath("generic_henshin", id)), id);
        }
        for (String id : List.of("decade_card", "deep_red_drill", "dragreder", "darkwing", "blade_henshin_effect", "kabuto_zecter")) {
            assertTrue(BuiltInRegistries.ENTITY_TYPE.containsKey(ResourceLocation.fromNamespaceAndPath("generic_henshin", id)), id);
        }
        assertTrue(BuiltInRegistries.ITEM.containsKey(ResourceLocation.fromNamespaceAndPath("generic_henshin", "kabuto_zecter")));
        // Mappings are compared by name, so the check holds whatever keys are bound; containsAll
        // lets the list hold other mappings too.
        List<String> keys = Arrays.stream(play.host.client.options.keyMappings).map(KeyMapping::getName).toList();
        assertTrue(keys.containsAll(List.of("key.generic_henshin.henshin", "key.generic_henshin.next_form", "key.generic_henshin.kick_toggle",
                "key.generic_henshin.punch", "key.generic_henshin.kick", "key.generic_henshin.save_weapon", "key.generic_henshin_item_wheel.hold")), keys.toString());
        assertTrue(ModLoadingContext.get().getExtensionPoint(IConfigScreenFactory.class).isPresent());

        String out = play.run("spawn kamenridercraft:mirror_rider", "/generic_henshin forms");
        // The greedy leading .* with (?s) picks the last "spawned #" in the output, e.g. "spawned
        // #42" gives 42; with no match replaceAll returns the whole text and parseInt throws.
        int id = Integer.parseInt(out.replaceAll("(?s).*spawned #(\\d+).*", "$1"));
        LivingEntity mob = (LivingEntity) play.host.level.getEntity(id);
        // The spawned rider mob is expected to have an ability meter base of 300.
        assertEquals(300.0, mob.getAttribute(com.example.generichenshin.compat.KrcCompat.getAbilityMeterAttribute()).getBaseValue());
        assertTrue(out.contains("[chat]"), out);
    }
}
