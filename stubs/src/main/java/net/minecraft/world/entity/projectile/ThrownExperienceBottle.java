// Stand-in for Minecraft's ThrownExperienceBottle (ThrowableProjectile/ThrowableItemProjectile collapsed): the mod only tests for it with instanceof.
package net.minecraft.world.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ThrownExperienceBottle extends Projectile {
    public ThrownExperienceBottle(EntityType<? extends ThrownExperienceBottle> type, Level level) {
        super(type, level);
    }

    /**
     * Defines no synced item here, unlike the game's throwable item projectiles, which sync the
     * stack.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
