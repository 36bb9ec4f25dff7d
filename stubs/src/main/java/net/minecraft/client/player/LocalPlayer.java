// Stand-in for Minecraft's LocalPlayer: the client's view of the one server player. It has the server player's id, UUID
// and name, shares its equipment, inventory, cooldowns, effects, health, attributes and attachments, and copies its
// position, rotation, motion, sneaking and tick count at every client tick (Minecraft.tick).
package net.minecraft.client.player;

import java.util.Collection;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.attachment.AttachmentType;

public class LocalPlayer extends AbstractClientPlayer {
    private final ServerPlayer serverPlayer;

    /** Stand-in constructor (Minecraft.joinWorld builds it). */
    public LocalPlayer(ClientLevel level, ServerPlayer serverPlayer) {
        super(level, serverPlayer.getScoreboardName());
        this.serverPlayer = serverPlayer;
        setId(serverPlayer.getId());
        setUUID(serverPlayer.getUUID());
        syncFromServer();
    }

    /** Stand-in: the server player this is the view of. */
    public ServerPlayer serverPlayer() {
        return serverPlayer;
    }

    /** The client shows the message itself: the same lines as the server player's. */
    @Override
    public void displayClientMessage(Component message, boolean overlay) {
        serverPlayer.displayClientMessage(message, overlay);
    }

    /** Stand-in: copies what the server would send the client each tick (position, rotation, motion, sneaking, tick count). */
    public void syncFromServer() {
        moveTo(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ(), serverPlayer.getYRot(), serverPlayer.getXRot());
        setYHeadRot(serverPlayer.yHeadRot);
        setYBodyRot(serverPlayer.yBodyRot);
        setDeltaMovement(serverPlayer.getDeltaMovement());
        setShiftKeyDown(serverPlayer.isShiftKeyDown());
        tickCount = serverPlayer.tickCount;
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) { return serverPlayer.getItemBySlot(slot); }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { serverPlayer.setItemSlot(slot, stack); }

    @Override
    public Inventory getInventory() { return serverPlayer.getInventory(); }

    @Override
    public ItemCooldowns getCooldowns() { return serverPlayer.getCooldowns(); }

    @Override
    public Collection<MobEffectInstance> getActiveEffects() { return serverPlayer.getActiveEffects(); }

    @Override
    public boolean hasEffect(Holder<MobEffect> effect) { return serverPlayer.hasEffect(effect); }

    @Override
    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return serverPlayer.getEffect(effect); }

    @Override
    public float getHealth() { return serverPlayer.getHealth(); }

    @Override
    public float getMaxHealth() { return serverPlayer.getMaxHealth(); }

    @Override
    public boolean isAlive() { return serverPlayer.isAlive(); }

    @Override
    public AttributeMap getAttributes() { return serverPlayer.getAttributes(); }

    @Override
    public AttributeInstance getAttribute(Holder<Attribute> attribute) { return serverPlayer.getAttribute(attribute); }

    @Override
    public double getAttributeValue(Holder<Attribute> attribute) { return serverPlayer.getAttributeValue(attribute); }

    @Override
    public boolean hasData(AttachmentType<?> type) { return serverPlayer.hasData(type); }

    @Override
    public <T> T getData(AttachmentType<T> type) { return serverPlayer.getData(type); }

    /**
     * A write here changes the server player's data at once; in the game the client keeps a
     * separate copy.
     */
    @Override
    public <T> T setData(AttachmentType<T> type, T data) { return serverPlayer.setData(type, data); }
}
