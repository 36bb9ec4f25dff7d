// Stand-in for one of the rider mod's rider mobs: a monster that targets the nearest player (kamenridercraft:mirror_rider).
package com.kelco.kamenridercraft.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** Every 10 ticks it targets the nearest living, non-creative player within 16 blocks (or none). */
public class MirrorRiderEntity extends Monster {
    private static final double TARGET_RANGE = 16.0;

    public MirrorRiderEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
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
