package com.example.generichenshin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Job 13: a rider mob punches the player with the mob animations, its hit plays a swing animation. */
class MobSkillTest {
    @Test
    void riderMobPunchesThePlayerWithMobAnimations() {
        Play play = new Play();
        String out = play.run("spawn kamenridercraft:mirror_rider", "tick 40");
        // The regex demands this order: floor jump, flip, punch, the swing animation, then
        // landing.
        assertTrue(out.matches("(?s).*\\[mob-anim] #3 default\\.rider_floor_jump.*\\[mob-anim] #3 default\\.flip"
                + ".*\\[mob-anim] #3 default\\.punch.*\\[mob-anim] #3 kuuga_attack1.*\\[mob-anim] #3 default\\.land.*"), out);
        assertTrue(play.host.player.getHealth() < 20, "the punch landed");
    }
}
