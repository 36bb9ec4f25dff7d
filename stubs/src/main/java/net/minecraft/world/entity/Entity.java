// Stand-in for Minecraft's Entity: position, rotation, motion with simple gravity (floor at y = 0), synched and persistent data,
// attachments (AttachmentHolder) and removal; only the members this mod calls or overrides, plus the few the host and stand-ins need.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.ScoreHolder;
import net.neoforged.neoforge.attachment.AttachmentHolder;

public abstract class Entity extends AttachmentHolder implements SyncedDataHolder, ScoreHolder {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private static final double GRAVITY = 0.08;

    private final EntityType<?> type;
    private final Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    private CompoundTag persistentData;

    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean onGround;
    private boolean noGravity;
    private boolean invulnerable;
    private boolean shiftKeyDown;
    private boolean removed;

    public int tickCount;
    /** Ticks of damage immunity left after a hit (see LivingEntity.hurt); declared here as in the game. */
    public int invulnerableTime;
    public float fallDistance;
    public boolean hurtMarked;
    public boolean noCulling;
    public boolean noPhysics;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(CompoundTag tag);

    protected abstract void addAdditionalSaveData(CompoundTag tag);

    // --- identity ---

    public EntityType<?> getType() { return type; }

    public int getId() { return id; }

    /** Used by the client view of an entity to take the server entity's id. */
    public void setId(int id) { this.id = id; }

    public UUID getUUID() { return uuid; }

    public void setUUID(UUID uuid) { this.uuid = uuid; }

    public Level level() { return level; }

    public RegistryAccess registryAccess() { return level.registryAccess(); }

    public DamageSources damageSources() { return level.damageSources(); }

    public RandomSource getRandom() { return random; }

    /**
     * Ignores any custom name, which the game's getName returns when one is set.
     */
    public Component getName() { return Component.translatable(type.getDescriptionId()); }

    @Override
    public String getScoreboardName() { return uuid.toString(); }

    /** NeoForge's per-entity data that mods keep (saved with the entity in the game). */
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    /** Writes the entity's UUID and its own additional data (the stand-in does not save position or motion). */
    public CompoundTag saveWithoutId(CompoundTag tag) {
        tag.putUUID("UUID", uuid);
        addAdditionalSaveData(tag);
        return tag;
    }

