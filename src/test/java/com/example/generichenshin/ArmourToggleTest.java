package com.example.generichenshin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** Job 3: the henshin key with a used belt takes the armour off into the inventory, weapon put away, and puts it back on. */
class ArmourToggleTest {
    @Test
    void henshinKeyAgainTogglesTheArmourKeepingTheWeapon() {
        Play play = new Play();
        ServerPlayer p = play.host.player;
        // 300 ticks covers the whole henshin, so the form weapon is in hand.
        play.run("give kamenridercraft:decadriver feet", "key key.generic_henshin.henshin", "tick 300");
        assertEquals("kamenridercraft:ride_booker", HenshinTest.id(p.getMainHandItem()));

        play.run("key key.generic_henshin.henshin", "tick 4");
        // Three empty slots: the second press takes the armour off.
        assertEquals("  ", HenshinTest.worn(p));
        for (String piece : new String[] {"decadehead", "decadetroso", "decadelegs"}) {
            assertTrue(FormSwitchTest.carries(play, "kamenridercraft:" + piece), piece + " goes into the inventory");
        }
        assertFalse(FormSwitchTest.carries(play, "kamenridercraft:ride_booker"), "the weapon is put away with the armour");

        // The third press runs the henshin again and puts the stowed pieces back on.
        String out = play.run("key key.generic_henshin.henshin", "tick 300");
        assertTrue(out.contains("[anim] #1 decade_henshin"), out);
        assertEquals("kamenridercraft:decadehead kamenridercraft:decadetroso kamenridercraft:decadelegs", HenshinTest.worn(p));
        // No helmet is left in the inventory, so the worn one was moved there, not made new.
        assertFalse(FormSwitchTest.carries(play, "kamenridercraft:decadehead"), "the same pieces go back on, none is made");
        assertEquals("kamenridercraft:ride_booker", HenshinTest.id(p.getMainHandItem()), "the kept weapon comes back");

        // Taken off while an empty hotbar slot is held, the helmet lands in the hand, where the card is put.
        play.run("scroll -1", "key key.generic_henshin.henshin", "tick 2");
        assertEquals("kamenridercraft:decadehead", HenshinTest.id(p.getMainHandItem()));
        play.run("key key.generic_henshin.henshin", "tick 300");
        assertEquals("kamenridercraft:decadehead kamenridercraft:decadetroso kamenridercraft:decadelegs", HenshinTest.worn(p));
    }
}
