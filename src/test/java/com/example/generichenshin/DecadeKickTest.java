package com.example.generichenshin;

import static com.example.generichenshin.RiderKickTest.count;
import static com.example.generichenshin.RiderKickTest.spawnMob;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.generichenshin.decade.DecadeCardEntity;

import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.Test;

/** Job 8: Decade's kick (ten cards), and with the Blade and Faiz cards their kicks (lightning, the Deep Red drill). */
class DecadeKickTest {
    @Test
    void decadeBladeAndFaizKicksStrikeUntilTheMeterRunsShort() {
        Play play = new Play();
        play.run("give kamenridercraft:decadriver feet", "key key.generic_henshin.henshin", "tick 200");
        // Yaw 0 faces +z, toward the origin.
        play.host.player.moveTo(0, 0, -12, 0, 0); // 12 blocks short of the world's origin, facing it
        LivingEntity mob = spawnMob(play);
        // Only 58 ticks are run at first, so the cards can be checked just after the kick starts
        // and before they are all gone.
        String out = play.run("key key.generic_henshin.kick", "tick 58");
        // As the kick starts the cards the player's box reaches (3.5 blocks on) break, not those by the origin.
        double reach = play.host.player.getBoundingBox().maxZ + 3.5;
        // A 64-block search catches all ten cards.
        for (DecadeCardEntity card : play.host.level.getEntitiesOfClass(DecadeCardEntity.class, play.host.player.getBoundingBox().inflate(64), e -> true)) {
            assertEquals(card.getZ() <= reach, card.isBroken(), "card at z " + card.getZ() + ", reach " + reach);
        }
        // 110 ticks in all: every card must be gone by then.
        out += play.run("tick 52", "status");
        assertTrue(out.contains("[anim] #1 decadeziofinal") && out.contains("[sound] generic_henshin:final_attackride_decade"), out);
        assertEquals(10, count(out, "\\[spawn] #\\d+ generic_henshin:decade_card"), out);
        assertTrue(play.host.level.getEntitiesOfClass(DecadeCardEntity.class, play.host.player.getBoundingBox().inflate(64), e -> true).isEmpty());
        // Each kick costs 150, so 350 left means the meter started at 500. Blade leaves 200 and
        // Faiz leaves 50.
        assertTrue(mob.getHealth() < 20 && out.contains("ability meter 350.0"), out);

        // The Blade kick dives from high up: the mob appears in front as the dive starts.
        out = play.run("give kamenridercraft:kamen_ride_blade", "use", "key key.generic_henshin.kick", "tick 40");
        // The mob is spawned only after 40 ticks, so it stands in front as the dive begins.
        mob = spawnMob(play);
        out += play.run("tick 40");
        assertTrue(out.contains("[anim] #1 blade_kick") && out.contains("minecraft:lightning_bolt"), out);
        assertTrue(mob.getHealth() < 20, out);
        mob.discard(); // out of the way of the next kick

        play.run("tick 30");
        mob = spawnMob(play);
        out = play.run("give kamenridercraft:kamen_ride_faiz", "use", "key key.generic_henshin.kick", "tick 80", "status");
        assertTrue(out.contains("[anim] #1 faiz_crimson_smash") && out.contains("generic_henshin:deep_red_drill"), out);
        // Set off by the kick, the drill spins out and goes (untouched it would stay 10 s).
        assertTrue(out.matches("(?s).*\\[remove] #\\d+ generic_henshin:deep_red_drill.*"), out);
        assertTrue(mob.getHealth() < 20 && out.contains("ability meter 50.0"), out);

        // 150 a kick: with 50 left nothing starts.
        out = play.run("tick 40", "key key.generic_henshin.kick", "tick 5", "status");
        assertFalse(out.contains("[anim]"), out);
        // "used_ability" followed by a line end means no ability is recorded as used.
        assertTrue(out.contains("ability meter 50.0") && out.contains("used_ability \n"), out);
    }
}