    // --- position and rotation ---

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public Vec3 position() { return new Vec3(x, y, z); }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }

    public void moveTo(Vec3 pos) { moveTo(pos.x, pos.y, pos.z, getYRot(), getXRot()); }

    public float getYRot() { return yRot; }

    public void setYRot(float yRot) { this.yRot = yRot; }

    public float getXRot() { return xRot; }

    /**
     * Clamps pitch to [-90, 90]; the game's setXRot stores any finite value unclamped.
     */
    public void setXRot(float xRot) { this.xRot = Math.max(-90.0F, Math.min(90.0F, xRot)); }

    /** Only living entities have a separate head rotation. */
    public void setYHeadRot(float yHeadRot) {
    }

    /** Only living entities have a separate body rotation. */
    public void setYBodyRot(float yBodyRot) {
    }

    public Vec3 getLookAngle() { return Vec3.directionFromRotation(getXRot(), getYRot()); }

    /**
     * Uses the type's fixed eye height; in the game it also depends on pose and scale.
     */
    public Vec3 getEyePosition() { return new Vec3(x, y + type.eyeHeight, z); }

    /** Turns to face the target from the feet or the eyes. */
    public void lookAt(EntityAnchorArgument.Anchor anchor, Vec3 target) {
        Vec3 from = anchor == EntityAnchorArgument.Anchor.EYES ? getEyePosition() : position();
        double dx = target.x - from.x;
        double dy = target.y - from.y;
        double dz = target.z - from.z;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        setXRot(wrapDegrees((float) -(Math.atan2(dy, horizontal) * 180.0 / Math.PI)));
        setYRot(wrapDegrees((float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90.0F));
        setYHeadRot(getYRot());
    }

    private static float wrapDegrees(float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) wrapped -= 360.0F;
        if (wrapped < -180.0F) wrapped += 360.0F;
        return wrapped;
    }

    public double distanceToSqr(Entity other) { return position().distanceToSqr(other.position()); }

    public double distanceToSqr(Vec3 pos) { return position().distanceToSqr(pos); }

    // --- size ---

    public float getBbWidth() { return type.width; }

    public float getBbHeight() { return type.height; }

    public AABB getBoundingBox() {
        double half = getBbWidth() / 2.0;
        return new AABB(x - half, y, z - half, x + half, y + getBbHeight(), z + half);
    }

    public boolean shouldRenderAtSqrDistance(double distanceSqr) {
        // Takes the box width with a floor of 1 and no view scale; the game uses the box's average
        // side length.
        double size = Math.max(getBoundingBox().maxX - getBoundingBox().minX, 1.0) * 64.0;
        return distanceSqr < size * size;
    }

    // --- motion ---

    public Vec3 getDeltaMovement() { return deltaMovement; }

    public void setDeltaMovement(Vec3 motion) { this.deltaMovement = motion; }

    public void setDeltaMovement(double dx, double dy, double dz) { setDeltaMovement(new Vec3(dx, dy, dz)); }

    public void push(Vec3 v) { push(v.x, v.y, v.z); }

    public void push(double dx, double dy, double dz) {
        setDeltaMovement(deltaMovement.add(dx, dy, dz));
    }

    public boolean onGround() { return onGround; }

    public void resetFallDistance() { fallDistance = 0.0F; }

    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }

    /**
     * One game tick: counts ticks and damage immunity down, then moves by the motion. Unless noPhysics, the entity
     * falls (gravity 0.08, drag 0.98) onto the floor at y = 0 and slows horizontally (more on the ground).
     */
    public void tick() {
        tickCount++;
        if (invulnerableTime > 0) invulnerableTime--;
        Vec3 d = deltaMovement;
        if (noPhysics) {
            if (d.lengthSqr() > 0) setPos(x + d.x, y + d.y, z + d.z);
            return;
        }
        double ny = y + d.y;
        boolean landed = ny <= 0.0;
        if (landed) ny = 0.0;
        setPos(x + d.x, ny, z + d.z);
        if (!landed && d.y < 0) fallDistance -= (float) d.y;
        onGround = landed;
        if (landed) resetFallDistance();
        double vy = landed && d.y < 0 ? 0.0 : d.y;
        if (!noGravity) vy -= GRAVITY;
        double friction = onGround ? 0.546 : 0.91;
        deltaMovement = new Vec3(d.x * friction, vy * 0.98, d.z * friction);
    }

    // --- state ---

    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    public boolean isInvulnerable() { return invulnerable; }

    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }

    public boolean isAlive() { return !removed; }

    public boolean isRemoved() { return removed; }

    /** Removes the entity from its level (prints [remove]); the entity's own data is kept. */
    public void discard() {
        if (removed) return;
        removed = true;
        level.removeEntity(this);
    }

    /** The stand-in has no teams. */
    public boolean isAlliedTo(Entity other) { return false; }

    /** The stand-in has no water. */
    public boolean isInWater() { return false; }

    public boolean isSpectator() { return false; }

    public boolean isShiftKeyDown() { return shiftKeyDown; }

    public void setShiftKeyDown(boolean down) { this.shiftKeyDown = down; }

    /** The stand-in has no mounts: nothing ever rides anything. */
    public Entity getVehicle() { return null; }

    public boolean isPassenger() { return getVehicle() != null; }

    public void stopRiding() {
    }

    /**
     * Living entities in the game are pickable and pushable while alive; LivingEntity here keeps
     * both false.
     */
    public boolean isPickable() { return false; }

    public boolean isPushable() { return false; }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "#" + id + "[" + type + " at " + String.format("%.2f, %.2f, %.2f", x, y, z) + "]";
    }
}
