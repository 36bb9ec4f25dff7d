/*
 * Checks two paths of the save-weapon key. With no belt on the feet it refuses with a chat
 * message. With an empty hand in a belt form, it clears that form's saved weapons: the carried
 * weapon is taken away and is not handed back by later form switches.
 */
package com.example.generichenshin;

import static com.example.generichenshin.FormSwitchTest.carries;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Job 6: the save key without a belt refuses; with an empty hand it clears the form's weapons. */
class WeaponSaveRulesTest {
    @Test
    void saveWithoutBeltOrWithEmptyHand() {
        Play play = new Play();
        String noBelt = play.run("give kamenridercraft:titan_sword", "key key.generic_henshin.save_weapon");
        assertTrue(noBelt.contains("[chat] Wear a rider belt on your feet first."), noBelt);

        // The two scrolls leave the hand empty for the save press below, while the Dragon form's
        // rod is still carried.
        play.run("give kamenridercraft:arcle feet", "give kamenridercraft:kuuga_dragon", "use", "scroll -1", "scroll -1");
        assertTrue(carries(play, "kamenridercraft:dragon_rod"));
        String empty = play.run("key key.generic_henshin.save_weapon");
        assertTrue(empty.contains("[chat] Weapons for item.kamenridercraft.kuuga_dragon cleared."), empty);
        assertFalse(carries(play, "kamenridercraft:dragon_rod"), "the form's weapon is taken away");

        // Two form switches by command, 40 ticks apart, must not give the cleared weapon again.
        play.run("/generic_henshin next", "tick 40", "/generic_henshin next");
        assertFalse(carries(play, "kamenridercraft:dragon_rod"), "and no longer given");
    }
}
