package com.example.generichenshin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import org.junit.jupiter.api.Test;

/** Job 4: the next-form key switches the belt's form by a tap or by hold and scroll, with the preview HUD. */
class FormSwitchTest {
    /** The form set into the worn belt's slot 1, "" when none was set. */
    static String form(Play play) {
        // CompoundTag.getString gives "" for a missing key, so a belt with data but no slot 1 also
        // reads "".
        CustomData data = play.host.player.getItemBySlot(EquipmentSlot.FEET).get(DataComponents.CUSTOM_DATA);
        return data == null ? "" : data.copyTag().getString("form_slot_1");
    }

    static boolean carries(Play play, String id) {
        // getContainerSize covers the main slots, the armour and the offhand, so a worn or
        // off-hand item counts.
        for (int i = 0; i < play.host.player.getInventory().getContainerSize(); i++) {
            ItemStack stack = play.host.player.getInventory().getItem(i);
            if (!stack.isEmpty() && BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().equals(id)) return true;
        }
        return false;
    }

    @Test
    void nextFormKeyTapAndHoldScrollSwitchTheForm() {
        Play play = new Play();
        // The forms are Mighty (the base form), then Dragon and Pegasus as they are used. Pegasus
        // is last, so the tap wraps round to Mighty.
        play.run("give kamenridercraft:arcle feet", "key key.generic_henshin.henshin", "tick 120",
                "give kamenridercraft:kuuga_dragon", "use", "give kamenridercraft:kuuga_pegasus", "use", "tick 2");
        // The default settings want Ctrl held with the next-form key.
        String tap = play.run("ctrl on", "key key.generic_henshin.next_form", "tick", "status");
        assertEquals("kamenridercraft:kuuga_mighty", form(play), "the tap goes from the last form round to the first");
        assertTrue(tap.contains("hud item kamenridercraft:kuuga_mighty") && tap.contains("hud item kamenridercraft:kuuga_dragon")
                && tap.contains("hud item kamenridercraft:kuuga_pegasus"), "the preview HUD shows the synced form list: " + tap);

        // The next switch waits out the default switch cooldown of 40 ticks.
        String scroll = play.run("tick 40", "hold key.generic_henshin.next_form", "tick", "scroll -1", "tick", "status",
                "release key.generic_henshin.next_form", "tick", "ctrl off");
        // The selected form is drawn at 0,0. Scrolling -1 from Mighty selects Dragon.
        assertTrue(scroll.contains("hud item kamenridercraft:kuuga_dragon at 0,0"), "the scroll moves the preview: " + scroll);
        assertEquals("kamenridercraft:kuuga_dragon", form(play), "the release switches to the previewed form");
        // The scroll must not move the selected hotbar slot away from 0.
        assertEquals(0, play.host.player.getInventory().selected, "the scroll is kept from the hotbar");
        assertTrue(carries(play, "kamenridercraft:dragon_rod"), "the new form's weapon is given");
    }
}
