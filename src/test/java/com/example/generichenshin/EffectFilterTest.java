/*
 * Checks three things that happen while a belt is worn. The form lock effect is filtered out and a
 * flying effect is turned into glide. A temporary prop vanishes when it is dropped, while ordinary
 * items still land in the world. Turning the Remove Form Lock setting off from the screen lets the
 * form lock through again.
 */
package com.example.generichenshin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** Job 12: with a belt on, KRC's form lock is kept off and flying becomes gliding; temporary henshin props cannot be dropped. */
class EffectFilterTest {
    static List<String> effects(ServerPlayer p) {
        // Each active effect becomes its registry id string, so whole effect lists can be compared
        // with List.of.
        return p.getActiveEffects().stream().map(e -> BuiltInRegistries.MOB_EFFECT.getKey(e.getEffect().value()).toString()).toList();
    }

    @Test
    void formLockIsBlockedFlyingGlidesAndPropsStayInHand() {
        Play play = new Play();
        ServerPlayer p = play.host.player;
        play.run("give kamenridercraft:v_buckle_ryuki feet", "key key.generic_henshin.henshin", "tick 120",
                "give kamenridercraft:ryuki_survive", "use", "tick 40");
        // Comparing the whole list fails both when form_lock is present and when any other effect
        // is present.
        assertEquals(List.of("kamenridercraft:glide"), effects(p), "no form lock, and the winged form glides");

        play.run("give kamenridercraft:faiz_driver feet", "key key.generic_henshin.henshin", "tick 10");
        assertEquals("kamenridercraft:faiz_phone temp", HenshinTest.id(p.getMainHandItem()));
        String phone = play.run("drop", "tick", "status");
        assertFalse(phone.contains("minecraft:item") || FormSwitchTest.carries(play, "kamenridercraft:faiz_phone"),
                "the dropped phone is gone, neither on the ground nor kept: " + phone);
        // The 100 ticks let the Faiz sequence finish before an ordinary item is dropped.
        play.run("tick 100");
        assertTrue(play.run("give minecraft:barrier", "drop", "tick", "status").contains(" minecraft:item"),
                "other items land in the world");

        // With the setting off, the form lock stays and blocks the next form change.
        play.run("screen config", "press Remove Form Lock: ON", "press Done", "give kamenridercraft:faiz_axel", "use", "tick 2");
        // The screen press stores the setting as off, so the form lock effect is kept this time.
        assertTrue(effects(p).contains("kamenridercraft:form_lock"), effects(p).toString());
    }
}
