package com.example.generichenshin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.generichenshin.client.ClientGameEvents;
import com.example.generichenshin.config.HenshinConfig;

import org.junit.jupiter.api.Test;

/** Job 7: the kick-mode key toggles kick mode on the server, says so, and the client's HUD follows. */
class KickModeTest {
    /**
     * Status prints this line only while the client HUD shows the kick icon, so checking for it
     * checks the client side.
     */
    private static final String KICK_ICON = "hud texture kamenridercraft:textures/mob_effect/rider_kick.png";

    @Test
    void toggleKeySwitchesKickModeWithAMessageAndTheHud() {
        Play play = new Play();
        String on = play.run("give kamenridercraft:arcle feet", "key key.generic_henshin.henshin", "tick 120", "status");
        // Kick mode starts on and is synced to the client at login.
        assertTrue(ClientGameEvents.isKickModeLocal());
        assertTrue(on.contains(KICK_ICON), on);

        // A single tick carries the toggle to the server and the sync back to the client.
        String off = play.run("key key.generic_henshin.kick_toggle", "tick", "status");
        assertTrue(off.contains("[chat] Kick mode: OFF"), off);
        assertFalse(HenshinConfig.kickMode(play.host.player.getUUID()));
        assertFalse(ClientGameEvents.isKickModeLocal());
        assertFalse(off.contains(KICK_ICON), off);

        // Out of kick mode the punch and kick keys start nothing.
        String kick = play.run("key key.generic_henshin.punch", "key key.generic_henshin.kick", "tick 5", "status");
        // The meter is still at 500 and used_ability is empty, so neither key started an ability.
        assertTrue(kick.contains("ability meter 500.0") && kick.contains("used_ability \n"), kick);

        String back = play.run("key key.generic_henshin.kick_toggle", "tick", "status");
        assertTrue(back.contains("[chat] Kick mode: ON") && back.contains(KICK_ICON), back);
        assertTrue(HenshinConfig.kickMode(play.host.player.getUUID()));
    }
}
