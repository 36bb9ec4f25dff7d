/*
 * Henshins with ten belts in turn on one Play session. For each belt it checks the sequence's
 * output, the temporary prop held 20 ticks in, and after 300 more ticks the armour, helmet and
 * used belt, with the prop gone. A second table sets up the hands before a henshin, optionally
 * drops, scrolls or swaps 5 ticks in, and then counts one item to see what was given back. The id
 * helper marks props with " temp" so both tables can tell them from real items.
 */
package com.example.generichenshin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.generichenshin.compat.KrcCompat;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** Job 2: with a rider belt on the feet, the henshin key runs that rider's sequence and ends in the armour. */
class HenshinTest {
    static String id(ItemStack stack) {
        // An empty stack gives ""; the " temp" suffix comes only from a true generic_henshin_temp
        // flag in custom data, so a prop reads as its id followed by " temp".
        return stack.isEmpty() ? "" : BuiltInRegistries.ITEM.getKey(stack.getItem()).toString()
                + (stack.has(DataComponents.CUSTOM_DATA) && stack.get(DataComponents.CUSTOM_DATA).copyTag().getBoolean("generic_henshin_temp") ? " temp" : "");
    }

    static String worn(ServerPlayer p) {
        return id(p.getItemBySlot(EquipmentSlot.HEAD)) + " " + id(p.getItemBySlot(EquipmentSlot.CHEST)) + " " + id(p.getItemBySlot(EquipmentSlot.LEGS));
    }

    @Test
    void henshinKeyRunsEachRidersSequence() {
        // belt, what its sequence prints, the temporary prop in that hand 20 ticks in, the helmet it ends in
        String[][] riders = {
            {"arcle", "[anim] #1 kuuga.henshin", "", "kuugahead"},
            {"alter_ring", "[anim] #1 agito_henshin1", "", "agitohead"},
            {"v_buckle_ryuki", "[anim] #1 ryuki_henshin", "", "ryukihead"},
            {"v_buckle_knight", "", "", "knighthead"},
            {"faiz_driver", "[sound] kamenridercraft:faiz_standing_by", "main kamenridercraft:faiz_phone", "faizhead"},
            {"blay_buckle", "generic_henshin:blade_henshin_effect\n[sound] minecraft:block.conduit.activate", "off kamenridercraft:change_beetle", "bladehead"},
            {"kabuto_zecter", "generic_henshin:kabuto_zecter\n[sound] kamenridercraft:kabuto_zecter_appear\n[sound] kamenridercraft:cast_off_start\n[anim] #1 kabuto_henshin",
                "main generic_henshin:kabuto_zecter", "kabutohead"},
            {"ziku_driver_zi_o", "[anim] #1 zio_henshin", "", "zi_o_head"},
            {"typhoon", "[anim] #1 kamenrider_ichigo_henshin", "", "ichigohead"},
            {"decadriver", "[sound] kamenridercraft:decadriver_standby", "main kamenridercraft:decade_card", "decadehead"},
        };
        Play play = new Play();
        ServerPlayer p = play.host.player;
        for (String[] r : riders) {
            String out = play.run("give kamenridercraft:" + r[0] + " feet", "key key.generic_henshin.henshin", "tick 20");
            // Neither closing sound may appear in the first 20 ticks, so the hand check below runs
            // while the sequence is still going.
            assertFalse(out.contains("[sound] kamenridercraft:decade_henshin") || out.contains("[sound] kamenridercraft:zecter_henshin"),
                    r[0] + ": the last sound of the sequence comes 35 ticks in or later: " + out);
            String hands = id(p.getMainHandItem()) + " " + id(p.getOffhandItem());
            if (r[2].isEmpty()) assertFalse(hands.contains("temp"), r[0] + " holds " + hands);
            else assertEquals(r[2].substring(r[2].indexOf(' ') + 1) + " temp", id(r[2].startsWith("off") ? p.getOffhandItem() : p.getMainHandItem()));
            // The output is appended rather than replaced, so r[1] can still match text printed in
            // the first 20 ticks.
            out += play.run("tick 300");
            assertTrue(out.contains(r[1]), r[0] + ": " + out);
            assertTrue(KrcCompat.isTransformed(p), r[0] + " armour: " + worn(p));
            assertEquals("kamenridercraft:" + r[3], id(p.getItemBySlot(EquipmentSlot.HEAD)));
            assertTrue(KrcCompat.isBeltUsed(p.getItemBySlot(EquipmentSlot.FEET)), r[0] + " belt used");
            hands = id(p.getMainHandItem()) + " " + id(p.getOffhandItem());
            assertFalse(hands.contains("temp"), r[0] + " prop taken back: " + hands);
        }
        // Checked once after the loop, when the decadriver was the last belt used.
        assertTrue(FormSwitchTest.carries(play, "kamenridercraft:ride_booker"), "Decade's form weapon is given");

        // What the hands held comes back once: a prop already in hand is kept, a sword dropped before the Zecter
        // reaches the hand is not copied back, the item of a slot switched to before it comes is kept, and swapping
        // hands during Blade's henshin keeps both items.
        String[][] handCases = {
            {"give kamenridercraft:decade_card|give kamenridercraft:decadriver feet", "", "kamenridercraft:decade_card 1"},
            {"give kamenridercraft:faiz_phone|give kamenridercraft:faiz_driver feet", "", "kamenridercraft:faiz_phone 1"},
            {"give minecraft:iron_sword|give kamenridercraft:kabuto_zecter feet", "drop", "minecraft:iron_sword 0"},
            {"give minecraft:iron_sword|scroll -1|give minecraft:barrier|scroll 1|give kamenridercraft:kabuto_zecter feet", "scroll -1",
                "minecraft:barrier 1"},
            {"give minecraft:iron_sword|give minecraft:barrier offhand|give kamenridercraft:blay_buckle feet", "swap hands", "minecraft:iron_sword 1"},
        };
        for (String[] c : handCases) {
            // The 36 main slots and the offhand are cleared and slot 0 is selected, so counts from
            // earlier cases do not carry over.
            for (int i = 0; i < 36; i++) p.getInventory().setItem(i, ItemStack.EMPTY);
            p.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
            p.getInventory().selected = 0;
            play.run(c[0].split("\\|"));
            play.run("key key.generic_henshin.henshin", "tick 5");
            // The hands are swapped directly on the stacks, 5 ticks into Blade's sequence, rather
            // than through a command.
            if (c[1].equals("swap hands")) {
                ItemStack main = p.getMainHandItem();
                p.setItemSlot(EquipmentSlot.MAINHAND, p.getOffhandItem());
                p.setItemSlot(EquipmentSlot.OFFHAND, main);
            } else if (!c[1].isEmpty()) play.run(c[1]);
            play.run("tick 120");
            String[] want = c[2].split(" ");
            // want holds an id and a count; for example, "minecraft:iron_sword 0" means a sword
            // dropped during the sequence must not be put back into the inventory.
            assertEquals(Integer.parseInt(want[1]), p.getInventory().countItem(BuiltInRegistries.ITEM.get(ResourceLocation.parse(want[0]))),
                    c[0] + " / " + c[1] + ": " + want[0]);
        }
    }
}
