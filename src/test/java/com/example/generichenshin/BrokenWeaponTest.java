package com.example.generichenshin;

import static com.example.generichenshin.FormSwitchTest.carries;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import com.example.generichenshin.compat.KrcCompat;
import org.junit.jupiter.api.Test;

/** Job 6: a form weapon used until it breaks is no longer given; a new one of the same kind held at the switch takes its place. */
class BrokenWeaponTest {
    @Test
    void brokenWeaponIsNotGivenAgainUntilReplaced() throws IOException {
        Play play = new Play();
        play.run("give kamenridercraft:arcle feet", "key key.generic_henshin.henshin", "tick 120",
                "give kamenridercraft:kuuga_dragon", "use", "scroll -1", "spawn kamenridercraft:mirror_rider");
        // The first entity within 8 blocks of the player is taken as the mob.
        int mob = play.host.level.getEntities(play.host.player, play.host.player.getBoundingBox().inflate(8)).get(0).getId();
        // Eight hits ten ticks apart use the Dragon Rod until it breaks.
        for (int i = 0; i < 8; i++) play.run("attack " + mob, "tick 10");
        assertFalse(carries(play, "kamenridercraft:dragon_rod"), "the Dragon Rod broke");

        // Two form switches must not bring the broken rod back.
        play.run("tick 40", "/generic_henshin next", "tick 40", "/generic_henshin next");
        assertFalse(carries(play, "kamenridercraft:dragon_rod"), "a broken weapon is not given again");
        // Broken weapons are kept in this file under the game directory.
        Path broken = play.gameDir.resolve("config/generic_henshin/broken_weapons.json");
        assertTrue(Files.readString(broken).contains("kamenridercraft:dragon_rod"), Files.readString(broken));

        // A new rod held at the switch takes the broken one's place.
        play.run("tick 40", "/generic_henshin next", "give kamenridercraft:dragon_rod", "tick 40", "/generic_henshin next");
        assertTrue(KrcCompat.isSummonedWeapon(play.host.player.getMainHandItem()), "the new Dragon Rod is bound to the form");
        play.run("tick 40");
        // Once replaced, the rod's id leaves the broken weapon file.
        assertFalse(Files.readString(broken).contains("kamenridercraft:dragon_rod"), Files.readString(broken));

        // The new rod is now stored for the form; once it breaks, the stored copy is not placed again either.
        for (int i = 0; i < 8; i++) play.run("attack " + mob, "tick 10");
        play.run("tick 40", "/generic_henshin next", "tick 40", "/generic_henshin next");
        assertFalse(carries(play, "kamenridercraft:dragon_rod"), "a stored weapon that broke is not given again");
    }
}
