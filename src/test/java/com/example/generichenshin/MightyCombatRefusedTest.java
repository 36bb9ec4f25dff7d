/*
 * Suits the player up in front of a rider mob, then checks three states in which a click must not
 * start a combo animation: an item in the main hand, the combo switch off in settings.json, and
 * the armour taken off. Between refusals the settings are restored and a click is shown to start
 * kuuga_attack1 again, which ties each refusal to its own cause.
 */
package com.example.generichenshin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.generichenshin.config.HenshinConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.Test;

/** Job 10 refusals: an item in the main hand, the combo switched off in settings.json, armour taken off. */
class MightyCombatRefusedTest {
    @Test
    void noComboWithAnItemInHandWhenSwitchedOffOrWithoutFullArmour() throws IOException {
        Play play = new Play();
        LivingEntity mob = MightyCombatTest.suitUpFacingMob(play);
        play.run("give kamenridercraft:k_touch");
        assertFalse(play.run("click left", "attack " + mob.getId(), "tick 5").contains("[anim]"));
        // 19 of 20 health means exactly the vanilla fist damage of 1 went through, not a combo
        // punch.
        assertEquals(19, mob.getHealth(), 0.001F, "the vanilla hit goes through");

        // Moves the selection off the given item, so the main hand is empty for the remaining
        // checks.
        play.run("scroll 1");
        Path settings = play.gameDir.resolve("config/generic_henshin/settings.json");
        String on = Files.readString(settings);
        // The replace needs the exact spelling with one space after the colon; if the file
        // differs, nothing changes and the refusal check below fails.
        Files.writeString(settings, on.replace("\"mightyCombatEnabled\": true", "\"mightyCombatEnabled\": false"));
        HenshinConfig.loadSettings();
        assertFalse(play.run("click left", "tick 5").contains("[anim]"));
        Files.writeString(settings, on);
        HenshinConfig.loadSettings();
        assertTrue(play.run("click left").contains("kuuga_attack1"));

        // A second henshin key press while transformed takes the armour off; the ticks let it
        // finish.
        play.run("tick 10", "key key.generic_henshin.henshin", "tick 20");
        assertTrue(play.host.player.getItemBySlot(EquipmentSlot.HEAD).isEmpty(), "armour taken off");
        assertFalse(play.run("click left", "click right", "tick 5").contains("[anim]"));
    }
}
