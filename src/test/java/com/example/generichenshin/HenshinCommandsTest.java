/*
 * Runs the two chat commands with an arcle worn and the dragon form item used: forms lists both
 * forms by translation key, and next moves the belt to the mighty form and puts on the armour.
 */
package com.example.generichenshin;

import static com.example.generichenshin.FormSwitchTest.form;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.entity.EquipmentSlot;
import org.junit.jupiter.api.Test;

/** Job 20: {@code /generic_henshin forms} lists the worn belt's forms and {@code /generic_henshin next} cycles them. */
class HenshinCommandsTest {
    @Test
    void commandsListAndCycleTheForms() {
        Play play = new Play();
        play.run("give kamenridercraft:arcle feet", "give kamenridercraft:kuuga_dragon", "use", "tick 2");
        String list = play.run("/generic_henshin forms");
        // The count of 2 includes the mighty form, although its item was never used.
        assertTrue(list.contains("[chat] Available forms (2):\n - item.kamenridercraft.kuuga_mighty\n - item.kamenridercraft.kuuga_dragon"), list);

        play.run("/generic_henshin next");
        assertEquals("kamenridercraft:kuuga_mighty", form(play));
        assertEquals(play.host.player.getItemBySlot(EquipmentSlot.HEAD).getItem().getDescriptionId(), "item.kamenridercraft.kuugahead",
                "switching puts the belt's armour on");
    }
}
