package com.example.generichenshin;

import static com.example.generichenshin.RiderVentTest.meter;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Job 9: a card summons only for its own rider, transformed, with the visor in the inventory and 200 energy. */
class CardSummonRulesTest {
    @Test
    void summonsAreRefusedWithoutTheFormTheVisorOrTheEnergy() {
        Play play = new Play();
        // The Knight belt is worn, but the player is not transformed yet.
        String out = play.run("give kamenridercraft:v_buckle_knight feet", "give kamenridercraft:darkwing_advent", "use");
        assertTrue(out.contains("[chat] Transform into Knight to summon Darkwing."), out);
        // Transformed as Knight, the Ryuki card is still refused.
        out = play.run("key key.generic_henshin.henshin", "tick 140", "give kamenridercraft:dragreder_advent", "use");
        assertTrue(out.contains("[chat] Transform into Ryuki to summon Dragreder."), out);
        out = play.run("give kamenridercraft:darkwing_advent", "use");
        assertTrue(out.contains("[chat] Hold the Dark Visor to summon Darkwing."), out);
        // Refused summons cost nothing, so the meter is still 500.
        assertEquals(500.0, meter(play).getBaseValue());

        // The final vent (150) and a summon (200) leave 150: too little for a summon with the other Darkwing card.
        out = play.run("key key.generic_henshin.kick", "tick 70", "give kamenridercraft:dark_visor", "scroll -1",
                "give kamenridercraft:darkwing_advent", "use");
        assertTrue(out.contains("[chat] Darkwing summoned!"), out);
        // 150 is left, below the 200 a summon costs.
        out = play.run("give kamenridercraft:darkwing", "use");
        assertTrue(out.contains("[actionbar] Not enough ability energy.") && !out.contains("summoned"), out);
        assertEquals(150.0, meter(play).getBaseValue());
    }
}
