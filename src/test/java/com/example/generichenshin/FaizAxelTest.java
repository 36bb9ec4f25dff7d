package com.example.generichenshin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.example.generichenshin.compat.TimeclockCompat;

import org.junit.jupiter.api.Test;

/** Job 15: switching Faiz into Axel form starts 200 ticks of bullet time, during which nothing hurts the player. */
class FaizAxelTest {
    @Test
    void enteringAxelStartsBulletTime() {
        Play play = new Play();
        play.run("give kamenridercraft:faiz_driver feet", "key key.generic_henshin.henshin", "tick 120",
                "give kamenridercraft:faiz_axel", "use", "tick");
        // The time scale is a float, so it is compared within 1e-6.
        assertEquals(0.1f, TimeclockCompat.getTimeScale(play.host.level), 1e-6);
        play.run("hurt 5");
        // Bullet time blocks the 5 damage, so health stays at 20.
        assertEquals(20.0f, play.host.player.getHealth());

        // It ends after 200 ticks, and staying in Axel does not start it again.
        play.run("tick 200", "hurt 5");
        assertEquals(1.0f, TimeclockCompat.getTimeScale(play.host.level));
        // Once bullet time ends the hit lands: 20 - 5 = 15.
        assertEquals(15.0f, play.host.player.getHealth());

        // Leaving Axel and coming back starts it again.
        play.run("tick 20", "give kamenridercraft:faiz_form", "use", "tick", "give kamenridercraft:faiz_axel", "use", "tick", "hurt 5");
        assertEquals(0.1f, TimeclockCompat.getTimeScale(play.host.level), 1e-6);
        // Still 15: bullet time has started again and blocks this hit.
        assertEquals(15.0f, play.host.player.getHealth());
    }
}
