package com.example.generichenshin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.Test;

/** Job 8: in kick mode (on by default) the punch and kick keys run the generic KRC rider punch and kick. */
class RiderKickTest {
    /** Spawns the rider mob 3 blocks in front of the player. */
    static LivingEntity spawnMob(Play play) {
        String out = play.run("spawn kamenridercraft:mirror_rider");
        return (LivingEntity) play.host.level.getEntity(Integer.parseInt(out.replaceAll("(?s).*spawned #(\\d+).*", "$1")));
    }

    /** How often the pattern (a regular expression) occurs in the text. */
    static int count(String text, String regex) {
        // A limit of -1 keeps trailing empty parts, so a match at the end still counts.
        return text.split(regex, -1).length - 1;
    }

    @Test
    void punchAndKickHitTheMobInFrontOnceTransformedAndCooledDown() {
        Play play = new Play();
        String out = play.run("give kamenridercraft:arcle feet", "key key.generic_henshin.punch", "key key.generic_henshin.kick");
        // Both keys are refused before henshin, with one chat line each.
        assertEquals(2, count(out, "\\[chat] You must be transformed"), out);

        play.run("key key.generic_henshin.henshin", "tick 120");
        LivingEntity mob = spawnMob(play);
        // The kick 5 ticks after the punch is refused as cooling down.
        out = play.run("key key.generic_henshin.punch", "tick 5", "key key.generic_henshin.kick", "tick 20", "status");
        assertEquals(1, count(out, "\\[chat] Rider kick is cooling down"), out);
        // The punch costs 50: 500 down to 450.
        assertTrue(mob.getHealth() < 20 && out.contains("ability meter 450.0"), out);

        float afterPunch = mob.getHealth();
        // With 10 more ticks, 35 after the punch, the kick is allowed.
        out = play.run("tick 10", "key key.generic_henshin.kick", "tick 40", "status");
        // The kick costs 100: 450 down to 350.
        assertTrue(mob.getHealth() < afterPunch && out.contains("ability meter 350.0"), out);
    }
}
