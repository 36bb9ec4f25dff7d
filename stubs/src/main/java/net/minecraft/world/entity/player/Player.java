// Stand-in for Minecraft's Player: name, inventory, item cooldowns, attacking and dropping items; only the members this mod
// calls, plus what the host and the other stand-ins need.
package net.minecraft.world.entity.player;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.Scoreboard;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;

public abstract class Player extends LivingEntity {
    private final String name;
    private final Inventory inventory = new Inventory(this);
    private final ItemCooldowns cooldowns = new ItemCooldowns();

    /** Stand-in constructor (the game's takes a GameProfile): the UUID is the offline-mode UUID of the name. */
    protected Player(Level level, String name) {
        super(EntityType.PLAYER, level);
        this.name = name;
        setUUID(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
    }

    @Override
    public Component getName() { return Component.literal(name); }

    @Override
    public String getScoreboardName() { return name; }

    public Inventory getInventory() { return inventory; }

    public ItemCooldowns getCooldowns() { return cooldowns; }

    public Scoreboard getScoreboard() { return level().getScoreboard(); }

    /** The stand-in's players are all in survival mode. */
    public boolean isCreative() { return false; }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND ? getInventory().getSelected() : super.getItemBySlot(slot);
    }

    /** A message above the hotbar (overlay) or in chat; only shown by players that have a screen (ServerPlayer, LocalPlayer). */
    public void displayClientMessage(Component message, boolean overlay) {
    }

    @Override
    public void tick() {
        super.tick();
        cooldowns.tick();
    }

    /**
     * Throws the stack from the eyes along the look: posts {@link ItemTossEvent}; if a listener cancels it nothing enters the
     * level and null is returned (the stack stays out of the inventory too), else the item entity is added to the level.
     */
    public ItemEntity drop(ItemStack stack, boolean throwRandomly) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getEyePosition().y - 0.3, getZ(), stack);
        if (!throwRandomly) item.setDeltaMovement(getLookAngle().scale(0.3).add(0.0, 0.1, 0.0));
        ItemTossEvent event = new ItemTossEvent(item, this);
        NeoForge.EVENT_BUS.post(event);
        if (event.isCanceled()) return null;
        level().addFreshEntity(item);
        return item;
    }

    /**
     * Posts {@link AttackEntityEvent}; unless canceled, hurts the target with a player-attack damage source for the player's
     * attack damage, and a damageable weapon in the main hand loses one durability point per hit on a living target.
     */
    public void attack(Entity target) {
        AttackEntityEvent event = new AttackEntityEvent(this, target);
        NeoForge.EVENT_BUS.post(event);
        if (event.isCanceled()) return;
        // Flat damage: no attack-strength charge, crits, enchantments or knockback as in the game.
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        ItemStack weapon = getMainHandItem();
        boolean hit = target.hurt(damageSources().playerAttack(this), damage);
        if (hit && target instanceof LivingEntity && weapon.isDamageableItem()) {
            weapon.hurtAndBreak(1, this, EquipmentSlot.MAINHAND);
        }
    }
}
