/*
 * Checks that Decade's punch key uses another rider's skill only while a Kamen Ride card has put
 * Decade in that rider's form. With no card used, the press shows neither Ryuki's advent nor
 * Blade's tackle; after the Ryuki card only the advent shows, and after the Blade card only the
 * tackle. Each check matches an animation name as a substring of the played output.
 */
package com.example.generichenshin;

import static com.example.generichenshin.RiderVentTest.henshinFacingMob;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Job 8: Decade takes Ryuki's advent or Blade's tackle only while its current form is that rider's. */
class RiderVentDecadeTest {
    @Test
    void decadeTakesTheSkillOfItsCurrentRiderForm() {
        Play play = new Play();
        henshinFacingMob(play, "decadriver");
        String out = play.run("key key.generic_henshin.punch", "tick 5");
        // No card has been used yet, so neither skill's name may show.
        assertFalse(out.contains("ryuki_vent") || out.contains("blade_card_loading"), out);

        // The card is given and used before the press, after a 200-tick wait.
        out = play.run("tick 200", "give kamenridercraft:kamen_ride_ryuki", "use", "key key.generic_henshin.punch");
        assertTrue(out.contains("ryuki_vent") && !out.contains("blade_card_loading"), out);
        out = play.run("tick 200", "give kamenridercraft:kamen_ride_blade", "use", "key key.generic_henshin.punch");
        assertTrue(out.contains("blade_card_loading") && !out.contains("ryuki_vent"), out);
    }
}
