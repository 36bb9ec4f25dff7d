/*
 * Runs a timed server-side transformation for players whose feet-slot belt has a rider name
 * containing "decade". tryHenshin stores a HenshinState in the shared ACTIVE map, keyed by player
 * UUID. It also starts the animation and sounds, and swaps a tagged card item into the main hand.
 * tick must then be called every server tick: it freezes the player, calls finishHenshin once the
 * armour tick is reached, and at the end of the lock restores the hand, drops the state and stops
 * the animation. Death or a changed belt ends the sequence early. restoreMainHand is guarded by a
 * per-state flag, so its several callers restore the hand only once.
 */
package com.example.generichenshin.decade;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.compat.KrcSounds;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.config.HenshinTimingConfig;
import com.example.generichenshin.network.PlayerAnimationPacket;
import com.example.generichenshin.network.StopPlayerAnimationPacket;
import com.example.generichenshin.service.ArmorService;
import com.example.generichenshin.service.PenaltyService;
import com.example.generichenshin.service.WeaponService;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Decade 变身逻辑。
 *
 * <p>设计要点：
 * <ul>
 *   <li>冻结使用 {@code setDeltaMovement(Vec3.ZERO)} + {@code hurtMarked=true}。</li>
 *   <li>手持道具：复用 KRC 的 {@code decade_card}，变身期间临时放入主手，结束后恢复。</li>
 * </ul>
 */
public final class DecadeHenshinController {

    /**
     * 正在变身的玩家 -> 变身状态。
     */
    private static final Map<UUID, HenshinState> ACTIVE = new ConcurrentHashMap<>();

    private DecadeHenshinController() {
    }

    /**
     * Filled lazily by henshinProp. It stays empty if the card item is not registered, and then no
     * hand swap takes place.
     */
    private static volatile ItemStack HENSHIN_PROP = ItemStack.EMPTY;

    private static volatile boolean HENSHIN_PROP_RESOLVED = false;

    private static ItemStack henshinProp() {
        if (!HENSHIN_PROP_RESOLVED) {
            // The resolved flag is set before the lookup, so the registry is queried only once,
            // even when the lookup finds nothing.
            HENSHIN_PROP_RESOLVED = true;
            Item it = BuiltInRegistries.ITEM.get(
                    ResourceLocation.fromNamespaceAndPath("kamenridercraft", "decade_card"));
            HENSHIN_PROP = (it == null || it == Items.AIR) ? ItemStack.EMPTY : new ItemStack(it);
        }
        return HENSHIN_PROP;
    }

