package com.example.generichenshin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.ryuki.DragrederEntity;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import org.junit.jupiter.api.Test;

/** Job 8 (Ryuki): in kick mode (on by default) the kick key is the final vent, the punch key the advent. */
class RiderVentTest {
    /** Henshin with the belt and a rider mob spawned 3 blocks ahead. */
    static LivingEntity henshinFacingMob(Play play, String belt) {
        play.run("give kamenridercraft:" + belt + " feet", "key key.generic_henshin.henshin", "tick 140");
        String out = play.run("spawn kamenridercraft:mirror_rider");
        // The id is taken from "spawned #<id>" anywhere in the output; (?s) lets the match span
        // lines. Without that text, parseInt gets the whole output and throws.
        return (LivingEntity) play.host.level.getEntity(Integer.parseInt(out.replaceAll("(?s).*spawned #(\\d+).*", "$1")));
    }

    static AttributeInstance meter(Play play) {
        return play.host.player.getAttribute(KrcCompat.getAbilityMeterAttribute());
    }

    private static int advents(Play play) {
        // Only Dragreders within 8 blocks of the player that are flagged as advents are counted.
        return play.host.level.getEntitiesOfClass(DragrederEntity.class, play.host.player.getBoundingBox().inflate(8),
                DragrederEntity::isAdvent).size();
    }

    @Test
    void finalVentKicksTheMobAndAdventSummonsDragreder() {
        Play play = new Play();
        LivingEntity mob = henshinFacingMob(play, "v_buckle_ryuki");
        String out = play.run("key key.generic_henshin.kick", "tick 20");
        assertTrue(out.contains("generic_henshin:final_vent") && out.contains("ryuki_final_vent")
                && out.contains("generic_henshin:dragreder"), out);
        // Standing by the mob before the jump kicks nothing: the kick comes with the dash, 141 ticks on.
        assertEquals(20.0f, mob.getHealth(), out);
        play.run("tick 160");
        // The rider kick (5 to 10) and the magic hit 11 ticks later (5).
        assertTrue(mob.getHealth() <= 10.0f, "health " + mob.getHealth());

        // The 180 ticks let the final vent's cooldown run out before the advent is pressed.
        out = play.run("tick 180", "key key.generic_henshin.punch", "tick 19");
        assertTrue(out.contains("ryuki_vent") && out.contains("generic_henshin:advent"), out);
        // After 19 of the 20 ticks Dragreder is not there yet; one more tick brings it.
        assertEquals(0, advents(play), "Dragreder comes 20 ticks after the press");
        play.run("tick 1");
        assertEquals(1, advents(play));
        // 500 − 150 for the final vent − 100 for the advent = 250.
        assertEquals(250.0, meter(play).getBaseValue());

        // A second final vent leaves 100, too little for a third (150): refused with a message, and not
        // passed on to the KRC kick.
        play.run("tick 200", "key key.generic_henshin.kick", "tick 200");
        // The second final vent leaves 250 − 150 = 100, below the 150 this press needs.
        out = play.run("key key.generic_henshin.kick", "tick 5", "status");
        assertTrue(out.contains("[actionbar] Not enough ability energy."), out);
        assertFalse(out.contains("final_vent"), out);
        // A refused press leaves no ability running and sets no cooldown.
        assertTrue(out.contains("used_ability \n") && out.contains("ability_cooldown 0"), out);
    }
}
