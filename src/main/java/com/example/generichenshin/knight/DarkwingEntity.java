/*
 * A server-ticked, non-physical entity that follows or flies away from its owning player and
 * damages nearby living entities; GeckoLib animations are chosen on the client from synced data.
 * setup must be called after construction to set owner and mode. Mode and an attacking flag are
 * synced, while owner, life counter, dash direction, hit set and locked target live only on the
 * server. Each tick counts life against a per-mode limit and discards the entity if the owner is
 * missing or dead. It then runs the mode branch: summon hunts a target and deals area damage,
 * final tracks the owner, advent dashes along a locked direction.
 */
package com.example.generichenshin.knight;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.KrcCompat;
import com.kelco.kamenridercraft.effects.EffectCore;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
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
 * 黑暗翼（Darkwing）— 非生物实体，GeckoLib 动画，服务端追踪玩家。
 *
 * 三种模式：
 * <ul>
 *   <li>ADVENT (0)    — 沿玩家视线水平方向直线穿越，最多命中 3 个敌人，动画 {@code advent}，40 tick 后消失</li>
 *   <li>FINAL (1)     — 纯装饰：跟随玩家移动，动画 {@code final_vent}，20 tick 后消失</li>
 *   <li>SUMMON (2)    — 攻击型：有目标时移动到目标附近并对范围内敌人造成魔法伤害，播放 {@code nasty_vent}；
 *       无目标时悬停在玩家上方，播放 {@code nasty_vent2}；600 tick 后消失</li>
 * </ul>
 *
 * 实体是非生物，仅用于 GeckoLib 模型和动画。
 * 服务端追踪玩家位置并同步到客户端渲染。
 */
public class DarkwingEntity extends Entity implements GeoEntity {

    public static final int MODE_ADVENT = 0;
    public static final int MODE_FINAL = 1;
    public static final int MODE_SUMMON = 2;

    /** ADVENT 模式存活 tick（2 秒）。 */
    private static final int ADVENT_LIFE = 40;
    /** FINAL 模式存活 tick（1 秒）。 */
    private static final int FINAL_VENT_LIFE = 20;
    /** SUMMON 模式存活 tick（30 秒）。 */
    private static final int SUMMON_LIFE = 600;
    /** 召唤模式命中判定半径。 */
    private static final double SUMMON_HIT_RANGE = 2.5;
    /** 召唤模式搜索敌对生物范围。 */
    private static final double SUMMON_SEARCH_RANGE = 16.0;
    /** 召唤模式悬停点与目标的水平距离（格）。 */
    private static final double SUMMON_HOVER_DIST = 2.0;
    /** ADVENT 模式沿 lookdir 水平平移速度（格/tick）。 */
    private static final double ADVENT_DASH_SPEED = 1.2;
    /** ADVENT 模式穿越碰撞判定半径。 */
    private static final double ADVENT_HIT_RANGE = 2.5;
    /** ADVENT 模式单次穿越最多命中的敌人数。 */
    private static final int ADVENT_MAX_TARGETS = 3;
    /** ADVENT 模式碰撞击退力度（沿 lookdir 推动）。 */
    private static final double ADVENT_KNOCKBACK = 2.0;
    /** ADVENT 模式单次命中魔法伤害（约 3 颗心）。 */
    private static final float ADVENT_HIT_DAMAGE = 6.0f;

    /**
     * Synced so the client animation controller can pick clips; it defaults to ADVENT until setup
     * or loaded data changes it.
     */
    private static final EntityDataAccessor<Integer> DATA_MODE =
            SynchedEntityData.defineId(DarkwingEntity.class, EntityDataSerializers.INT);
    /** 召唤模式下是否有攻击目标（用于切换 nasty_vent / nasty_vent2）。 */
    private static final EntityDataAccessor<Boolean> DATA_ATTACKING =
            SynchedEntityData.defineId(DarkwingEntity.class, EntityDataSerializers.BOOLEAN);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private UUID ownerUUID;
    /**
     * Server-side age, also saved to NBT so a reloaded entity keeps its remaining lifetime.
     */
    private int lifeTicks;
    /** ADVENT 模式锁定的飞行方向（水平单位向量），首个 tick 由 lookdir 写入后整个穿越生命周期保持。 */
    private Vec3 adventDir;
    /** ADVENT 穿越本次契约已命中的目标 UUID（去重用）。 */
    private final Set<UUID> adventHit = ConcurrentHashMap.newKeySet();
    /** ADVENT 达到命中上限后已经过的 tick（-1 表示尚未达到上限）。 */
    private int adventPassTicks = -1;
    /** 召唤模式绑定的瞄准目标（锁定后在有效期内保持，防止切目标）。 */
    private UUID summonTargetId;

