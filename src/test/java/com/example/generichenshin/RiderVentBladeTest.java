package com.example.generichenshin;

import static com.example.generichenshin.RiderVentTest.henshinFacingMob;
import static com.example.generichenshin.RiderVentTest.meter;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.Test;

/** Job 8 (Blade): in kick mode the punch key is Blade's tackle (100 energy, 5 s cooldown). */
class RiderVentBladeTest {
    @Test
    void tackleDashesThroughTheMobAhead() {
        Play play = new Play();
        LivingEntity mob = henshinFacingMob(play, "blay_buckle");
        String out = play.run("key key.generic_henshin.punch", "tick 40");
        // The tackle starts with the card loading and plays Blade's tackle animation on the
        // player.
        assertTrue(out.contains("blade_card_loading") && out.contains("[anim] #" + play.host.player.getId() + " blade_tackle"), out);
        // 4 on the hit, the rest up to the cap of 24 settled 20 ticks later: the mob (20 health) dies.
        assertTrue(mob.isDeadOrDying(), "health " + mob.getHealth());
        // The meter starts at 500 and the tackle costs 100, leaving 400.
        assertEquals(400.0, meter(play).getBaseValue());

        // During the cooldown the press is taken and dropped, not passed on to the KRC punch.
        out = play.run("key key.generic_henshin.punch", "tick 5", "status");
        assertFalse(out.contains("blade_card_loading"), out);
        // An empty used_ability and an unchanged meter show the press started neither the tackle
        // nor a KRC ability.
        assertTrue(out.contains("used_ability \n") && out.contains("ability meter 400.0"), out);

        // Four more tackles, each after a 100-tick wait that outlasts the 5 s cooldown, spend the
        // 400 left, 100 at a time.
        for (int i = 0; i < 4; i++) play.run("tick 100", "key key.generic_henshin.punch");
        out = play.run("tick 100", "key key.generic_henshin.punch", "tick 5");
        assertTrue(out.contains("[actionbar] Not enough ability energy.") && !out.contains("blade_card_loading"), out);
        // 400 − 4 × 100 = 0, so the fifth press has nothing to spend.
        assertEquals(0.0, meter(play).getBaseValue());
    }
}
