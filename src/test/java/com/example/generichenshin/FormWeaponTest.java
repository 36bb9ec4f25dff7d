/*
 * Saves the held weapon for Kuuga's mighty form with the save key, then checks that it leaves with
 * the armour and is handed back on the next henshin. After 40 more ticks it reads two files: the
 * config mapping, keyed by form id, and the world's stored weapons, whose keys hold the player's
 * UUID and the form id. A second world is then simulated by deleting the world file and posting
 * the start and login events again. The new file must hold an entry for the form but none for the
 * first belt's serial.
 */
package com.example.generichenshin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.generichenshin.compat.KrcCompat;

import java.io.IOException;
import java.nio.file.Files;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EquipmentSlot;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import org.junit.jupiter.api.Test;

/** Job 6: the save key stores the held weapon for the current form; it is given back on henshin and kept on disk. */
class FormWeaponTest {
    @Test
    void savedWeaponComesBackWithTheArmour() throws IOException {
        Play play = new Play();
        String out = play.run("give kamenridercraft:arcle feet", "key key.generic_henshin.henshin", "tick 120",
                "give kamenridercraft:titan_sword", "key key.generic_henshin.save_weapon");
        assertTrue(out.contains("[chat] Saved weapon for item.kamenridercraft.kuuga_mighty: kamenridercraft:titan_sword"), out);

        play.run("key key.generic_henshin.henshin", "tick 2");
        assertTrue(play.host.player.getMainHandItem().isEmpty(), "taken away with the armour");
        play.run("key key.generic_henshin.henshin", "tick 120");
        assertEquals("kamenridercraft:titan_sword", BuiltInRegistries.ITEM.getKey(play.host.player.getMainHandItem().getItem()).toString(),
                "given back when the armour goes on");

        // The files are read only after 40 more ticks, so the test does not require the save to
        // reach disk at once.
        play.run("tick 40");
        String mappings = Files.readString(play.gameDir.resolve("config/generic_henshin/weapon_mappings.json"));
        // The match includes a newline and a four-space indent, so it depends on the JSON being
        // pretty-printed.
        assertTrue(mappings.contains("\"kamenridercraft:kuuga_mighty\": [\n    \"kamenridercraft:titan_sword\""), mappings);
        String stored = Files.readString(play.gameDir.resolve("world/generic_henshin/form_weapons.json"));
        // The stored key starts with the player's UUID and a "|" and ends with "|" and the form
        // id.
        assertTrue(stored.contains(play.host.player.getUUID() + "|") && stored.contains("|kamenridercraft:kuuga_mighty\": \"H4sI"), stored);

        // Another world, without form_weapons.json: the first world's entries are not carried into it.
        String firstBelt = KrcCompat.ensureBeltSerial(play.host.player.getItemBySlot(EquipmentSlot.FEET));
        play.host.stop();
        Files.delete(play.gameDir.resolve("world/generic_henshin/form_weapons.json"));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(play.host.server));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(play.host.player));
        // A new arcle is worn before saving, so the entry written now belongs to a different belt
        // than the one recorded before.
        play.run("give kamenridercraft:arcle feet", "tick 2", "give kamenridercraft:titan_sword", "key key.generic_henshin.save_weapon", "tick 40");
        stored = Files.readString(play.gameDir.resolve("world/generic_henshin/form_weapons.json"));
        assertTrue(stored.contains("|kamenridercraft:kuuga_mighty\": \"H4sI") && !stored.contains(firstBelt), stored);
    }
}
