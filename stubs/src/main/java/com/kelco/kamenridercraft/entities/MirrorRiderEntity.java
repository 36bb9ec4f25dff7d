// Stand-in for one of the rider mod's rider mobs: a monster in its rider suit that targets the nearest player (kamenridercraft:mirror_rider).
package com.kelco.kamenridercraft.entities;

import com.kelco.kamenridercraft.item.base_items.RiderDriverItem;
import com.kelco.kamenridercraft.item.heisei_phase_1.RyukiRiderItems;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Like the rider mod's rider mobs it is made wearing its rider suit (Knight's belt and armour). Every
 * 10 ticks it targets the nearest living, non-creative player within 16 blocks (or none).
 */
public class MirrorRiderEntity extends Monster {
    private static final double TARGET_RANGE = 16.0;

    public MirrorRiderEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        RiderDriverItem belt = (RiderDriverItem) RyukiRiderItems.V_BUCKLE_KNIGHT.get();
        setItemSlot(EquipmentSlot.FEET, new ItemStack(belt));
        setItemSlot(EquipmentSlot.HEAD, new ItemStack(belt.helmet));
        setItemSlot(EquipmentSlot.CHEST, new ItemStack(belt.chestplate));
        setItemSlot(EquipmentSlot.LEGS, new ItemStack(belt.leggings));
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide() || tickCount % 10 != 0) return;
        Player nearest = null;
        double best = TARGET_RANGE * TARGET_RANGE;
        for (Player player : level().getEntitiesOfClass(Player.class, getBoundingBox().inflate(TARGET_RANGE),
                p -> p.isAlive() && !p.isSpectator() && !p.isCreative())) {
            double distance = distanceToSqr(player);
            if (distance <= best) {
                best = distance;
                nearest = player;
            }
        }
        setTarget(nearest);
    }
}
