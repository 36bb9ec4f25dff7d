package com.example.generichenshin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.Test;

/** Job 10 rules: an attack in armour is a combo swing, input in the cooldown is dropped, a stale chain restarts. */
class MightyCombatRulesTest {
    @Test
    void attackIsAComboSwingCooldownDropsInputAndTimeoutRestartsTheChain() {
        Play play = new Play();
        LivingEntity mob = MightyCombatTest.suitUpFacingMob(play);
        // Two attacks and a click in one tick make a single swing; the extra inputs fall in the
        // cooldown.
        String out = play.run("attack " + mob.getId(), "attack " + mob.getId(), "click left", "tick 5");
        // Splitting on the tag yields one more piece than there are animations.
        assertEquals(1, out.split("\\[anim] ").length - 1, out);
        float hit = 20 - mob.getHealth();
        // The combo punch replaces the vanilla hit rather than adding to it.
        assertTrue(hit >= 3 && hit <= 6, "one combo punch instead of the vanilla hit of 1: " + hit);
        // more than 60 ticks after the last swing the chain starts over at the first punch
        assertTrue(play.run("tick 61", "click left").contains("kuuga_attack1"));
    }
}
