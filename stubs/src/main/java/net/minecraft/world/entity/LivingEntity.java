// Stand-in for Minecraft's LivingEntity: health, attributes, effects that count down, equipment, damage with the NeoForge
// damage/death/drops events; only the members this mod calls, plus what the host and the other stand-ins need.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;

public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    /** The amount of the last hit, while the damage immunity after it lasts. */
    protected float lastHurt;
    public float yBodyRot;
    public float yHeadRot;
    private LivingEntity lastHurtMob;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(defaultAttributes(this, type));
        // Read from the map directly: subclasses (the client's player view) may override getMaxHealth.
        this.health = (float) attributes.getInstance(Attributes.MAX_HEALTH).getValue();
    }

    /** Max health 20 and scale 1 for all, attack damage for players (1) and monsters (2), then the type's extras. */
    private static Map<Holder<Attribute>, Double> defaultAttributes(LivingEntity self, EntityType<?> type) {
        Map<Holder<Attribute>, Double> values = new LinkedHashMap<>();
        values.put(Attributes.MAX_HEALTH, 20.0);
        values.put(Attributes.SCALE, 1.0);
        if (self instanceof Player) values.put(Attributes.ATTACK_DAMAGE, 1.0);
        if (self instanceof Monster) values.put(Attributes.ATTACK_DAMAGE, 2.0);
        values.putAll(DefaultAttributes.get(type));
        return values;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    // --- attributes and health ---

    public AttributeMap getAttributes() { return attributes; }

    /** The entity's instance of the attribute, or null when it does not have it. */
    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.getInstance(attribute);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        AttributeInstance instance = getAttribute(attribute);
        if (instance == null) throw new IllegalArgumentException("Can't find attribute " + attribute);
        return instance.getValue();
    }

    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }

    public float getHealth() { return health; }

    public void setHealth(float health) { this.health = Math.max(0.0F, Math.min(getMaxHealth(), health)); }

    public boolean isDeadOrDying() { return health <= 0.0F; }

    @Override
    public boolean isAlive() { return super.isAlive() && !isDeadOrDying(); }

    // --- rotation ---

    @Override
    public void setYHeadRot(float yHeadRot) { this.yHeadRot = yHeadRot; }

    @Override
    public void setYBodyRot(float yBodyRot) { this.yBodyRot = yBodyRot; }

    // --- effects ---

    /**
     * Posts {@link MobEffectEvent.Applicable}; unless a listener answers DO_NOT_APPLY the effect is added, or merged into the
     * running one of the same type (higher amplifier or longer duration wins). Returns whether anything changed.
     */
    public boolean addEffect(MobEffectInstance instance) {
        MobEffectEvent.Applicable event = new MobEffectEvent.Applicable(this, instance);
        NeoForge.EVENT_BUS.post(event);
        if (event.getResult() == MobEffectEvent.Applicable.Result.DO_NOT_APPLY) return false;
        // No MobEffectEvent.Added is posted, unlike NeoForge's addEffect.
        MobEffect effect = instance.getEffect().value();
        MobEffectInstance current = activeEffects.get(effect);
        if (current == null) {
            activeEffects.put(effect, instance);
            return true;
        }
        return current.update(instance);
    }

    public boolean hasEffect(Holder<MobEffect> effect) { return activeEffects.containsKey(effect.value()); }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return activeEffects.get(effect.value()); }

    /**
     * No MobEffectEvent.Remove is posted, so listeners cannot stop removal as in NeoForge.
     */
    public boolean removeEffect(Holder<MobEffect> effect) { return activeEffects.remove(effect.value()) != null; }

    public Collection<MobEffectInstance> getActiveEffects() { return activeEffects.values(); }

    /** Counts every effect down one tick and removes the ended ones. */
    private void tickEffects() {
        Iterator<MobEffectInstance> it = activeEffects.values().iterator();
        while (it.hasNext()) {
            // Ending effects post no MobEffectEvent.Expired, unlike NeoForge.
            if (!it.next().tick(this, () -> { })) it.remove();
        }
    }

    @Override
    public void tick() {
        super.tick();
        tickEffects();
        detectEquipmentUpdates();
    }

    /** As the game does each tick: posts LivingEquipmentChangeEvent for a slot whose stack changed since last seen (in place too, e.g. its data). */
    private void detectEquipmentUpdates() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack last = lastEquipment.getOrDefault(slot, ItemStack.EMPTY), now = getItemBySlot(slot);
            if (!ItemStack.matches(last, now)) {
                lastEquipment.put(slot, now.copy());
                NeoForge.EVENT_BUS.post(new LivingEquipmentChangeEvent(this, slot, last, now));
            }
        }
    }

    // --- equipment ---

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    /** Puts the stack in the slot (a player's main hand is its selected inventory slot); posts LivingEquipmentChangeEvent when it changes. */
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        ItemStack from = getItemBySlot(slot);
        if (slot == EquipmentSlot.MAINHAND && this instanceof Player player) {
            player.getInventory().setItem(player.getInventory().selected, stack);
        } else {
            equipment.put(slot, stack);
        }
        // Posted at once here; the game posts this only from its per-tick equipment check.
        if (!ItemStack.matches(from, stack)) {
            NeoForge.EVENT_BUS.post(new LivingEquipmentChangeEvent(this, slot, from, stack));
        }
        lastEquipment.put(slot, stack.copy());
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }

    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }

    // --- combat ---

    /** The last living entity this one hurt. */
    public LivingEntity getLastHurtMob() { return lastHurtMob; }

    /** No blocks in the stand-in: anything in the same level within 128 blocks is in sight. */
    public boolean hasLineOfSight(Entity other) {
        return other.level() == level() && distanceToSqr(other) < 128.0 * 128.0;
    }

    /** Pushes the entity away from the direction (x, z) points to. */
    public void knockback(double strength, double x, double z) {
        // No LivingKnockBackEvent and no knockback resistance here; the game applies both first.
        if (strength <= 0) return;
        hurtMarked = true;
        Vec3 motion = getDeltaMovement();
        Vec3 push = new Vec3(x, 0.0, z).normalize().scale(strength);
        setDeltaMovement(motion.x / 2.0 - push.x, onGround() ? Math.min(0.4, motion.y / 2.0 + strength) : motion.y, motion.z / 2.0 - push.z);
    }

    /**
     * Damage, as in the game: ignored while invulnerable, removed or dead; LivingIncomingDamageEvent (cancel or change the
     * amount); during the 10 ticks of immunity after a hit only a bigger hit counts, by the difference; then LivingDamageEvent.Pre
     * and .Post around the health change; knockback from the source; death at 0 health.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerable() || isRemoved() || level().isClientSide() || isDeadOrDying()) return false;
        LivingIncomingDamageEvent incoming = new LivingIncomingDamageEvent(this, source, amount);
        NeoForge.EVENT_BUS.post(incoming);
        if (incoming.isCanceled()) return false;
        amount = incoming.getAmount();
        boolean freshHit = true;
        // Unlike the game, sources tagged to bypass the cooldown still wait for it.
        if (invulnerableTime > 10) {
            if (amount <= lastHurt) return false;
            actuallyHurt(source, amount - lastHurt);
            lastHurt = amount;
            freshHit = false;
        } else {
            lastHurt = amount;
            invulnerableTime = 20;
            actuallyHurt(source, amount);
        }
        if (source.getEntity() instanceof LivingEntity attacker) {
            attacker.lastHurtMob = this;
        }
        if (freshHit) {
            hurtMarked = true;
            Vec3 from = source.getSourcePosition();
            if (from != null) knockback(0.4, from.x - getX(), from.z - getZ());
        }
        if (isDeadOrDying()) die(source);
        return true;
    }

    private void actuallyHurt(DamageSource source, float amount) {
        LivingDamageEvent.Pre pre = new LivingDamageEvent.Pre(this, source, amount);
        NeoForge.EVENT_BUS.post(pre);
        float damage = pre.getNewDamage();
        // No armour, Resistance or absorption reduce the damage, unlike the game's actuallyHurt.
        if (damage > 0) setHealth(getHealth() - damage);
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, source, damage));
    }

    /**
     * Death: LivingDeathEvent (canceled: the entity lives on), LivingDropsEvent with the drops (not canceled: they are added
     * to the level), then the entity is removed; players stay in the level, dead, until the host respawns them.
     */
    public void die(DamageSource source) {
        LivingDeathEvent death = new LivingDeathEvent(this, source);
        NeoForge.EVENT_BUS.post(death);
        if (death.isCanceled()) return;
        List<ItemEntity> drops = new ArrayList<>();
        collectDeathDrops(source, drops);
        LivingDropsEvent dropsEvent = new LivingDropsEvent(this, source, drops);
        NeoForge.EVENT_BUS.post(dropsEvent);
        if (!dropsEvent.isCanceled()) {
            for (ItemEntity drop : drops) level().addFreshEntity(drop);
        }
        // Removed at once; in the game a dead mob stays for its 20-tick death animation first.
        if (!(this instanceof Player)) discard();
    }

    /** Stand-in hook: adds what the entity drops on death (nothing by default; mobs drop equipment by their drop chances). */
    protected void collectDeathDrops(DamageSource source, Collection<ItemEntity> drops) {
    }
}
