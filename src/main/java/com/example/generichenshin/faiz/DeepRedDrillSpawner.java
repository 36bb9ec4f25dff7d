/*
 * Called at the start of a kick to attach drills to up to three living targets in front of the
 * player within 10 blocks. Candidates come from the player's box grown by 10 and are filtered to a
 * true 10-block sphere and a forward cone. They are then sorted nearest first, and the first three
 * each get a drill placed and aimed the same way DeepRedDrillEntity.tick places it. The owner and
 * target ids passed to setup are what keep each drill alive afterwards.
 */
package com.example.generichenshin.faiz;

import com.example.generichenshin.GenericHenshinMod;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** 踢击开始时为前方最近的目标生成深红电钻。 */
public final class DeepRedDrillSpawner {

    private static final double LOCK_RANGE = 10.0;
    /**
     * This is the minimum cosine between the look vector and the direction to the target. A value
     * of 0.34 allows roughly 70 degrees off the look direction, and pitch counts because both
     * vectors are 3D.
     */
    private static final double FRONT_DOT = 0.34;

    private DeepRedDrillSpawner() {}

    public static void trySpawn(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }

        Vec3 look = player.getLookAngle().normalize();
        // The grown box reaches beyond 10 blocks at its corners, which is why the exact length
        // check follows. For example, a target offset by (8, 0, 8) is inside the box but about
        // 11.3 blocks away, so it is skipped.
        AABB box = player.getBoundingBox().inflate(LOCK_RANGE);
        List<LivingEntity> candidates = level.getEntitiesOfClass(LivingEntity.class, box, e -> {
            // The filter excludes the kicking player, dead entities, anything isAlliedTo reports
            // as allied, and creative-mode players.
            if (e == player || !e.isAlive() || e.isAlliedTo(player)) return false;
            if (e instanceof Player p && p.isCreative()) return false;
            return true;
        });

        List<LivingEntity> frontTargets = new ArrayList<>();
        for (LivingEntity target : candidates) {
            Vec3 to = target.position().subtract(player.position());
            if (to.length() > LOCK_RANGE) continue;
            if (to.normalize().dot(look) < FRONT_DOT) continue;
            frontTargets.add(target);
        }

        if (frontTargets.isEmpty()) {
            GenericHenshinMod.LOGGER.info("DeepRedDrill: {} 踢击开始，前方 10 格未锁定目标，不生成钻头",
                    player.getName().getString());
            return;
        }

        // Squared distance gives the same ordering without square roots; List.sort is stable, so
        // ties keep their list order.
        frontTargets.sort(Comparator.comparingDouble(e -> e.position().distanceToSqr(player.position())));
        // At most three drills are created, one per target.
        int count = Math.min(3, frontTargets.size());
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < count; i++) {
            LivingEntity target = frontTargets.get(i);
            DeepRedDrillEntity drill = new DeepRedDrillEntity(GenericHenshinMod.DEEP_RED_DRILL.get(), level);
            // Placement matches the entity's tick, so each drill appears already in position
            // instead of jumping on its first tick.
            Vec3 toPlayer = player.position().subtract(target.position());
            Vec3 horizontal = new Vec3(toPlayer.x, 0.0, toPlayer.z).normalize();
            double side = target.getBbWidth() * 0.5 + 0.45;
            drill.setPos(target.getX() + horizontal.x * side, target.getY() + target.getBbHeight() * 0.6, target.getZ() + horizontal.z * side);
            float yaw = (float) Math.toDegrees(Math.atan2(-horizontal.x, horizontal.z));
            drill.setYRot(yaw);
            drill.setYHeadRot(yaw);
            drill.setYBodyRot(yaw);
            // Without these ids, the drill would discard itself on its first server tick.
            drill.setup(player.getUUID(), target.getUUID());
            level.addFreshEntity(drill);
            // Names are comma-separated for the single summary log line.
            if (!names.isEmpty()) names.append(", ");
            names.append(target.getName().getString());
        }
        GenericHenshinMod.LOGGER.info("DeepRedDrill: {} 锁定最近 {} 个目标 [{}]，生成深红电钻",
                player.getName().getString(), count, names);
    }
}
