package com.example.generichenshin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.generichenshin.compat.KrcCompat;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import org.junit.jupiter.api.Test;

/** Job 11: a transformed player hit to low health by a mob is forced out of henshin and locked out of it for a while; transform lines. */
class PenaltyTest {
    @Test
    void mobHitToLowHealthForcesTheRiderOutOfHenshin() throws IOException {
        Play play = new Play();
        ServerPlayer p = play.host.player;
        // The lines come by chance (50% by default): the settings file makes them sure, read when the world opens again.
        Path settings = play.gameDir.resolve("config/generic_henshin/settings.json");
        JsonObject json = JsonParser.parseString(Files.readString(settings)).getAsJsonObject();
        // At 100 both lines are certain, so the actionbar checks cannot fail by chance.
        json.addProperty("penaltyLineChance", 100);
        json.addProperty("transformLineChance", 100);
        Files.writeString(settings, json.toString());
        // Stopping the host and posting the start and login events rereads the settings in the
        // same game directory.
        play.host.stop();
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(play.host.server));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p));

        String out = play.run("give kamenridercraft:arcle feet", "key key.generic_henshin.henshin", "tick 200");
        assertTrue(out.contains("[actionbar] "), "a transform line: " + out);

        // Down to the threshold, but not by a mob: still transformed.
        play.run("hurt 14", "tick 20");
        // 20 minus 14 leaves 6, the threshold.
        assertTrue(KrcCompat.isTransformed(p) && p.getHealth() == 6, "health " + p.getHealth());

        out = play.run("spawn kamenridercraft:mirror_rider");
        // Passing the mob's id makes the 1 damage a mob hit, which triggers the penalty.
        out = play.run("hurt 1 " + out.replaceAll("(?s).*spawned #(\\d+).*", "$1"));
        assertFalse(KrcCompat.isTransformed(p));
        // When the player is forced out, each worn piece moves into the inventory.
        for (String piece : new String[] {"kuugahead", "kuugatroso", "kuugalegs"}) {
            assertTrue(FormSwitchTest.carries(play, "kamenridercraft:" + piece), piece + " goes into the inventory");
        }
        // The mob's 1 damage does not take health below 6.
        assertEquals(6, p.getHealth());
        assertTrue(out.contains("[sound] minecraft:entity.generic.explode") && out.contains("[actionbar] "), "explosion and a penalty line: " + out);
        List<String> effects = p.getActiveEffects().stream().map(e -> BuiltInRegistries.MOB_EFFECT.getKey(e.getEffect().value()).toString()).toList();
        assertTrue(effects.containsAll(List.of("generic_henshin:penalty_cooldown", "minecraft:resistance", "minecraft:absorption",
                "minecraft:fire_resistance", "minecraft:slowness")), effects.toString());

        // Locked out: the henshin key does nothing and armour put on by hand comes off again.
        out = play.run("key key.generic_henshin.henshin", "tick 120", "give kamenridercraft:kuugahead head", "tick 2");
        assertFalse(out.contains("[anim]"), out);
        assertEquals("  ", HenshinTest.worn(p));
    }
}