    /**
     * Does nothing without an active state or once already restored. The flag is set before any
     * work, so a failure part-way through is not retried. The ACTIVE entry is left in place for
     * callers to remove.
     */
    public static void restoreMainHand(ServerPlayer p) {
        try {
            UUID id = p.getUUID();
            HenshinState s = ACTIVE.get(id);
            if (s == null) return;
            if (s.mainHandRestored) return;
            s.mainHandRestored = true;

            try {
                // Puts the saved item back in the hotbar slot that was selected at the start, even
                // if the player has since switched slots, but only over the card or into an empty
                // slot: an item the player has put there stays, and the saved one goes to the
                // inventory.
                ItemStack held = p.getInventory().getItem(s.selectedSlot);
                // The card is recognised by the generic_henshin_temp flag in its custom data,
                // which tryHenshin sets on the copy it hands out.
                if (held.isEmpty() || (held.has(DataComponents.CUSTOM_DATA)
                        && held.get(DataComponents.CUSTOM_DATA).copyTag().getBoolean("generic_henshin_temp"))) {
                    p.getInventory().setItem(s.selectedSlot, s.prevMainHand);
                } else if (!s.prevMainHand.isEmpty() && !p.getInventory().add(s.prevMainHand)) {
                    p.drop(s.prevMainHand, false);
                }
            } catch (Throwable t) {
                // If the slot logic throws, the saved item is put in whatever main-hand slot is
                // now selected.
                p.setItemSlot(EquipmentSlot.MAINHAND, s.prevMainHand);
            }

            // Sweeps the whole inventory and empties every stack that carries the temp flag, so a
            // card the player moved to another slot is removed as well.
            try {
                int size = p.getInventory().getContainerSize();
                for (int i = 0; i < size; i++) {
                    ItemStack st = p.getInventory().getItem(i);
                    if (st.isEmpty()) continue;
                    if (st.has(DataComponents.CUSTOM_DATA)) {
                        CompoundTag tag = st.get(DataComponents.CUSTOM_DATA).copyTag();
                        if (tag.getBoolean("generic_henshin_temp")) {
                            p.getInventory().setItem(i, ItemStack.EMPTY);
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("DecadeHenshin: restoreMainHand failed: {}", t.toString());
        }
    }

    /**
     * Returns false if the compatibility layer fails to initialise, the feet slot holds no belt,
     * or the rider name lacks "decade" in any letter case. A player already in the map gets true
     * without a restart.
     */
    public static boolean tryHenshin(ServerPlayer player, boolean isInitial) {
        if (!KrcCompat.ensureInit()) return false;

        ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
        if (belt.isEmpty() || !KrcCompat.isBelt(belt.getItem())) return false;
        String riderKey = KrcCompat.getRiderName(belt.getItem());
        if (riderKey == null || !riderKey.toLowerCase().contains("decade")) return false;

        UUID uuid = player.getUUID();
        if (ACTIVE.containsKey(uuid)) return true;

        playHenshinAnimation(player, HenshinTimingConfig.rider("decade").animationId());

        KrcSounds.queueHenshinSounds(player, "decade");

        // 变身开始时在玩家位置播放 Breeze 音效
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.BREEZE_IDLE_GROUND,
                SoundSource.PLAYERS, 1f, 1.0f);

        // Ensures the belt has a serial; the weapon lookup later uses it together with the form
        // id.
        String serial = KrcCompat.ensureBeltSerial(belt);
        String formId = currentFormId(player, belt);

        // startTick is the player's tickCount now, and tick measures elapsed time from it.
        HenshinState state = new HenshinState(isInitial, belt, formId, serial, player.tickCount);

        ItemStack prop = henshinProp();
        // Swaps only when the prop exists and the hand does not already hold that item. Otherwise
        // prevMainHand stays empty, and restoreMainHand leaves any non-card item in slot 0 where
        // it is.
        if (!prop.isEmpty() && player.getMainHandItem().getItem() != prop.getItem()) {
            state.prevMainHand = player.getMainHandItem().copy();
            // The selected hotbar slot is saved so the restore targets this slot even after the
            // player scrolls.
            state.selectedSlot = player.getInventory().selected;
            ItemStack disguise = prop.copy();
            CompoundTag tag = new CompoundTag();
            tag.putBoolean("generic_henshin_temp", true);
            disguise.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
            player.setItemSlot(EquipmentSlot.MAINHAND, disguise);
        }
        // The entry is registered only after the swap, so restoreMainHand sees the saved item and
        // slot.
        ACTIVE.put(player.getUUID(), state);
        if (GenericHenshinMod.LOGGER.isDebugEnabled()) {
            GenericHenshinMod.LOGGER.debug("DecadeHenshin: {} started henshin, lock {}t, initial={}",
                    player.getName().getString(), HenshinTimingConfig.rider("decade").lockTicks(), isInitial);
        }
        return true;
    }

    /**
     * 每 tick 驱动：冻结玩家，到时穿戴装甲，锁定结束后恢复主手并停止动画。
     */
    public static void tick(ServerPlayer player) {
        UUID uuid = player.getUUID();
        HenshinState s = ACTIVE.get(uuid);
        if (s == null) return;
        // A dead player has the hand restored, the state removed and the animation stopped,
        // without armour.
        if (!player.isAlive()) {
            restoreMainHand(player);
            ACTIVE.remove(uuid);
            stopHenshinAnimation(player);
            return;
        }
        int elapsed = player.tickCount - s.startTick;

        // Velocity is zeroed every tick, and hurtMarked has the stop sent to the client, which
        // keeps the player in place.
        player.setDeltaMovement(Vec3.ZERO);
        player.hurtMarked = true;

        // armorSummoned is set before finishHenshin, so finishHenshin runs at most once even when
        // it returns early.
        if (!s.armorSummoned && elapsed >= HenshinTimingConfig.rider("decade").armorAppearTick()) {
            s.armorSummoned = true;
            finishHenshin(player, s);
        }

        // With, say, armour at 30 and lock at 60, finishHenshin runs at elapsed 30 and release
        // happens at 60. If the lock is no longer than the armour tick, both happen in the same
        // tick, in that order.
        if (elapsed >= HenshinTimingConfig.rider("decade").lockTicks()) {
            restoreMainHand(player);
            ACTIVE.remove(uuid);
            stopHenshinAnimation(player);
        }
    }

    public static boolean isActive(UUID uuid) {
        return ACTIVE.containsKey(uuid);
    }

    public static void clear(UUID uuid) {
        // Unlike the exits in tick, this only forgets the state: it does not restore the hand or
        // stop the animation.
        ACTIVE.remove(uuid);
    }

    private static void finishHenshin(ServerPlayer player, HenshinState state) {
        // Re-checks that the feet slot still holds the belt the henshin started with.
        ItemStack beltCheck = player.getItemBySlot(EquipmentSlot.FEET);
        // The belt is compared by item type only, against the stack recorded at the start.
        if (beltCheck.isEmpty() || !KrcCompat.isBelt(beltCheck.getItem())
                || beltCheck.getItem() != state.belt.getItem()) {
            GenericHenshinMod.LOGGER.debug("DecadeHenshin: belt removed during henshin, abort");
            restoreMainHand(player);
            ACTIVE.remove(player.getUUID());
            stopHenshinAnimation(player);
            return;
        }

        if (player.level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.GLOW,
                    player.getX(), player.getY() + 1.0, player.getZ(),
                    40, 0.5, 0.6, 0.5, 0.05);
        }

        // On the initial path an armour error returns without restoring the hand, which then
        // happens when tick reaches the lock end. markBeltUsed runs only after armour succeeds.
        if (state.isInitial) {
            Component error = ArmorService.summonArmor(player, beltCheck.getItem());
            if (error != null) {
                player.sendSystemMessage(error);
                return;
            }
            KrcCompat.markBeltUsed(beltCheck);
        } else {
            // The card sits where the stowed armour may be (the selected slot), so the hand is
            // given back before the armour is looked for.
            restoreMainHand(player);
            Component error = ArmorService.equipFromInventory(player, beltCheck.getItem());
            if (error != null) {
                player.sendSystemMessage(error);
                return;
            }
        }

        // The weapon is given only after armour succeeds. On the non-initial path the
        // restoreMainHand call below has already run and does nothing.
        WeaponService.giveFormWeapon(player, state.serial, state.formId);
        PenaltyService.maybePlayTransformLine(player);

        restoreMainHand(player);

        if (GenericHenshinMod.LOGGER.isDebugEnabled()) {
            GenericHenshinMod.LOGGER.debug("DecadeHenshin: {} finished, armor summoned",
                    player.getName().getString());
        }
    }

    /**
     * Uses the form saved for this player and belt serial if it is not empty. Otherwise it takes
     * the belt's first base form, or "" when there is none.
     */
    private static String currentFormId(ServerPlayer player, ItemStack belt) {
        String serial = KrcCompat.ensureBeltSerial(belt);
        String saved = HenshinConfig.lastForm(player.getUUID(), serial);
        if (saved != null && !saved.isEmpty()) return saved;
        List<String> ids = KrcCompat.getBeltBaseFormIds(belt.getItem());
        return ids.isEmpty() ? "" : ids.get(0);
    }

    private static void playHenshinAnimation(ServerPlayer player, String animId) {
        if (player.level() instanceof ServerLevel sl) {
            // Sent to every player in the player's dimension, so others see the animation too.
            PacketDistributor.sendToPlayersInDimension(sl,
                    new PlayerAnimationPacket(player.getId(), animId));
        }
    }

    private static void stopHenshinAnimation(ServerPlayer player) {
        if (player.level() instanceof ServerLevel sl) {
            PacketDistributor.sendToPlayersInDimension(sl,
                    new StopPlayerAnimationPacket(player.getId()));
        }
    }

    /**
     * The final fields are fixed when the transformation starts. prevMainHand and selectedSlot are
     * set by the hand swap, and the two flags make the restore and armour steps run once each.
     */
    private static final class HenshinState {
        final boolean isInitial;
        final ItemStack belt;
        final String formId;
        final String serial;
        final int startTick;
        ItemStack prevMainHand = ItemStack.EMPTY;
        int selectedSlot;
        boolean mainHandRestored;
        boolean armorSummoned;

        HenshinState(boolean isInitial, ItemStack belt, String formId, String serial,
                     int startTick) {
            this.isInitial = isInitial;
            this.belt = belt;
            this.formId = formId;
            this.serial = serial;
            this.startTick = startTick;
            this.armorSummoned = false;
        }
    }
}