    public DarkwingEntity(EntityType<?> type, Level level) {
        super(type, level);
        // noPhysics lets moveTo place it inside blocks without collision, and noCulling makes the
        // renderer skip frustum culling for it.
        this.noPhysics = true;
        this.noCulling = true;
    }

    public UUID getOwnerUUID() { return ownerUUID; }

    public int getMode() { return entityData.get(DATA_MODE); }

    /** 是否为 ADVENT 模式（穿越模型渲染）。 */
    public boolean isAdvent() {
        return entityData.get(DATA_MODE) == MODE_ADVENT;
    }

    public void setup(UUID ownerUUID, int mode) {
        this.ownerUUID = ownerUUID;
        this.entityData.set(DATA_MODE, mode);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_MODE, MODE_ADVENT);
        builder.define(DATA_ATTACKING, false);
    }

    @Override
    public void tick() {
        super.tick();

        // All behaviour below is server-side; clients only render the synced position, rotation
        // and data.
        if (level().isClientSide()) return;
        if (!(level() instanceof ServerLevel serverLevel)) return;

        // Any mode value other than 0 or 1 gets SUMMON_LIFE.
        int maxLife = switch (this.getMode()) {
            case MODE_ADVENT -> ADVENT_LIFE;
            case MODE_FINAL -> FINAL_VENT_LIFE;
            default -> SUMMON_LIFE;
        };
        // Incremented before the comparison: with ADVENT_LIFE 40, the entity is discarded on its
        // 40th server tick and moves on ticks 1 to 39.
        if (++lifeTicks >= maxLife) {
            GenericHenshinMod.LOGGER.info("Darkwing: {} 存在期满（{} tick，mode={}），消失",
                    ownerUUID, maxLife, this.getMode());
            this.discard();
            return;
        }

        // The owner is looked up in this level only, so an owner who is offline or in another
        // dimension counts as missing and ends the entity.
        Player owner = ownerUUID != null ? serverLevel.getPlayerByUUID(ownerUUID) : null;
        if (owner == null || !owner.isAlive()) {
            this.discard();
            return;
        }

        if (this.getMode() == MODE_SUMMON) {
            // 召唤模式：瞬移到目标背后 2 格，然后对范围内所有敌人造成伤害。
            LivingEntity target = resolveSummonTarget(serverLevel, owner);
            // Written every tick so the client switches between nasty_vent and nasty_vent2 as soon
            // as a target appears or is lost.
            entityData.set(DATA_ATTACKING, target != null);

            if (target != null) {
                // 从目标位置沿远离玩家的方向平移 2 格，使其出现在目标背后
                Vec3 toPlayer = owner.position().subtract(target.position()).normalize();
                double hoverX = target.getX() - toPlayer.x * SUMMON_HOVER_DIST;
                double hoverZ = target.getZ() - toPlayer.z * SUMMON_HOVER_DIST;
                // 贴近目标身体中部，使其可被看见
                double targetY = target.getY() + target.getBbHeight() * 0.6;
                this.moveTo(hoverX, targetY, hoverZ, owner.getYRot(), owner.getXRot());
                this.setYHeadRot(owner.getYRot());
                this.setYBodyRot(owner.getYRot());

                // 服务端范围伤害：造成魔法伤害 + 每命中一个敌人充能 +3
                List<LivingEntity> enemies = serverLevel.getEntitiesOfClass(
                        LivingEntity.class,
                        this.getBoundingBox().inflate(SUMMON_HIT_RANGE),
                        e -> e != owner && e.isAlive()
                                && !(e instanceof Player ep && ep.isCreative()));
                for (LivingEntity enemy : enemies) {
                    // The meter charge and particles follow only when hurt returns true. Because
                    // this runs every tick, the target's post-hit invulnerability window sets the
                    // pace of the damage.
                    if (enemy.hurt(this.damageSources().magic(), 3.0f)) {
                        // 每命中一个敌人能力槽充能 3 点
                        if (owner instanceof ServerPlayer sp) {
                            AttributeInstance meter = sp.getAttribute(KrcCompat.getAbilityMeterAttribute());
                            if (meter != null) {
                                // Adds directly to the attribute's base value; no upper cap is
                                // applied here.
                                meter.setBaseValue(meter.getBaseValue() + 3.0);
                            }
                        }
                        serverLevel.sendParticles(ParticleTypes.EXPLOSION,
                                enemy.getX(), enemy.getY() + 1.0, enemy.getZ(),
                                8, 0.3, 0.3, 0.3, 0.1);
                        if (GenericHenshinMod.LOGGER.isDebugEnabled()) {
                            GenericHenshinMod.LOGGER.debug("Darkwing: {} 召唤翼攻击 {} -> 3 点魔法伤害",
                                    owner.getName().getString(), enemy.getName().getString());
                        }
                    }
                }
            } else {
                // 无目标时悬停在玩家上方
                this.moveTo(owner.getX(), owner.getY() + 1.5, owner.getZ(),
                        owner.getYRot(), owner.getXRot());
                this.setYHeadRot(owner.getYRot());
                this.setYBodyRot(owner.getYRot());
            }
        } else if (this.getMode() == MODE_FINAL) {
            // FINAL stays on the owner's position and rotation each tick and deals no damage.
            this.moveTo(owner.getX(), owner.getY(), owner.getZ(),
                    owner.getYRot(), owner.getXRot());
            this.setYHeadRot(owner.getYRot());
            this.setYBodyRot(owner.getYRot());
        } else if (this.getMode() == MODE_ADVENT) {
            // 首帧读取 Player lookdir 水平分量，锁定为整段穿越方向，避免镜头转动扭变方向。
            if (adventDir == null) {
                // This runs on the first ADVENT tick after spawning, and again after a reload,
                // because adventDir is not saved.
                Vec3 look = owner.getLookAngle();
                Vec3 flat = new Vec3(look.x, 0, look.z);
                adventDir = flat.normalize();
                // Looking straight up or down leaves an almost-zero horizontal vector. normalize
                // then returns zero, and the fallback makes the entity fly toward +Z.
                if (adventDir.lengthSqr() < 1.0e-4) {
                    adventDir = new Vec3(0, 0, 1);
                }
            }

            // 沿 adventDir 平移（非跟随玩家）— 从玩家起点一去不回的直线穿越。
            Vec3 d = adventDir;
            // Moves 1.2 blocks per tick on X and Z with Y unchanged; over 39 moving ticks that is
            // about 46.8 blocks from the spawn point.
            this.moveTo(this.getX() + d.x * ADVENT_DASH_SPEED,
                    this.getY(),
                    this.getZ() + d.z * ADVENT_DASH_SPEED,
                    owner.getYRot(), 0.0f);
            this.setYHeadRot(owner.getYRot());
            this.setYBodyRot(owner.getYRot());

            // 路径碰撞：最多命中 3 个敌人，每人 6 伤 + 推动。
            if (adventHit.size() < ADVENT_MAX_TARGETS) {
                List<LivingEntity> enemies = serverLevel.getEntitiesOfClass(
                        LivingEntity.class,
                        this.getBoundingBox().inflate(ADVENT_HIT_RANGE),
                        e -> e != owner && e.isAlive()
                                && !(e instanceof Player ep && ep.isCreative()));
                for (LivingEntity enemy : enemies) {
                    // Set.add returns false for an entity already hit, so each entity is hit at
                    // most once per dash however long it stays in range.
                    if (!adventHit.add(enemy.getUUID())) continue;
                    // The hurt result is not checked here, so the entity counts toward the limit
                    // and is still pushed even if the damage is cancelled.
                    enemy.hurt(this.damageSources().magic(), ADVENT_HIT_DAMAGE);
                    // 目标 HP < 最大 HP 的 1/3 时附加 EXPLODE 效果（4 级，2 秒）。
                    if (enemy.getHealth() < enemy.getMaxHealth() / 3.0f) {
                        enemy.addEffect(new MobEffectInstance(
                                EffectCore.EXPLODE, 40, 3, false, true));
                    }
                    // Adds the dash direction scaled by 2 to the target's velocity, on the
                    // horizontal plane only.
                    enemy.push(d.scale(ADVENT_KNOCKBACK));
                    serverLevel.sendParticles(ParticleTypes.EXPLOSION,
                            enemy.getX(), enemy.getY() + 1.0, enemy.getZ(),
                            12, 0.3, 0.3, 0.3, 0.1);
                    GenericHenshinMod.LOGGER.info(
                            "Darkwing: {} 契约翼穿过 {} 命中({}/{}) -> {} 点魔法伤害 + 击退{}",
                            owner.getName().getString(), enemy.getName().getString(),
                            adventHit.size(), ADVENT_MAX_TARGETS, ADVENT_HIT_DAMAGE, ADVENT_KNOCKBACK);
                    // Stops partway through the list once the third entity is recorded, so later
                    // entities in range are ignored.
                    if (adventHit.size() >= ADVENT_MAX_TARGETS) break;
                }
            }
            // 命中上限后继续飞行几 tick，之后消失。
            if (adventHit.size() >= ADVENT_MAX_TARGETS) {
                // Set to 0 on the tick the limit is reached, then counts 1, 2, 3 on the following
                // ticks; the entity is discarded on the third tick after the limit, unless its
                // lifetime ends first.
                if (adventPassTicks < 0) adventPassTicks = 0;
                else if (++adventPassTicks >= 3) this.discard();
            }
        }
    }

    /**
     * 解析召唤模式的瞄准目标。
     *
     * <p>优先级：
     * <ol>
     *   <li>已锁定目标仍有效（存活 & 在 32 格内）→ 沿用</li>
     *   <li>玩家 {@code getLastHurtMob()} 的目标（玩家攻击过的非玩家生物）</li>
     *   <li>玩家 16 格内将玩家设为攻击目标的最近 Mob</li>
     *   <li>均无 → null（无目标状态）</li>
     * </ol>
     *
     * @param level  服务端世界
     * @param player 实体主人
     * @return 当前应追击的目标，无则 null
     */
    private LivingEntity resolveSummonTarget(ServerLevel level, Player player) {
        // 已锁定目标是否仍可用
        if (summonTargetId != null) {
            // getEntity by UUID searches this level only; a target in another dimension clears the
            // lock.
            Entity e = level.getEntity(summonTargetId);
            if (e instanceof LivingEntity le
                    && le != player && le.isAlive() && le.distanceToSqr(player) < 32.0 * 32.0) {
                return le;
            }
            summonTargetId = null;
        }
        // 玩家最近攻击过的生物
        LivingEntity lastHurt = player.getLastHurtMob();
        // Players are excluded here, and the 32-block limit matches the lock check above, so a
        // newly locked target is not dropped on the next tick for distance.
        if (lastHurt != null && lastHurt.isAlive() && !(lastHurt instanceof Player)
                && lastHurt.distanceToSqr(player) < 32.0 * 32.0) {
            summonTargetId = lastHurt.getUUID();
            return lastHurt;
        }
        // 最近将玩家设为仇恨目标的 Mob
        List<Mob> mobs = level.getEntitiesOfClass(
                Mob.class,
                player.getBoundingBox().inflate(SUMMON_SEARCH_RANGE),
                m -> m.isAlive() && m.getTarget() == player);
        Mob nearest = null;
        double bestDist = Double.MAX_VALUE;
        for (Mob m : mobs) {
            double d = m.distanceToSqr(player);
            if (d < bestDist) {
                bestDist = d;
                nearest = m;
            }
        }
        // Once locked, the mob is returned through the first branch on later ticks while it is
        // alive and within 32 blocks, even if it stops targeting the player.
        if (nearest != null) {
            summonTargetId = nearest.getUUID();
            return nearest;
        }
        return null;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The transition length is 2 ticks. The predicate reads the synced mode and attacking flag
        // on the client each time it is evaluated.
        controllers.add(new AnimationController<>(this, "darkwing", 2, state -> {
            if (this.getMode() == MODE_SUMMON) {
                if (entityData.get(DATA_ATTACKING)) {
                    return state.setAndContinue(RawAnimation.begin().thenLoop("nasty_vent"));
                }
                return state.setAndContinue(RawAnimation.begin().thenLoop("nasty_vent2"));
            }
            if (this.getMode() == MODE_FINAL) {
                // 只播放一次；实体由 tick() 中的 discard() 清除。
                return state.setAndContinue(RawAnimation.begin().thenPlay("final_vent"));
            }
            // Mode 0, and any mode value other than 1 or 2, plays advent.
            return state.setAndContinue(RawAnimation.begin().thenPlay("advent"));
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Only owner, mode and life counter persist; the dash direction, hit set, pass counter and
        // locked target start fresh after loading.
        if (tag.hasUUID("Owner")) {
            ownerUUID = tag.getUUID("Owner");
        }
        if (tag.contains("Mode")) {
            entityData.set(DATA_MODE, tag.getInt("Mode"));
        }
        // getInt returns 0 when the key is absent, so such an entity starts a full lifetime.
        lifeTicks = tag.getInt("LifeTicks");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (ownerUUID != null) {
            tag.putUUID("Owner", ownerUUID);
        }
        tag.putInt("Mode", this.getMode());
        tag.putInt("LifeTicks", lifeTicks);
    }

    @Override
    public boolean isPickable() {
        // Not pickable, so the crosshair and attacks pass through it; not pushable, so other
        // entities do not shove it.
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    /** 64 格内可见。 */
    @Override
    public boolean shouldRenderAtSqrDistance(double distanceSqr) {
        return distanceSqr < 4096.0;
    }
}
