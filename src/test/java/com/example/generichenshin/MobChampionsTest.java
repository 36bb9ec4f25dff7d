/*
 * Spawns rider mobs through the host and reads their equipment as registry ids. The first rider
 * must hold an iron sword yet wear kamenridercraft pieces in all four armour slots, with a belt
 * other than v_buckle_knight. The player is then given high attack damage and kills champions, one
 * attack each, collecting nearby drops until one counts as rare; both static helpers are also used
 * by the protection-off test.
 */
package com.example.generichenshin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import org.junit.jupiter.api.Test;

/** Job 14: champion rider mobs keep their KRC suit against Mob Champions' armour, get a KRC belt, and drop rare KRC items. */
class MobChampionsTest {
    /**
     * Parses the id from the "spawned #" output and casts to Mob; an entity that is not a Mob
     * throws ClassCastException.
     */
    static Mob spawn(Play play) {
        String out = play.run("spawn kamenridercraft:mirror_rider");
        return (Mob) play.host.level.getEntity(Integer.parseInt(out.replaceAll("(?s).*spawned #(\\d+).*", "$1")));
    }

    /**
     * Returns the registry id of the item in the slot; an empty slot gives minecraft:air.
     */
    static String id(Mob mob, EquipmentSlot slot) {
        return BuiltInRegistries.ITEM.getKey(mob.getItemBySlot(slot).getItem()).toString();
    }

    @Test
    void championRiderKeepsKrcArmourGetsABeltAndDropsRareItems() {
        Play play = new Play();
        Mob rider = spawn(play);
        assertEquals("minecraft:iron_sword", id(rider, EquipmentSlot.MAINHAND), "made a champion and dressed by Mob Champions");
        for (EquipmentSlot slot : List.of(EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET)) {
            assertTrue(id(rider, slot).startsWith("kamenridercraft:"), slot + ": " + id(rider, slot));
        }
        assertNotEquals("kamenridercraft:v_buckle_knight", id(rider, EquipmentSlot.FEET), "the link's belt stays on");

        // a strong player (the host has no weapon) kills champions until one drops a rare item
        play.host.player.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(100);
        List<String> rare = new ArrayList<>();
        // Stops at the first rare drop or after 100 kills; pass 0 reuses the rider already checked
        // above.
        for (int i = 0; i < 100 && rare.isEmpty(); i++) {
            Mob mob = i == 0 ? rider : spawn(play);
            play.run("attack " + mob.getId());
            // Base damage 100 must kill each rider in one attack; a survivor fails here.
            assertFalse(mob.isAlive());
            // Only live item entities within one block of the dead mob's box are counted.
            for (ItemEntity drop : play.host.level.getEntitiesOfClass(ItemEntity.class, mob.getBoundingBox().inflate(1), e -> e.isAlive())) {
                String id = BuiltInRegistries.ITEM.getKey(drop.getItem().getItem()).toString();
                // Ids starting with kamenridercraft:knight are not counted; any other
                // kamenridercraft item is a rare drop.
                if (id.startsWith("kamenridercraft:") && !id.startsWith("kamenridercraft:knight")) rare.add(id);
                // Each drop is discarded so it is not counted again near a later kill.
                drop.discard();
            }
        }
        assertFalse(rare.isEmpty(), "no rare drop in 100 champion kills");
    }
}
