package com.example.generichenshin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;

import net.minecraft.core.registries.BuiltInRegistries;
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

        play.run("tick 40");
        String mappings = Files.readString(play.gameDir.resolve("config/generic_henshin/weapon_mappings.json"));
        assertTrue(mappings.contains("\"kamenridercraft:kuuga_mighty\": [\n    \"kamenridercraft:titan_sword\""), mappings);
        String stored = Files.readString(play.gameDir.resolve("world/generic_henshin/form_weapons.json"));
        assertTrue(stored.contains(play.host.player.getUUID() + "|") && stored.contains("|kamenridercraft:kuuga_mighty\": \"H4sI"), stored);
    }
}
