package com.example.generichenshin;

import static com.example.generichenshin.RiderVentTest.henshinFacingMob;
import static com.example.generichenshin.RiderVentTest.meter;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.generichenshin.ryuki.DragrederEntity;

import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.Test;

/** Job 9: as Ryuki with the Drag Visor, right-clicking the Dragreder advent card summons Dragreder to fight. */
class CardSummonTest {
    @Test
    void dragrederCardSummonsDragrederAgainstTheMob() {
        Play play = new Play();
        LivingEntity mob = henshinFacingMob(play, "v_buckle_ryuki");
        String out = play.run("give kamenridercraft:drag_visor", "scroll -1", "give kamenridercraft:dragreder_advent", "use");
        assertTrue(out.contains("[chat] Dragreder summoned!") && out.contains("generic_henshin:dragreder"), out);
        // The summon costs 200, leaving 300.
        assertEquals(300.0, meter(play).getBaseValue());
        assertEquals(DragrederEntity.MODE_SUMMON, dragreders(play).get(0).getMode());

        // It strikes the mob that targets the player; each hit gives the player 3 energy back.
        play.run("tick 20");
        assertTrue(mob.getHealth() < 20.0f, "health " + mob.getHealth());
        // Each hit refunds energy, so the meter rises above 300.
        assertTrue(meter(play).getBaseValue() > 300.0);

        // The card is on cooldown: a second right-click summons nothing.
        double energy = meter(play).getBaseValue();
        out = play.run("use");
        assertFalse(out.contains("summoned"), out);
        // Still one Dragreder, and the energy is unchanged.
        assertEquals(1, dragreders(play).size());
        assertEquals(energy, meter(play).getBaseValue());
    }

    private static java.util.List<DragrederEntity> dragreders(Play play) {
        // Every Dragreder within 16 blocks of the player.
        return play.host.level.getEntitiesOfClass(DragrederEntity.class, play.host.player.getBoundingBox().inflate(16), e -> true);
    }
}
