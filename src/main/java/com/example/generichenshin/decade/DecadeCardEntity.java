/*
 * Implements a short-lived card entity with no physics that breaks when its owner passes through a
 * rectangle around it, then fades out on clients and is removed. The server-side tick keeps a life
 * counter that removes the card after MAX_LIFE ticks. For a breakable card with an owner, each
 * tick tests the owner's current bounding box, the owner's position on the previous tick, and a
 * midpoint between the two. A hit writes the current tick into the synced FADE_START value;
 * clients read it through getFadeProgress, and the server removes the card FADE_DURATION ticks
 * later. spawnRoyalEffects is a separate call that pushes and damages nearby living entities other
 * than the owner.
 */
package com.example.generichenshin.decade;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class DecadeCardEntity extends Entity {

    /**
     * Synced tick at which the fade began. The default of -1 means unbroken, so any value of 0 or
     * more marks the card broken on both server and client.
     */
    private static final EntityDataAccessor<Integer> FADE_START =
            SynchedEntityData.defineId(DecadeCardEntity.class, EntityDataSerializers.INT);

    /**
     * Fade length in ticks. It is used both for the client's fade progress and for the server's
     * removal of a broken card.
     */
    public static final int FADE_DURATION = 20;
    // 卡片最大生命周期：5 秒（20 tick/秒 × 5 = 100 tick）
    private static final int MAX_LIFE = 100;
    private static final double BREAK_DISTANCE = 1.5;

    private UUID ownerUUID;
    private int cardIndex;
    private int lifeTicks = 0;
    // true 时卡片可被所有者穿过而破碎
    private boolean canBreak = false;
    // 预备卡标记
    private boolean isPrepCard = false;
    // 记录卡片生成位置
    private net.minecraft.world.phys.Vec3 spawnPos = null;

    // 上一 tick 玩家的 XZ 位置
    private double prevPlayerX;
    private double prevPlayerZ;
    private boolean hasPrevPos = false;

    public DecadeCardEntity(EntityType<DecadeCardEntity> type, Level level) {
        super(type, level);
        // With no physics and no gravity the card stays where it is placed, and noCulling keeps it
        // rendering even when its bounding box is off screen.
        this.noPhysics = true;
        this.setNoGravity(true);
        this.noCulling = true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(FADE_START, -1);
    }

    public void setOwner(UUID uuid) { this.ownerUUID = uuid; }
    public UUID getOwnerUUID() { return ownerUUID; }
    public void setCardIndex(int index) { this.cardIndex = index; }
    public int getCardIndex() { return cardIndex; }

    /** true = 可被所有者穿过而破碎 */
    public void setCanBreak(boolean canBreak) { this.canBreak = canBreak; }
    /** 预备卡标记 */
    public void setIsPrepCard(boolean isPrepCard) { this.isPrepCard = isPrepCard; }
    public boolean isPrepCard() { return isPrepCard; }
    public void setSpawnPos(net.minecraft.world.phys.Vec3 pos) { this.spawnPos = pos; }
    public net.minecraft.world.phys.Vec3 getSpawnPos() { return spawnPos; }

    public boolean isBroken() {
        return this.entityData.get(FADE_START) >= 0;
    }

    /**
     * Example: FADE_START 40, tickCount 50 and partialTick 0.5 give (50.5 - 40) / 20 = 0.525. The
     * result is clamped to the range 0 to 1 and stays 0 while the card is unbroken.
     */
    public float getFadeProgress(float partialTick) {
        int fs = this.entityData.get(FADE_START);
        if (fs < 0) return 0f;
        return Math.min(1f, Math.max(0f, ((float) this.tickCount + partialTick - fs) / FADE_DURATION));
    }

    @Override
    public void tick() {
        super.tick();

        if (!this.level().isClientSide()) {
            // 生命周期上限：100 tick（5 秒）后无论如何清除
            if (++lifeTicks >= MAX_LIFE) { discard(); return; }

            // A broken card no longer looks at its owner. A card broken at tick 40 is removed at
            // tick 60.
            if (isBroken()) {
                int fadeStart = this.entityData.get(FADE_START);
                if (this.tickCount - fadeStart >= FADE_DURATION) {
                    this.discard();
                }
            } else if (canBreak && ownerUUID != null && level() instanceof ServerLevel sl) {
                Player owner = sl.getPlayerByUUID(ownerUUID);
                if (owner == null || !owner.isAlive()) {
                    this.discard();
                    return;
                }
                // Moves the card to the owner's height each tick, so it follows the owner
                // vertically while its X and Z stay fixed.
                this.setPos(getX(), owner.getY(), getZ());
                double px = owner.getX(), pz = owner.getZ();
                double cx = getX(), cz = getZ();

                // 破碎判定范围：X 方向 ±2.5，Z 方向 ±3.5
                AABB playerBox = owner.getBoundingBox();
                // The owner's box must overlap a rectangle 5 blocks wide in X and 7 deep in Z,
                // centred on the card. Height is not tested.
                boolean boxHit = playerBox.maxX >= cx - 2.5
                        && playerBox.minX <= cx + 2.5
                        && playerBox.maxZ >= cz - 3.5
                        && playerBox.minZ <= cz + 3.5;

                // 未记录上一 tick 位置时只做包围盒检测，跳过其余检测
                boolean checkPath = true;
                // On the first tick no previous position is recorded yet, so only the current box
                // counts; from the next tick on the previous-position and midpoint tests also run.
                if (!hasPrevPos) {
                    if (boxHit) {
                        onPlayerPassThrough();
                    }
                    checkPath = false;
                }

                if (checkPath) {
                    // When the box misses, the previous-tick point and then the midpoint are
                    // tried, so a fast move that skips over the rectangle between ticks can still
                    // count. Example: card at x 0, previous x -3 and box maxX 3.3 give midX 0.15,
                    // which lies inside.
                    if (boxHit) {
                        onPlayerPassThrough();
                    } else if (prevPlayerX >= cx - 2.5 && prevPlayerX <= cx + 2.5
                            && prevPlayerZ >= cz - 3.5 && prevPlayerZ <= cz + 3.5) {
                        onPlayerPassThrough();
                    } else {
                        // 上一 tick 位置与当前包围盒之间的中点
                        double midX = (prevPlayerX + playerBox.maxX) / 2.0;
                        double midZ = (prevPlayerZ + playerBox.maxZ) / 2.0;
                        if (midX >= cx - 2.5 && midX <= cx + 2.5
                                && midZ >= cz - 3.5 && midZ <= cz + 3.5) {
                            onPlayerPassThrough();
                        }
                    }
                }

                // Stores the owner's position, not the box, for the next tick's tests. This runs
                // even after a hit.
                prevPlayerX = px;
                prevPlayerZ = pz;
                hasPrevPos = true;
            }
        }
    }

    /** 玩家穿过卡片时触发：开始淡出，并播放发光粒子与音效 */
    private void onPlayerPassThrough() {
        // Once FADE_START is set the card counts as broken, so the next server tick takes the fade
        // branch and the pass-through test does not repeat.
        this.entityData.set(FADE_START, this.tickCount);
        if (level() instanceof ServerLevel sl) {
            // 奇光爆炸效果
            double px = getX(), py = getY() + 0.7, pz = getZ();
            sl.sendParticles(ParticleTypes.GLOW, px, py, pz, 10, 0.3, 0.5, 0.3, 0.1);
            sl.sendParticles(ParticleTypes.END_ROD, px, py, pz, 5, 0.2, 0.4, 0.2, 0.05);
            sl.playSound(null, px, py, pz, SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.8f, 1.4f);
        }
    }

    /**
     * 皇权爆炸效果：
     * 奇光爆炸 + 将范围内所有生物弹向四周（所有者例外）
     */
    public void spawnRoyalEffects(ServerLevel sl) {
        // 奇光爆炸
        sl.playSound(null, getX(), getY(), getZ(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.8f, 1.4f);
        sl.sendParticles(ParticleTypes.GLOW, getX(), getY() + 1.0, getZ(), 20, 0.5, 1.0, 0.5, 0.05);

        // 皇权弹开：推开范围内除所有者外的生物 + 轻微魔法伤害
        Player owner = ownerUUID != null ? sl.getPlayerByUUID(ownerUUID) : null;
        // The card itself is skipped because it is not a LivingEntity. The owner is skipped by
        // reference, so when the owner is not found no entity is excluded.
        for (Entity e : sl.getEntities(null, this.getBoundingBox().inflate(2.5))) {
            if (e == owner) continue; // 所有者例外，不受推力影响
            if (!(e instanceof LivingEntity le)) continue;
            // Launches each living entity away from the card at 1.5 horizontally plus 0.8 upward.
            // hurtMarked has the new velocity sent to clients, and the hurt call deals 2 magic
            // damage.
            le.setDeltaMovement(le.position().subtract(this.position()).normalize().scale(1.5).add(0, 0.8, 0));
            le.hurtMarked = true;
            le.hurt(le.damageSources().magic(), 2f);
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Only the owner and card index survive a save and reload. The break flag, prep flag,
        // spawn position and life counter return to their defaults.
        if (tag.hasUUID("Owner")) ownerUUID = tag.getUUID("Owner");
        cardIndex = tag.getInt("CardIndex");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (ownerUUID != null) tag.putUUID("Owner", ownerUUID);
        tag.putInt("CardIndex", cardIndex);
    }

    @Override public boolean isPickable() { return false; }
    @Override public boolean isPushable() { return false; }
    /**
     * The card renders only within 64 blocks, since the distance passed in is squared.
     */
    @Override public boolean shouldRenderAtSqrDistance(double d) { return d < 64 * 64; }
}
