/*
 * Server-side state machine for a drill that stays next to one target, on the side facing its
 * owner, until a kick triggers it or its timer runs out. The spawner calls setup with the owner
 * and target ids. Each server tick then does one of three things: it repositions the drill, counts
 * down the spin after a kick, or counts down the fade before discard. onKickHit deals the damage
 * and switches the drill to the spin countdown. Only the fading flag is synced to clients, where
 * the GeckoLib controller uses it to choose between the fade animation and the spawn-then-spin
 * loop.
 */
package com.example.generichenshin.faiz;

import com.example.generichenshin.GenericHenshinMod;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * 深红电钻：贴在目标外侧，被踢中后对目标造成 5 点魔法伤害，旋转结束后播放消失动画。
 */
public class DeepRedDrillEntity extends Entity implements GeoEntity {

    private static final int MAX_LIFE = 160;

    private static final int DRILL_ANIM_TICKS = 50;

    /** 被踢中后的魔法伤害。 */
    private static final float THROUGH_DAMAGE = 5.0F;

    private static final double TRIGGER_DISTANCE = 3.0;

    /** 消失动画时长。 */
    private static final int FADE_TICKS = 6;
    /**
     * An untriggered drill starts fading once lifeTicks reaches 150, so with the 6-tick fade it is
     * discarded on its 156th server tick.
     */
    private static final int FADE_START_TICKS = 150;
    /**
     * Spin time after a kick is 20 ticks, followed by 6 fade ticks, so a kicked drill is gone 26
     * ticks after onKickHit.
     */
    private static final int HIT_SPIN_TICKS = 20;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    private UUID ownerUUID;
    private UUID targetUUID;
    private int lifeTicks = 0;
    private boolean triggered = false;
    /**
     * This is a shared counter: it first counts the post-kick spin, then is reset to 0 and reused
     * to count the fade ticks.
     */
    private int postTriggerTicks = 0;
    /**
     * Only onKickHit sets this value; the spin phase ends when postTriggerTicks reaches it.
     */
    private int remainingAnimTicks;
    private boolean fading = false;

    /**
     * The flag is static, so the client log line appears once per running game, not once per
     * drill.
     */
    private static boolean clientSideLogged = false;

    public DeepRedDrillEntity(EntityType<?> type, Level level) {
        super(type, level);
        // With physics off, the drill moves only through setPos in tick. With culling off, it
        // keeps rendering even when its box is off-screen.
        this.noPhysics = true;
        this.noCulling = true;
    }

    public UUID getOwnerUUID() { return ownerUUID; }

    /**
     * Call this before the entity is added to the level. If either id is null, the first
     * untriggered tick fails the owner or target lookup and discards the drill.
     */
    public void setup(UUID ownerUUID, UUID targetUUID) {
        this.ownerUUID = ownerUUID;
        this.targetUUID = targetUUID;
    }

