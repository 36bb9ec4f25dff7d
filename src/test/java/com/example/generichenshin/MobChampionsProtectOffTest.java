/*
 * Switches the armour protection off in settings.json and reloads it, then spawns rider mobs until
 * one lacks the full-set tag. That rider must wear Mob Champions' iron helmet while its feet still
 * hold a kamenridercraft belt.
 */
package com.example.generichenshin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.littlejoys.MobChampionsLink;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.Test;

/** Job 14 rule: with the armour protection switched off, Mob Champions' armour replaces a rider's suit. */
class MobChampionsProtectOffTest {
    @Test
    void withoutProtectionChampionsWearMobChampionsArmour() throws IOException {
        Play play = new Play();
        Path settings = play.gameDir.resolve("config/generic_henshin/settings.json");
        Files.writeString(settings, Files.readString(settings)
                .replace("\"mobChampionArmorProtectEnabled\": true", "\"mobChampionArmorProtectEnabled\": false"));
        HenshinConfig.loadSettings();
        // a rider the link gave no whole KRC set to
        Mob rider = MobChampionsTest.spawn(play);
        // Up to 20 retries while the rider carries the tag; if every one has it, the asserts run
        // on the last rider, which still has it.
        for (int i = 0; i < 20 && rider.getPersistentData().getBoolean(MobChampionsLink.FULL_SET_TAG); i++) {
            rider = MobChampionsTest.spawn(play);
        }
        // An iron helmet shows the champion armour replaced the suit piece.
        assertEquals("minecraft:iron_helmet", MobChampionsTest.id(rider, EquipmentSlot.HEAD));
        assertTrue(MobChampionsTest.id(rider, EquipmentSlot.FEET).startsWith("kamenridercraft:"), "the link's belt");
    }
}
