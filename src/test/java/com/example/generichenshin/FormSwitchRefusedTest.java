package com.example.generichenshin;

import static com.example.generichenshin.FormSwitchTest.form;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.entity.EquipmentSlot;
import org.junit.jupiter.api.Test;

/** Jobs 4 and 20: switches without a belt, within the switch cooldown, or to a form the worn belt lacks are refused. */
class FormSwitchRefusedTest {
    @Test
    void refusedSwitchesSayWhyAndLeaveTheBelt() {
        Play play = new Play();
        // Ctrl is held because the default settings want it with the next-form key.
        String noBelt = play.run("ctrl on", "/generic_henshin next", "key key.generic_henshin.next_form", "tick");
        // The -1 limit keeps trailing empty strings, so pieces minus one counts every match,
        // including one at the end.
        assertEquals(2, noBelt.split("\\[chat] Wear a rider belt on your feet first\\.", -1).length - 1,
                "the command, and the key with no form list, say why: " + noBelt);

        play.run("give kamenridercraft:arcle feet", "give kamenridercraft:kuuga_dragon", "use", "/generic_henshin next");
        // 39 ticks is one short of the 40-tick switch cooldown started by the previous switch.
        String again = play.run("tick 39", "/generic_henshin next");
        assertTrue(again.contains("[chat] Form switch is cooling down."), again);
        assertEquals("kamenridercraft:kuuga_mighty", form(play));
        // One more tick makes 40, so the cooldown has run.
        play.run("tick", "/generic_henshin next");
        assertEquals("kamenridercraft:kuuga_dragon", form(play), "allowed once the cooldown has run");

        // The server re-sends the form list every second player tick; the belt is swapped right before a
        // tick that does not, so the client still offers the Kuuga forms when the key is let go.
        play.run("tick 2");
        // Brings tickCount to an even number.
        if (play.host.player.tickCount % 2 != 0) play.run("tick");
        String stale = play.run("give kamenridercraft:alter_ring feet", "key key.generic_henshin.next_form", "tick", "ctrl off");
        assertTrue(stale.contains("[actionbar] 切换失败，保持原状"), stale);
        // "" means the Agito belt has no form set in slot 1.
        assertEquals("", form(play), "the Agito belt keeps its form");
    }
}
