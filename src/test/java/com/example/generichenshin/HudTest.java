/*
 * Reads the HUD lines that status prints at each stage. Decade shows the card form's kick icon
 * straight away, no icons are drawn before a henshin, and the punch and kick icons appear undimmed
 * once transformed. Fill rectangles dim both slots while the ability cools down after a kick, and
 * the icons go away out of kick mode. Holding next-form with Ctrl shows the form preview, which
 * goes away 40 ticks after the key is let go.
 */
package com.example.generichenshin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Job 17: the HUD: kick-mode ability icons dimmed while the KRC ability cools down, and the form switch preview. */
class HudTest {
    /**
     * These match texture lines without their position, so they hold wherever the slots are drawn.
     */
    private static final String PUNCH = "hud texture kamenridercraft:textures/mob_effect/punch.png";
    private static final String KICK = "hud texture kamenridercraft:textures/mob_effect/rider_kick.png";

    @Test
    void abilityIconsShowTheCooldownInKickModeAndThePreviewShowsTheForms() {
        Play play = new Play();
        // Decade shows the card form's own kick from the start, before any ability has been used.
        String decade = play.run("give kamenridercraft:decadriver feet", "key key.generic_henshin.henshin", "tick 200",
                "give kamenridercraft:kamen_ride_kabuto", "use", "tick 20", "status");
        assertTrue(decade.contains("hud texture kamenridercraft:textures/gui/ability/kabuto_kick.png at 139,229"), decade);
        // The henshin key is pressed again to end Decade's henshin before the arcle is worn.
        play.run("key key.generic_henshin.henshin", "tick 10");

        String untransformed = play.run("give kamenridercraft:arcle feet", "tick", "status");
        assertFalse(untransformed.contains("hud texture"), "no icons before the henshin: " + untransformed);

        String ready = play.run("key key.generic_henshin.henshin", "tick 120", "status");
        assertTrue(ready.contains(PUNCH) && ready.contains(KICK) && !ready.contains("hud fill"), ready);

        String cooling = play.run("key key.generic_henshin.kick", "tick 2", "status");
        assertTrue(cooling.contains("ability_cooldown 5"), cooling);
        // Each rectangle is 14 by 14, and the second starts at 139,229, where the kick icon is
        // drawn.
        assertTrue(cooling.contains("hud fill 98,229 to 112,243") && cooling.contains("hud fill 139,229 to 153,243"),
                "both slots dimmed while the KRC ability cools down: " + cooling);
        assertFalse(play.run("tick 80", "status").contains("hud fill"), "undimmed once the cooldown has run");

        String punchMode = play.run("key key.generic_henshin.kick_toggle", "tick", "status");
        assertFalse(punchMode.contains("hud texture"), "no ability icons out of kick mode: " + punchMode);

        // The default settings want Ctrl with the next-form key.
        play.run("give kamenridercraft:kuuga_dragon", "use", "tick 2");
        String preview = play.run("ctrl on", "hold key.generic_henshin.next_form", "tick", "status");
        play.run("release key.generic_henshin.next_form", "tick", "ctrl off");
        // "at 4," fixes only the dragon form's x of 4, whatever its y; the form name is shown cut
        // short with "...".
        assertTrue(preview.contains("hud item kamenridercraft:kuuga_dragon at 4,")
                && preview.contains("hud item kamenridercraft:kuuga_mighty at 0,0")
                && preview.contains("hud text \"item.kamenri...\""), "neighbours, the selected form and its name: " + preview);
        assertFalse(play.run("tick 40", "status").contains("hud item"), "the preview goes 40 ticks after the key is let go");
    }
}
