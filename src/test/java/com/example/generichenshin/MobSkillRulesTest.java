/*
 * Hurts the player to 8 health and switches mob skills off in settings.json; over 40 ticks a
 * spawned rider must play no mob animation and deal no damage. After the original file is written
 * back and reloaded, the rider must play the kick animation with no punch, and the kick must land.
 */
package com.example.generichenshin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.generichenshin.config.HenshinConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Job 13 rules: nothing while mob skills are switched off; a player at half health or less gets the kick, not the punch. */
class MobSkillRulesTest {
    @Test
    void switchedOffNothingThenAKickForAWeakPlayer() throws IOException {
        Play play = new Play();
        Path settings = play.gameDir.resolve("config/generic_henshin/settings.json");
        String on = Files.readString(settings);
        Files.writeString(settings, on.replace("\"mobSkillsEnabled\": true", "\"mobSkillsEnabled\": false"));
        HenshinConfig.loadSettings();
        // hurt 12 from 20 leaves 8, at most half of 20, so the weak-player rule applies once
        // skills are on again.
        String out = play.run("hurt 12", "spawn kamenridercraft:mirror_rider", "tick 40");
        assertFalse(out.contains("[mob-anim]"), out);
        assertEquals(8, play.host.player.getHealth(), 0.001F);

        Files.writeString(settings, on);
        HenshinConfig.loadSettings();
        out = play.run("tick 60");
        // The expected text names entity #3 literally, the spawned rider's id in this fresh world.
        assertTrue(out.contains("[mob-anim] #3 default.kick") && !out.contains("default.punch"), out);
        assertTrue(play.host.player.getHealth() < 8, "the kick landed");
    }
}
