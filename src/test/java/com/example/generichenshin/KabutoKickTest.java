package com.example.generichenshin;

import static com.example.generichenshin.RiderKickTest.spawnMob;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.compat.TimeclockCompat;

import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.Test;

/** Job 8: Kabuto's punch key is Clock Up (bullet time that shields the player), its kick key the Kabuto kick. */
class KabutoKickTest {
    /**
     * Clock Up costs 150 and refunds part of it, leaving a net cost of 50, and it resets the
     * ability cooldown so the kick can follow at once.
     */
    @Test
    void clockUpShieldsThePlayerAndFreesTheKabutoKick() {
        Play play = new Play();
        play.run("give kamenridercraft:kabuto_zecter feet", "key key.generic_henshin.henshin", "tick 200");
        // Too little meter for Clock Up (150): nothing starts and nothing is spent.
        var meter = play.host.player.getAttribute(KrcCompat.getAbilityMeterAttribute());
        meter.setBaseValue(100);
        String out = play.run("key key.generic_henshin.punch", "tick 2", "status");
        assertTrue(out.contains("ability meter 100.0") && TimeclockCompat.getTimeScale(play.host.level) == 1.0F, out);
        meter.setBaseValue(500);
        LivingEntity mob = spawnMob(play);
        // The mob hurts the player for 5 during bullet time; health must stay at 20.
        out = play.run("key key.generic_henshin.punch", "tick 2", "hurt 5 " + mob.getId(), "status");
        // A time scale of 0.1 means 2 ticks a second, against the normal 20.
        assertEquals(0.1F, TimeclockCompat.getTimeScale(play.host.level), 1.0E-6F, "bullet time at 2 of 20 ticks a second");
        assertEquals(20.0F, play.host.player.getHealth(), out);
        assertTrue(out.contains("ability meter 450.0") && out.contains("ability_cooldown 0"), "Clock Up nets 50 and frees the kick: " + out);

        out = play.run("key key.generic_henshin.kick", "tick 5", "status");
        assertTrue(out.contains("[sound] generic_henshin:kabuto_rider_kick") && out.contains("used_ability kabuto_kick"), out);
        // KabutoTuningConfig: the wind-up is skipped 5 ticks a tick up to ability tick 40.
        assertTrue(KrcCompat.getAbilityTick(play.host.player) > 20, out);
        // Sixty more ticks give the kick time to reach the mob and hurt it.
        play.run("tick 60");
        assertTrue(mob.getHealth() < 20, "health " + mob.getHealth());
        // Once the kick is over it no longer shields the player.
        float health = play.host.player.getHealth();
        // The 100 ticks run past the kick's end, so a plain hurt takes the full 5.
        out = play.run("tick 100", "hurt 5", "status");
        assertEquals(health - 5, play.host.player.getHealth(), out);
    }
}