    /** 消失动画状态同步。 */
    private static final EntityDataAccessor<Boolean> DATA_FADING =
            SynchedEntityData.defineId(DeepRedDrillEntity.class, EntityDataSerializers.BOOLEAN);

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // The flag starts false, so clients begin with the spawn and spin animations.
        builder.define(DATA_FADING, false);
    }

    @Override
    public void tick() {
        super.tick();

        // Client copies only log once and return. All movement and timing run on the server and
        // reach clients through entity sync and DATA_FADING.
        if (level().isClientSide()) {
            if (!clientSideLogged) {
                clientSideLogged = true;
                GenericHenshinMod.LOGGER.info("DeepRedDrillRender: 客户端实体已创建");
            }
            return;
        }

        if (!(level() instanceof ServerLevel serverLevel)) {
            return;
        }

        // The fade phase is checked first, so a fading drill neither follows its target nor reacts
        // to a missing owner.
        if (fading) {
            postTriggerTicks++;
            if (postTriggerTicks >= FADE_TICKS) {
                GenericHenshinMod.LOGGER.info("DeepRedDrill: {} 消失动画播完，钻头消失", ownerUUID);
                this.discard();
            }
            return;
        }

        // After a kick the drill stops following the target and stays where it was when hit.
        if (triggered) {
            postTriggerTicks++;
            if (postTriggerTicks >= remainingAnimTicks) {
                fading = true;
                // Setting the synced flag is what makes clients switch to drill_fade.
                entityData.set(DATA_FADING, true);
                postTriggerTicks = 0;
                GenericHenshinMod.LOGGER.info("DeepRedDrill: {} 踢中后 1 秒旋转播完，播放消失动画", ownerUUID);
            }
            return;
        }

        // lifeTicks only advances while the drill is untriggered and not fading.
        lifeTicks++;
        if (lifeTicks >= FADE_START_TICKS) {
            fading = true;
            entityData.set(DATA_FADING, true);
            postTriggerTicks = 0;
            GenericHenshinMod.LOGGER.info("DeepRedDrill: {} 10 秒兜底最后 1 秒，播放消失动画", ownerUUID);
            return;
        }

        // The owner must be a living player found in this level; otherwise the drill is removed at
        // once, with no fade.
        Player owner = ownerUUID != null ? serverLevel.getPlayerByUUID(ownerUUID) : null;
        if (owner == null || !owner.isAlive()) {
            this.discard();
            return;
        }

        // The same rule applies to the target: anything that is not a living entity, or is dead,
        // removes the drill.
        Entity target = targetUUID != null ? serverLevel.getEntity(targetUUID) : null;
        if (!(target instanceof LivingEntity living) || !living.isAlive()) {
            this.discard();
            return;
        }

        // 持续贴在目标外侧。
        Vec3 toPlayer = owner.position().subtract(living.position());
        Vec3 horizontal = new Vec3(toPlayer.x, 0.0, toPlayer.z).normalize();
        double side = living.getBbWidth() * 0.5 + 0.45;
        Vec3 pos = living.position().add(horizontal.x * side, living.getBbHeight() * 0.6, horizontal.z * side);
        this.setPos(pos.x, pos.y, pos.z);
        // The yaw points the model along the target-to-owner line. A horizontal of (0,0,1) gives 0
        // degrees; (1,0,0) gives atan2(-1,0), which is -90 degrees.
        float yaw = (float) Math.toDegrees(Math.atan2(-horizontal.x, horizontal.z));
        this.setYRot(yaw);
    }

    /** 骑士踢命中钻头：对目标造成 5 点魔法伤害。 */
    public void onKickHit(ServerLevel serverLevel, Player attacker) {
        // Later kicks are ignored once the drill is triggered, so its damage lands only once.
        if (triggered) return;
        triggered = true;
        postTriggerTicks = 0;
        remainingAnimTicks = HIT_SPIN_TICKS;

        // If the target is gone or dead, damage is skipped, but the drill still plays the sound,
        // spin and fade.
        Entity target = targetUUID != null ? serverLevel.getEntity(targetUUID) : null;
        if (target instanceof LivingEntity living && living.isAlive()) {
            living.hurt(attacker.damageSources().magic(), THROUGH_DAMAGE);
            FaizKickParticles.spawnHitSymbolBehind(serverLevel, living, attacker.position());
        }

        // The sound is centered one block above the drill; passing null as the player lets every
        // nearby player hear it.
        serverLevel.playSound(null, getX(), getY() + 1.0, getZ(), SoundEvents.DRAGON_FIREBALL_EXPLODE, SoundSource.NEUTRAL, 1.0F, 1.0F);

        GenericHenshinMod.LOGGER.info("DeepRedDrill: {} 骑士踢命中 -> 5 点魔法伤害，钻头播完剩余动画后消失",
                attacker.getName().getString());
    }

    public UUID getTargetUUID() { return targetUUID; }
    public boolean isTriggered() { return triggered; }

    /* ---------- GeckoLib ---------- */

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Zero transition ticks make the switch to drill_fade immediate; the lambda re-reads
        // DATA_FADING each time the controller evaluates it.
        controllers.add(new AnimationController<>(this, "drill", 0, state -> {
            if (entityData.get(DATA_FADING)) {
                state.setAndContinue(RawAnimation.begin().thenPlay("drill_fade"));
            } else {
                // drill_spawn plays once, then drill_spin loops until the synced flag turns true.
                state.setAndContinue(RawAnimation.begin().thenPlay("drill_spawn").thenLoop("drill_spin"));
            }
            return PlayState.CONTINUE;
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }

    @Override
    protected void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        // A missing id stays null, which makes the next untriggered, non-fading tick discard the
        // drill.
        if (tag.hasUUID("Owner")) ownerUUID = tag.getUUID("Owner");
        if (tag.hasUUID("Target")) targetUUID = tag.getUUID("Target");
        lifeTicks = tag.getInt("LifeTicks");
        triggered = tag.getBoolean("Triggered");
        fading = tag.getBoolean("Fading");
        // The synced flag is set again so clients resume with the fade animation after a reload.
        if (fading) entityData.set(DATA_FADING, true);
    }

    @Override
    protected void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        if (ownerUUID != null) tag.putUUID("Owner", ownerUUID);
        if (targetUUID != null) tag.putUUID("Target", targetUUID);
        tag.putInt("LifeTicks", lifeTicks);
        tag.putBoolean("Triggered", triggered);
        tag.putBoolean("Fading", fading);
    }

    /**
     * Because it is not pickable, aiming and interaction rays skip the drill; because it is not
     * pushable, other entities do not shove it.
     */
    @Override public boolean isPickable() { return false; }
    @Override public boolean isPushable() { return false; }
    /**
     * The argument is a squared distance, so the drill renders only within 64 blocks (64 × 64 =
     * 4096).
     */
    @Override public boolean shouldRenderAtSqrDistance(double distance) { return distance < 64.0 * 64.0; }
}
