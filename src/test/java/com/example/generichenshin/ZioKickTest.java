package com.example.generichenshin;

import static com.example.generichenshin.RiderKickTest.spawnMob;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.compat.TimeclockCompat;

import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.Test;

/** Job 8: Zi-O's kick, and in the Trinity form the punch key stops time (through timeclock) for all but the player. */
class ZioKickTest {
    @Test
    void zioKickStrikesAndTrinityStopsTimeForTheMobNearby() {
        Play play = new Play();
        play.run("give kamenridercraft:ziku_driver_zi_o feet", "key key.generic_henshin.henshin", "tick 200");
        // The kick leaps high: the mob appears in front as the dive starts.
        String out = play.run("key key.generic_henshin.kick", "tick 45");
        LivingEntity mob = spawnMob(play);
        out += play.run("tick 45", "status");
        // The trailing newline makes the first check match only the start animation, not the
        // prefix of zio_rider_kick_over.
        assertTrue(out.contains("[anim] #1 zio_rider_kick\n") && out.contains("[anim] #1 zio_rider_kick_over"), out);
        assertTrue(mob.getHealth() < 20, out);
        // 500 − 150 + 100 = 450.
        assertTrue(out.contains("ability meter 450.0"), "150 spent, 100 back at the end: " + out);
        mob.discard(); // out of the way of what follows

        // Too little meter (100 a stop): nothing stops, and two such presses use none of the two charges.
        play.run("tick 20", "give kamenridercraft:zi_o_trinity_ridewatch", "use");
        var meter = play.host.player.getAttribute(KrcCompat.getAbilityMeterAttribute());
        // 80 is below the 100 a time stop costs.
        meter.setBaseValue(80);
        // A bare "tick" runs one tick, so the two presses land on separate ticks.
        out = play.run("key key.generic_henshin.punch", "tick", "key key.generic_henshin.punch", "tick");
        assertFalse(TimeclockCompat.isTimePaused(play.host.level) || out.contains("time_stop"), out);

        meter.setBaseValue(450);
        mob = spawnMob(play);
        // One tick first, so both baselines are read after the new mob has ticked once.
        play.run("tick");
        int mobTicks = mob.tickCount;
        int playerTicks = play.host.player.tickCount;
        out = play.run("key key.generic_henshin.punch", "tick 60", "status");
        // 450 − 100 for the stop = 350.
        assertTrue(out.contains("[sound] generic_henshin:the_world_time_stop") && out.contains("ability meter 350.0"), out);
        assertEquals(mobTicks, mob.tickCount, "the mob is stopped");
        // During the stop the player's count rises by all 60 ticks while the mob's stays put.
        assertEquals(playerTicks + 60, play.host.player.tickCount, "the player is not");
        out = play.run("tick 70");
        // 130 ticks after the press, time runs again and the mob ticks once more.
        assertTrue(out.contains("the_world_time_stop_reverse") && mob.tickCount > mobTicks, out);
    }
}
