/*
 * Moves a non-colliding marker from in front of its owner to a point just behind them and then
 * tells BladeHenshinController it has arrived. Movement runs only on the server; the owner is
 * looked up by UUID each tick, and a missing or dead owner discards the entity without telling the
 * controller. Arrival or reaching MAX_LIFE both call onEffectReach and despawn, and the owner UUID
 * and tick count are saved to NBT.
 */
package com.example.generichenshin.blade;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Effect entity that flies toward a point behind its owner and,
 * on arrival or when its lifetime runs out, triggers the armor summon
 * and despawns.
 */
public class BladeHenshinEffectEntity extends Entity {

    /**
     * Blocks moved per tick. Example: a straight run of 3.2 blocks, from 2.2 ahead to 1.0 behind,
     * takes 9 steps, so arrival is seen on the 10th tick, before the 12-tick limit, provided the
     * owner does not turn.
     */
    private static final double SPEED = 0.35;
    private static final int MAX_LIFE = 12;
    /**
     * Compared against the squared distance, so the arrival threshold is 0.1225.
     */
    private static final double REACH_DIST = 0.35;
    private static final double SPAWN_DIST = 2.2;
    private static final double PASS_DIST = 1.0;

    private UUID ownerUUID;
    private int lifeTicks;

    public BladeHenshinEffectEntity(EntityType<?> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.noCulling = true;
    }

    public void setup(UUID ownerUUID) {
        this.ownerUUID = ownerUUID;
    }

    @Override
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {}

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) return;

        if (!(level() instanceof ServerLevel sl)) return;

        // A null UUID, meaning setup was never called, is treated like an absent owner.
        ServerPlayer owner = ownerUUID != null ? sl.getServer().getPlayerList().getPlayer(ownerUUID) : null;
        if (owner == null || !owner.isAlive()) { discard(); return; }

        // Counted before the arrival check, so the timeout fires on the 12th server tick even if
        // the target moves away.
        lifeTicks++;
        // Timer fallback: despawn and let onEffectReach handle armor summon
        if (lifeTicks >= MAX_LIFE) {
            BladeHenshinController.onEffectReach(owner);
            discard(); return;
        }

        Vec3 look = horizontalLook(owner);
        // The target follows the owner each tick and sits one block up, matching the height used
        // by spawnPosition.
        Vec3 target = owner.position().add(look.scale(-PASS_DIST)).add(0, 1.0, 0);
        Vec3 pos = position();
        Vec3 diff = target.subtract(pos);
        double dist = diff.lengthSqr();

        if (dist < REACH_DIST * REACH_DIST) {
            BladeHenshinController.onEffectReach(owner);
            discard(); return;
        }

        // Normalising is well defined here because the distance is at least the reach threshold; a
        // final step may overshoot and is corrected on the next tick.
        Vec3 step = diff.normalize().scale(SPEED);
        setPos(pos.x + step.x, pos.y + step.y, pos.z + step.z);
        setYRot(owner.getYRot());
    }

    public static Vec3 spawnPosition(ServerPlayer owner) {
        Vec3 look = horizontalLook(owner);
        return owner.position().add(look.scale(SPAWN_DIST)).add(0, 1.0, 0);
    }

    /**
     * Converts yaw in degrees to a unit vector on the XZ plane: yaw 0 gives (0, 0, 1) and yaw 90
     * gives (-1, 0, 0).
     */
    private static Vec3 horizontalLook(ServerPlayer owner) {
        float rad = owner.getYRot() * (float) Math.PI / 180.0F;
        return new Vec3(-Math.sin(rad), 0, Math.cos(rad));
    }

    // === NBT ===

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.hasUUID("Owner")) ownerUUID = tag.getUUID("Owner");
        lifeTicks = tag.getInt("LifeTicks");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (ownerUUID != null) tag.putUUID("Owner", ownerUUID);
        tag.putInt("LifeTicks", lifeTicks);
    }

    @Override public boolean isPickable() { return false; }
    @Override public boolean isPushable() { return false; }
    /**
     * Renders only within 64 blocks, compared as a squared distance of 4096.
     */
    @Override public boolean shouldRenderAtSqrDistance(double d) { return d < 64.0 * 64.0; }
}
