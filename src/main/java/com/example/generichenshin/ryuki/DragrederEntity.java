/*
 * Runs a server-driven companion entity whose behaviour depends on a synced mode integer. Each
 * server tick counts lifeTicks toward a lifetime for that mode and looks up the owner by UUID. In
 * summon mode it then moves beside a resolved target and damages living entities near it. In the
 * other modes it snaps onto the owner, and advent mode also damages entities nearby. Mode and the
 * flyaway flag live in synced entity data, so the client-side animation controller can pick clips
 * without running the tick logic. Owner, mode and tick count are saved to NBT; the flyaway flag is
 * derived again from the tick count.
 */
package com.example.generichenshin.ryuki;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.KrcCompat;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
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
 * 龙骑契约龙 Dragreder：GeckoLib 动画实体，绑定主人并在服务端跟随移动。
 *
 * <p>契约模式（{@link #isAdvent()}=true）：与主人重合，转 3 圈期间对周围生物造成 3 点魔法伤害，随后飞远消失。</p>
 * <p>Final Vent 模式：跟随主人，存在期满后消失。</p>
 * <p>召唤模式：停在主人当前目标处，对周围生物造成 3 点魔法伤害，每次命中为主人 +3 能量。</p>
 */
public class DragrederEntity extends Entity implements GeoEntity {

    /** 契约龙转 3 圈的时长（tick），之后进入飞远阶段。 */
    private static final int ADVENT_LIFE = 90;
    /**
     * Extra ticks after ADVENT_LIFE before removal, so an advent dragon is discarded once
     * lifeTicks reaches 90 + 20 = 110.
     */
    private static final int ADVENT_FLYAWAY_TICKS = 20;
    /**
     * Lifetime in ticks for final-vent mode, counted by the same lifeTicks field.
     */
    private static final int FINAL_VENT_LIFE = 170;

    /** 召唤模式的生命周期（30 秒）。 */
    private static final int SUMMON_LIFE = 600;
    /**
     * Added to each side of the dragon's bounding box when collecting summon-mode victims.
     */
    private static final double SUMMON_HIT_RANGE = 2.5;
    /**
     * Added to each side of the owner's bounding box when looking for mobs that target the owner.
     */
    private static final double SUMMON_SEARCH_RANGE = 16.0;
    /**
     * Horizontal offset from the target, on the side away from the owner.
     */
    private static final double SUMMON_HOVER_DIST = 2.0;

    public static final int MODE_ADVENT = 0;
    public static final int MODE_FINAL = 1;
    public static final int MODE_SUMMON = 2;

    /**
     * Synced because registerControllers reads the mode on the client, where tick does nothing; it
     * stays advent until setup or loaded data changes it.
     */
    private static final EntityDataAccessor<Integer> DATA_MODE =
            SynchedEntityData.defineId(DragrederEntity.class, EntityDataSerializers.INT);

    /**
     * Synced for the same reason; it is not saved, and tick sets it again from lifeTicks after a
     * reload.
     */
    private static final EntityDataAccessor<Boolean> DATA_FLYAWAY =
            SynchedEntityData.defineId(DragrederEntity.class, EntityDataSerializers.BOOLEAN);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Kept only in this field, outside the synced data, so it is set on the server by setup or by
     * loading saved data.
     */
    private UUID ownerUUID;
    /**
     * Server tick counter, incremented before each lifetime comparison and saved as "LifeTicks".
     */
    private int lifeTicks;

    /**
     * noPhysics turns off collision when the entity moves, and noCulling stops the renderer from
     * skipping it when its box is outside the view frustum.
     */
    public DragrederEntity(EntityType<?> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.noCulling = true;
    }

    public UUID getOwnerUUID() {
        return ownerUUID;
    }

    public int getMode() {
        return entityData.get(DATA_MODE);
    }

    public boolean isAdvent() {
        return getMode() == MODE_ADVENT;
    }

    /**
     * The summon service calls this before addFreshEntity; with no owner set, the first server
     * tick discards the entity.
     */
    public void setup(UUID owner, int mode) {
        this.ownerUUID = owner;
        this.entityData.set(DATA_MODE, mode);
    }

    @Override
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
        builder.define(DATA_MODE, MODE_ADVENT);
        builder.define(DATA_FLYAWAY, false);
    }

    /** 是否处于契约龙的飞远阶段。 */
    public boolean isFlyaway() {
        return entityData.get(DATA_FLYAWAY);
    }

    @Override
    public void tick() {
        super.tick();
        // Clients only animate from synced data; all movement, damage and lifetime logic runs here
        // on the server.
        if (this.level().isClientSide()) return;
        if (!(this.level() instanceof net.minecraft.server.level.ServerLevel sl)) return;

        // Example: final mode gives 170 and summon mode gives 600; advent mode uses its own
        // two-stage check below instead.
        int maxLife = getMode() == MODE_ADVENT ? ADVENT_LIFE
                : (getMode() == MODE_FINAL ? FINAL_VENT_LIFE : SUMMON_LIFE);

        // 契约龙：转完 3 圈后再留 20 tick 飞远，然后消失。
        if (getMode() == MODE_ADVENT) {
            // Because of the pre-increment, lifeTicks is 1 on the first tick, so an advent dragon
            // is removed on its 110th server tick.
            if (++lifeTicks >= ADVENT_LIFE + ADVENT_FLYAWAY_TICKS) {
                GenericHenshinMod.LOGGER.info("Dragreder: {} 契约龙转 3 圈 + 飞远演出结束，消失", ownerUUID);
                this.discard();
                return;
            }
            // The !isFlyaway test flips the flag once, at lifeTicks 90; after that the damage loop
            // below stops and the client switches clips.
            if (lifeTicks >= ADVENT_LIFE && !isFlyaway()) {
                entityData.set(DATA_FLYAWAY, true);
                GenericHenshinMod.LOGGER.info("Dragreder: {} 契约龙转完 3 圈，飞远消失", ownerUUID);
            }
        } else if (++lifeTicks >= maxLife) {
            // Non-advent modes end here before any owner lookup, e.g. a summon dragon on its 600th
            // tick.
            GenericHenshinMod.LOGGER.info("Dragreder: {} 召唤龙存在期满（{} tick，mode={}），消失",
                    ownerUUID, maxLife, getMode());
            this.discard();
            return;
        }

        // This runs after the lifetime step, so expiry is logged first; an owner who is not in
        // this level or is dead removes the dragon at once.
        Player owner = ownerUUID != null ? sl.getPlayerByUUID(ownerUUID) : null;
        if (owner == null || !owner.isAlive()) {
            this.discard();
            return;
        }

        // 召唤模式：停在当前目标背对主人的一侧
        if (getMode() == MODE_SUMMON) {
            // The target is resolved again every tick, so the dragon moves to a new target as soon
            // as the owner hits something else.
            LivingEntity target = resolveSummonTarget(sl, owner);
            if (target != null) {
                // dir points from target to owner, so subtracting it puts the dragon behind the
                // target: owner at x 0 and target at x 10 give dir.x -1 and a dragon x of 12. The
                // Y part of dir is unused, so a height difference shortens the offset below 2. The
                // height is 0.6 of the target's, e.g. 1.2 above the feet for a 2-block mob.
                Vec3 dir = owner.position().subtract(target.position()).normalize();
                this.moveTo(target.getX() - dir.x * SUMMON_HOVER_DIST,
                        target.getY() + target.getBbHeight() * 0.6,
                        target.getZ() - dir.z * SUMMON_HOVER_DIST,
                        owner.getYRot(), owner.getXRot());
                this.setYHeadRot(owner.getYRot());
                this.setYBodyRot(owner.getYRot());
                // 命中判定：范围内的生物（除主人和创造模式玩家）→ 3 点魔法伤害 + 增能
                for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class,
                        this.getBoundingBox().inflate(SUMMON_HIT_RANGE),
                        le -> le != owner && le.isAlive() && !(le instanceof Player p && p.isCreative()))) {
                    // hurt returns false while the victim is still in its post-hit invulnerability
                    // window, so energy and particles follow landed hits, not every tick a victim
                    // stays in range.
                    if (e.hurt(this.damageSources().magic(), 3.0f)) {
                        if (owner instanceof ServerPlayer sp) {
                            // Adds 3 to the attribute's base value per landed hit; a missing
                            // attribute skips the gain without stopping the loop.
                            AttributeInstance energy = sp.getAttribute(KrcCompat.getAbilityMeterAttribute());
                            if (energy != null) energy.setBaseValue(energy.getBaseValue() + 3.0);
                        }
                        sl.sendParticles(ParticleTypes.EXPLOSION,
                                e.getX(), e.getY() + 1.0, e.getZ(), 8, 0.3, 0.3, 0.3, 0.1);
                        // Skips building name strings when debug logging is off; continue only
                        // skips the log call.
                        if (!GenericHenshinMod.LOGGER.isDebugEnabled()) continue;
                        GenericHenshinMod.LOGGER.debug("Dragreder: {} 召唤龙攻击 {} -> 3 点魔法伤害",
                                owner.getName().getString(), e.getName().getString());
                    }
                }
            } else {
                // 无目标：停在主人上方
                this.moveTo(owner.getX(), owner.getY() + 1.5, owner.getZ(),
                        owner.getYRot(), owner.getXRot());
                this.setYHeadRot(owner.getYRot());
                this.setYBodyRot(owner.getYRot());
            }
            // Summon mode never reaches the overlap and advent damage code below.
            return;
        }

        // 其余模式：与主人重合
        this.moveTo(owner.getX(), owner.getY(), owner.getZ(), owner.getYRot(), owner.getXRot());
        this.setYHeadRot(owner.getYRot());
        this.setYBodyRot(owner.getYRot());

        // 契约龙转圈期间持续对周围生物造成伤害
        if (getMode() == MODE_ADVENT && !isFlyaway()) {
            // Uses the same 2.5 inflation as summon mode but grants no energy, and only runs
            // before flyaway starts.
            for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class,
                    this.getBoundingBox().inflate(2.5),
                    le -> le != owner && le.isAlive() && !(le instanceof Player p && p.isCreative()))) {
                if (e.hurt(this.damageSources().magic(), 3.0f)) {
                    sl.sendParticles(ParticleTypes.EXPLOSION,
                            e.getX(), e.getY() + 1.0, e.getZ(), 12, 0.3, 0.3, 0.3, 0.1);
                    if (!GenericHenshinMod.LOGGER.isDebugEnabled()) continue;
                    GenericHenshinMod.LOGGER.debug("Dragreder: {} 契约龙碰撞 {} -> 3 点魔法伤害",
                            owner.getName().getString(), e.getName().getString());
                }
            }
        }
    }

    /**
     * 解析召唤模式的目标：优先主人最近攻击的非玩家生物（32 格内）；
     * 若无，取主人 16 格范围内正在锁定主人的生物中最近一只。
     */
    private LivingEntity resolveSummonTarget(ServerLevel sl, Player owner) {
        // Players are excluded, and the mob must be within 32 blocks, since 1024 is 32 squared.
        LivingEntity last = owner.getLastHurtMob();
        if (last != null && last.isAlive() && !(last instanceof Player)
                && last.distanceToSqr(owner) < 1024.0) {
            return last;
        }
        // Fallback: mobs in a box 16 blocks larger on each side of the owner whose current target
        // is the owner; an empty result gives null, and the dragon hovers above the owner.
        List<Mob> hostiles = sl.getEntitiesOfClass(Mob.class,
                owner.getBoundingBox().inflate(SUMMON_SEARCH_RANGE),
                m -> m.isAlive() && m.getTarget() == owner);
        Mob closest = null;
        double bestD = Double.MAX_VALUE;
        // Keeps the smallest squared distance; on a tie the mob found first is kept.
        for (Mob m : hostiles) {
            double d = m.distanceToSqr(owner);
            if (d < bestD) { bestD = d; closest = m; }
        }
        return closest;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Zero transition ticks; the clip is chosen on each animation update from the synced mode
        // and flyaway flag.
        controllers.add(new AnimationController<>(this, "dragreder", 0, state -> {
            if (getMode() == MODE_SUMMON) {
                state.setAndContinue(RawAnimation.begin().thenLoop("strike_vent"));
            } else if (getMode() == MODE_FINAL) {
                state.setAndContinue(RawAnimation.begin().thenPlay("final_vent"));
            } else {
                // 契约龙：飞远阶段播放 advent_fly，否则先播出场再循环 advent
                if (isFlyaway()) state.setAndContinue(RawAnimation.begin().thenPlay("advent_fly"));
                else state.setAndContinue(RawAnimation.begin().thenPlay("advent_spawn").thenLoop("advent"));
            }
            return PlayState.CONTINUE;
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Missing keys leave owner and mode unchanged, while a missing "LifeTicks" reads as 0.
        if (tag.hasUUID("Owner")) ownerUUID = tag.getUUID("Owner");
        if (tag.contains("Mode")) entityData.set(DATA_MODE, tag.getInt("Mode"));
        lifeTicks = tag.getInt("LifeTicks");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (ownerUUID != null) tag.putUUID("Owner", ownerUUID);
        // The flyaway flag is not written; tick restores it from LifeTicks.
        tag.putInt("Mode", getMode());
        tag.putInt("LifeTicks", lifeTicks);
    }

    @Override
    public boolean isPickable() {
        // Not pickable, so crosshair ray picks ignore it; not pushable, so other entities do not
        // shove it.
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // 4096 is 64 squared, so the model is drawn up to 64 blocks from the camera.
        return distance < 4096.0;
    }
}
