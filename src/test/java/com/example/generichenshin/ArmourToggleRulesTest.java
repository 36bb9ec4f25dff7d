package com.example.generichenshin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.generichenshin.compat.KrcCompat;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** Jobs 2 and 3: henshin refused without a belt; armour taken off into the held slot is found under the henshin prop; a lost piece. */
class ArmourToggleRulesTest {
    @Test
    void henshinNeedsABeltAndEveryPieceOfTheArmour() {
        Play play = new Play();
        ServerPlayer p = play.host.player;
        assertTrue(play.run("key key.generic_henshin.henshin").contains("[chat] Wear a rider belt on your feet first."));
        // A helmet on the feet is not a belt: the same message and no animation.
        String out = play.run("give kamenridercraft:kuugahead feet", "key key.generic_henshin.henshin", "tick 100");
        assertTrue(out.contains("[chat] Wear a rider belt on your feet first.") && !out.contains("[anim]"), out);

        // Taken off with an empty hand, the helmet lands in the held slot, where the Zecter / the phone is put.
        play.run("give kamenridercraft:kabuto_zecter feet", "key key.generic_henshin.henshin", "tick 100",
                "key key.generic_henshin.henshin", "tick 2");
        assertEquals("kamenridercraft:kabutohead", HenshinTest.id(p.getMainHandItem()));
        play.run("key key.generic_henshin.henshin", "tick 100");
        assertTrue(KrcCompat.isTransformed(p), "Kabuto back on: " + HenshinTest.worn(p));

        // Kabuto is taken off, the held slot moves three times, then the Faiz belt is worn and
        // toggled.
        play.run("key key.generic_henshin.henshin", "tick 2", "scroll -1", "scroll -1", "scroll -1",
                "give kamenridercraft:faiz_driver feet", "key key.generic_henshin.henshin", "tick 100", "key key.generic_henshin.henshin", "tick 2");
        assertEquals("kamenridercraft:faizhead", HenshinTest.id(p.getMainHandItem()));
        play.run("key key.generic_henshin.henshin", "tick 100");
        assertTrue(KrcCompat.isTransformed(p), "Faiz back on: " + HenshinTest.worn(p));

        // The helmet is lost: nothing is put on and the other pieces stay in the inventory.
        out = play.run("key key.generic_henshin.henshin", "tick 2", "give minecraft:barrier", "key key.generic_henshin.henshin", "tick 100");
        assertTrue(out.contains("[chat] Your rider armour is not in your inventory."), out);
        // Two spaces are three empty slots joined by spaces, as in the joined ids checked
        // elsewhere.
        assertEquals("  ", HenshinTest.worn(p));
        // The other pieces stay in the inventory, as equipFromInventory moves nothing when a piece
        // is missing.
        assertTrue(FormSwitchTest.carries(play, "kamenridercraft:faiztroso") && FormSwitchTest.carries(play, "kamenridercraft:faizlegs"));
        assertFalse(FormSwitchTest.carries(play, "kamenridercraft:faiz_phone"), "the phone is taken back");
    }
}
