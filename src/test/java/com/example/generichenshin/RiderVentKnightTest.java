package com.example.generichenshin;

import static com.example.generichenshin.RiderVentTest.henshinFacingMob;
import static com.example.generichenshin.RiderVentTest.meter;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.Test;

/** Job 8 (Knight): in kick mode the punch key is the advent (Darkwing's pass), the kick key the final vent. */
class RiderVentKnightTest {
    @Test
    void adventSendsDarkwingAndFinalVentLandsOnTheMob() {
        Play play = new Play();
        LivingEntity mob = henshinFacingMob(play, "v_buckle_knight");
        String out = play.run("key key.generic_henshin.punch", "tick 22");
        assertTrue(out.contains("knight_vent") && out.contains("generic_henshin:darkwing"), out);
        // The mob starts at 20 health: 20 − 6 = 14.
        assertEquals(14.0f, mob.getHealth(), "Darkwing's pass hits for 6");

        // During the cooldown both keys are taken and dropped, not passed on to the KRC punch or kick.
        out = play.run("key key.generic_henshin.punch", "key key.generic_henshin.kick", "tick 5", "status");
        assertFalse(out.contains("knight_vent") || out.contains("final_vent"), out);
        // 500 − 100 for the advent leaves 400, and the refused presses spend nothing.
        assertTrue(out.contains("used_ability \n") && out.contains("ability meter 400.0"), out);

        // The host has no look action: the player looks down at the mob, as one aims the dive.
        play.run("tick 180");
        // A positive pitch looks down, so 80 is nearly straight down.
        play.host.player.setXRot(80);
        out = play.run("key key.generic_henshin.kick", "tick 70");
        assertTrue(out.contains("knight_final_vent") && out.contains("minecraft:entity.generic.explode"), out);
        // The landing's rider kick (5 to 10) and the magic hit 11 ticks later (5), after the cast has ended.
        assertTrue(mob.getHealth() <= 4.0f, "health " + mob.getHealth());
        // The final vent costs 150: 400 − 150 = 250.
        assertEquals(250.0, meter(play).getBaseValue());
    }
}
