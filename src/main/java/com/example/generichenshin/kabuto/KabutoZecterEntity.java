/*
 * A short-lived entity that circles its owner once on the server, damaging and knocking back
 * anything near it, then flies to the owner's hand and becomes a Zecter item in the main hand.
 * setup binds the owner; without it the owner is null and the first server tick discards the
 * entity. tick counts lifeTicks to pick the phase: ticks 1–13 orbit and hit, 14–15 move toward the
 * hand, and 16 or later save and replace the main-hand item and then discard. The entity also
 * discards itself as soon as the owner is missing, dead, or reported inactive by
 * KabutoHenshinController.
 */
package com.example.generichenshin.kabuto;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.KrcCompat;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public class KabutoZecterEntity extends Entity implements GeoEntity {

    /**
     * One full circle is spread over these lifeTicks, so the orbit ends back at its starting
     * angle.
     */
    public static final int ORBIT_END_TICK = 13;
    /**
     * Ticks after ORBIT_END_TICK and before this value form the fly-in.
     */
    public static final int HAND_TICK = 16;

    private static final double ORBIT_RADIUS = 2.0;
    private static final double ORBIT_HEIGHT = 1.1;
    /**
     * Added to every side of the entity's own bounding box to form the hit area.
     */
    private static final double HIT_RANGE = 2.5;
    private static final float MAGIC_DAMAGE = 3.0f;
    private static final double KNOCKBACK_STRENGTH = 3.0;
    /**
     * Added to the owner's ability meter base value for each target that actually took damage.
     */
    private static final double ABILITY_GAIN = 3.0;
    /**
     * Target point for the hand: this far along the owner's horizontal look direction, at
     * HAND_HEIGHT above the owner's feet.
     */
    private static final double HAND_DIST = 0.9;
    private static final double HAND_HEIGHT = 1.25;

    /**
     * Synced to clients: 0 while orbiting and 1 from the fly-in onward.
     */
    private static final EntityDataAccessor<Integer> DATA_MODE =
            SynchedEntityData.defineId(KabutoZecterEntity.class, EntityDataSerializers.INT);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private UUID ownerUUID;
    /**
     * Saved with the entity, so a reloaded entity resumes its phase.
     */
    private int lifeTicks = 0;

    public KabutoZecterEntity(EntityType<?> type, Level level) {
        super(type, level);
        // Block collision is disabled; the position is set directly on every server tick.
        this.noPhysics = true;
        this.noCulling = true;
    }

    public void setup(UUID owner) {
        this.ownerUUID = owner;
        this.entityData.set(DATA_MODE, 0);
    }

    public UUID getOwnerUUID() { return ownerUUID; }

    public int getMode() { return this.entityData.get(DATA_MODE); }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_MODE, 0);
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) return;
        if (!(level() instanceof ServerLevel sl)) return;

        // Incremented before the phase checks, so the first server tick counts as 1.
        lifeTicks++;
        // The owner is looked up only among this level's players, so an owner in another dimension
        // counts as missing.
        ServerPlayer owner = ownerUUID != null
                ? (sl.getPlayerByUUID(ownerUUID) instanceof ServerPlayer p ? p : null)
                : null;

        if (owner == null || !owner.isAlive() || !KabutoHenshinController.isActive(ownerUUID)) {
            this.discard();
            return;
        }

        // Phase 1: orbit body (ticks 1–13)
        if (lifeTicks <= ORBIT_END_TICK) {
            // Example: tick 1 gives about 0.48 rad, and tick 13 gives 2π, back to the +X side of
            // the owner where the fly-in starts.
            double angle = 2 * Math.PI * lifeTicks / ORBIT_END_TICK;
            double x = owner.getX() + ORBIT_RADIUS * Math.cos(angle);
            double y = owner.getY() + ORBIT_HEIGHT;
            double z = owner.getZ() + ORBIT_RADIUS * Math.sin(angle);
            float yaw = (float) Math.toDegrees(angle) + 90f;
            this.moveTo(x, y, z, yaw, 0);
            this.setYHeadRot(yaw);
            this.setYBodyRot(yaw);
            // Runs on every orbit tick with no per-target memory. Whether a repeated hit lands is
            // left to hurt, which returns false when damage is refused.
            hurtNearby(sl, owner);

        // Phase 2: fly to hand (ticks 14–15)
        } else if (lifeTicks < HAND_TICK) {
            this.entityData.set(DATA_MODE, 1);
            // t is 1/3 at tick 14 and 2/3 at tick 15; phase 3 uses 1.0.
            moveTowardHand(owner, (lifeTicks - ORBIT_END_TICK) / 3.0);

        // Phase 3: at hand — inject Zecter into mainhand (tick 16)
        } else {
            this.entityData.set(DATA_MODE, 1);
            moveTowardHand(owner, 1.0);
            // The main-hand stack is overwritten, not added to the inventory; the henshin
            // controller saves it first and puts it back when the lock ends.
            replaceMainHand(owner);
            this.discard();
        }
    }

    private void moveTowardHand(ServerPlayer owner, double t) {
        // The start point is the orbit's end position, computed from the owner's current position,
        // so the path follows the owner if they move.
        double angle = 2 * Math.PI;
        double ox = owner.getX() + ORBIT_RADIUS * Math.cos(angle);
        double oz = owner.getZ() + ORBIT_RADIUS * Math.sin(angle);
        double oy = owner.getY() + ORBIT_HEIGHT;

        Vec3 look = owner.getLookAngle();
        // Normalises the horizontal part of the look vector. When looking straight up or down, the
        // length is near zero and the direction falls back to +Z.
        double hlen = Math.sqrt(look.x * look.x + look.z * look.z);
        double hx = hlen < 1e-6 ? 0 : look.x / hlen;
        double hz = hlen < 1e-6 ? 1 : look.z / hlen;
        double targetX = owner.getX() + hx * HAND_DIST;
        double targetZ = owner.getZ() + hz * HAND_DIST;
        double targetY = owner.getY() + HAND_HEIGHT;

        // Linear interpolation from the orbit end (t = 0) to the hand point (t = 1).
        double x = ox + (targetX - ox) * t;
        double y = oy + (targetY - oy) * t;
        double z = oz + (targetZ - oz) * t;
        this.moveTo(x, y, z, owner.getYRot(), owner.getXRot());
        this.setYHeadRot(owner.getYRot());
        this.setYBodyRot(owner.getYRot());
    }

    private void hurtNearby(ServerLevel sl, ServerPlayer owner) {
        AABB area = this.getBoundingBox().inflate(HIT_RANGE);
        List<LivingEntity> targets = sl.getEntitiesOfClass(LivingEntity.class, area,
                e -> e != owner && e.isAlive() && !e.isSpectator()
                        && !(e instanceof Player p && p.isCreative()));
        for (LivingEntity target : targets) {
            if (target.hurt(damageSources().magic(), MAGIC_DAMAGE)) {
                Vec3 away = target.position().subtract(owner.position());
                double hlen = Math.sqrt(away.x * away.x + away.z * away.z);
                // Knockback pushes horizontally away from the owner and is skipped when the target
                // is directly above or below the owner.
                if (hlen > 1e-6) {
                    target.knockback(KNOCKBACK_STRENGTH, away.x / hlen, away.z / hlen);
                }
                if ((Object) owner instanceof ServerPlayer sp) {
                    // The meter attribute comes from KrcCompat. A player without that attribute
                    // gets no gain.
                    AttributeInstance meter = sp.getAttribute(KrcCompat.getAbilityMeterAttribute());
                    if (meter != null) {
                        meter.setBaseValue(meter.getBaseValue() + ABILITY_GAIN);
                    }
                }
                sl.sendParticles(ParticleTypes.EXPLOSION,
                        target.getX(), target.getY() + 1.0, target.getZ(),
                        8, 0.3, 0.3, 0.3, 0.1);
                if (GenericHenshinMod.LOGGER.isDebugEnabled()) {
                    GenericHenshinMod.LOGGER.debug("KabutoZecter: {} hit {} -> {} magic dmg + knockback",
                            owner.getName().getString(), target.getName().getString(), MAGIC_DAMAGE);
                }
            }
        }
    }

    /**
     * Builds a fresh Zecter stack whose custom data holds generic_henshin_temp = true, then
     * overwrites the main hand. Any failure is logged as a warning and swallowed, and tick still
     * discards the entity afterwards.
     */
    private void replaceMainHand(ServerPlayer player) {
        try {
            ItemStack zecter = new ItemStack(GenericHenshinMod.KABUTO_ZECTER_ITEM.get());
            CompoundTag tag = new CompoundTag();
            tag.putBoolean("generic_henshin_temp", true);
            zecter.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
            // Must run before setItemSlot; otherwise the saved item would be the Zecter itself.
            KabutoHenshinController.saveMainHand(player);
            player.setItemSlot(EquipmentSlot.MAINHAND, zecter);
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("KabutoZecter: replaceMainHand failed: {}", t.toString());
        }
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        // A single controller always plays the animation "new" in a loop, whatever the mode.
        registrar.add(new AnimationController<>(this, "zecter", 0, state -> {
            state.setAndContinue(RawAnimation.begin().thenLoop("new"));
            return PlayState.CONTINUE;
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Missing keys leave the owner null, which discards the entity on its next tick. LifeTicks
        // reads as 0 when absent.
        if (tag.hasUUID("Owner")) this.ownerUUID = tag.getUUID("Owner");
        if (tag.contains("Mode")) this.entityData.set(DATA_MODE, tag.getInt("Mode"));
        this.lifeTicks = tag.getInt("LifeTicks");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (ownerUUID != null) tag.putUUID("Owner", ownerUUID);
        tag.putInt("Mode", getMode());
        tag.putInt("LifeTicks", lifeTicks);
    }

    @Override public boolean isPickable() { return false; }
    @Override public boolean isPushable() { return false; }
    /**
     * Draws only within 64 blocks, comparing the squared distance against 4096.
     */
    @Override public boolean shouldRenderAtSqrDistance(double distSq) {
        return distSq < 64 * 64;
    }
}
