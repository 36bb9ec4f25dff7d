/*
 * Runs a timed, server-side transformation for a player whose feet-slot belt reports a rider name
 * containing "kabuto". tryHenshin checks the belt, queues the start sounds and stores a per-player
 * state in the shared ACTIVE map. tick then freezes the player on every tick, starts the animation
 * after a fixed 13-tick lead-in, and calls finishHenshin at 13 plus armorAppearTick. At 13 plus
 * lockTicks it ends the sequence. saveMainHand records the held item and selected slot while a
 * state exists, and restoreMainHand writes that item back once per state and clears stacks flagged
 * generic_henshin_temp. Every exit path in tick and finishHenshin restores the hand before
 * removing the entry, because restoreMainHand does nothing once the entry is gone.
 */
package com.example.generichenshin.kabuto;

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
 * Controller for Kamen Rider Kabuto's henshin logic on the server.
 * 
 * <p><b>Animation Note:</b> The henshin animation ID comes from
 * {@link HenshinTimingConfig} for riders named "kabuto" and is sent
 * to clients via {@link PlayerAnimationPacket}.
 *
 * <h3>Kabuto-Specific Logic:</h3>
 * <ul>
 *   <li>Plays Kabuto-specific henshin sound queue</li>
 *   <li>Restores original main hand item after completion</li>
 * </ul>
 *
 * @see HenshinTimingConfig for animation and timing configuration
 * @see PlayerAnimationPacket
 */
public final class KabutoHenshinController {
    private KabutoHenshinController() {}

    private static final Map<UUID, HenshinState> ACTIVE = new ConcurrentHashMap<>();
    private static volatile ItemStack HENSHIN_PROP;
    private static volatile boolean HENSHIN_PROP_RESOLVED;

    /**
     * Resolves the registry item lazily once; the flag is set before the lookup, so a missing
     * entry stays EMPTY and is not looked up again.
     */
    private static ItemStack henshinProp() {
        if (!HENSHIN_PROP_RESOLVED) {
            HENSHIN_PROP_RESOLVED = true;
            Item item = BuiltInRegistries.ITEM
                    .get(ResourceLocation.fromNamespaceAndPath("kamenridercraft", "kabuto_zecter"));
            HENSHIN_PROP = (item != null && item != Items.AIR) ? new ItemStack(item) : ItemStack.EMPTY;
        }
        return HENSHIN_PROP;
    }

    /**
     * Safe to call more than once: the mainHandRestored flag makes only the first call per state
     * act, since it is reached from finishHenshin and again at the lock end. If saveMainHand never
     * ran, the saved stack is empty and the slot is 0.
     */
    public static void restoreMainHand(ServerPlayer player) {
        try {
            HenshinState state = ACTIVE.get(player.getUUID());
            if (state == null) {
                return;
            }
            if (state.mainHandRestored) {
                return;
            }
            state.mainHandRestored = true;
            try {
                // The item saved in slot selectedSlot is written back, even if the player has
                // changed the selected slot since, but only over the Zecter or into an empty slot:
                // an item the player has put there stays, and the saved one goes to the inventory.
                ItemStack held = player.getInventory().getItem(state.selectedSlot);
                CustomData heldData = held.get(DataComponents.CUSTOM_DATA);
                // Example: a sword saved from slot 2 goes back into slot 2 if that slot is empty
                // or holds a temp-flagged stack; if the player put dirt there, the sword is added
                // to the inventory, or dropped when the inventory is full.
                if (held.isEmpty() || (heldData != null && heldData.copyTag().getBoolean("generic_henshin_temp"))) {
                    player.getInventory().setItem(state.selectedSlot, state.prevMainHand);
                } else if (!state.prevMainHand.isEmpty() && !player.getInventory().add(state.prevMainHand)) {
                    player.drop(state.prevMainHand, false);
                }
            } catch (Throwable t) {
                // Any failure in the slot logic falls back to putting the saved item straight into
                // the main hand.
                player.setItemSlot(EquipmentSlot.MAINHAND, state.prevMainHand);
            }
            // Remove any items tagged as temporary henshin items
            try {
                // Sweeps every container slot, not just the selected one, so a temp-flagged item
                // the player moved elsewhere is still removed.
                for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                    ItemStack s = player.getInventory().getItem(i);
                    if (s.isEmpty()) continue;
                    if (!s.has(DataComponents.CUSTOM_DATA)) continue;
                    CustomData tagData = s.get(DataComponents.CUSTOM_DATA);
                    if (tagData != null && tagData.copyTag().getBoolean("generic_henshin_temp")) {
                        player.getInventory().setItem(i, ItemStack.EMPTY);
                    }
                }
            } catch (Throwable ignored) {}
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("KabutoHenshin: restoreMainHand failed: {}", t.toString());
        }
    }

    public static boolean tryHenshin(ServerPlayer player, boolean isInitial) {
        if (!KrcCompat.ensureInit()) return false;
        ItemStack feet = player.getItemBySlot(EquipmentSlot.FEET);
        if (feet.isEmpty() || !KrcCompat.isBelt(feet.getItem())) return false;
        String beltRiderName = KrcCompat.getRiderName(feet.getItem());
        if (beltRiderName == null || !beltRiderName.toLowerCase().contains("kabuto")) return false;
        // A repeat call while active reports success without queueing the sounds again or
        // restarting the timer.
        if (ACTIVE.containsKey(player.getUUID())) return true;

        // Queue henshin sounds using KRC definitions
        KrcSounds.queueHenshinSounds(player, "kabuto");

        // Kabuto 使用 Breeze 冲风音效
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.BREEZE_IDLE_GROUND, SoundSource.PLAYERS, 1.0f, 1.0f);

        String serial = KrcCompat.ensureBeltSerial(feet);
        String formId = currentFormId(player, feet);

        HenshinState state = new HenshinState(isInitial, feet, formId, serial, player.tickCount);
        ACTIVE.put(player.getUUID(), state);
        if (GenericHenshinMod.LOGGER.isDebugEnabled()) {
            GenericHenshinMod.LOGGER.debug("KabutoHenshin: {} started henshin, lock {}t, initial={}",
                player.getName().getString(), HenshinTimingConfig.rider("kabuto").lockTicks(), isInitial);
        }
        return true;
    }

    public static void tick(ServerPlayer player) {
        UUID id = player.getUUID();
        HenshinState state = ACTIVE.get(id);
        if (state == null) return;
        if (!player.isAlive()) {
            restoreMainHand(player);
            ACTIVE.remove(id);
            stopHenshinAnimation(player);
            return;
        }

        int elapsed = player.tickCount - state.startTick;

        // Lock player movement
        player.setDeltaMovement(Vec3.ZERO);
        player.hurtMarked = true;

        // Kabuto animation starts at tick 13
        int animStartTick = 13;

        // Start animation
        if (!state.animationStarted && elapsed >= animStartTick) {
            state.animationStarted = true;
            playHenshinAnimation(player, HenshinTimingConfig.rider("kabuto").animationId());
        }

        // Summon armor at animStartTick + armorAppearTick
        int armorTick = animStartTick + HenshinTimingConfig.rider("kabuto").armorAppearTick();
        if (!state.armorSummoned && elapsed >= armorTick) {
            state.armorSummoned = true;
            finishHenshin(player, state);
        }

        // Lock ends at animStartTick + lockTicks
        if (elapsed >= animStartTick + HenshinTimingConfig.rider("kabuto").lockTicks()) {
            restoreMainHand(player);
            ACTIVE.remove(id);
            stopHenshinAnimation(player);
        }
    }

    /**
     * Called by the Zecter as it takes the main hand, so the hand is saved as it is then: an item
     * the player dropped, moved or switched away from before that is neither given back twice nor
     * lost.
     */
    static void saveMainHand(ServerPlayer player) {
        HenshinState state = ACTIVE.get(player.getUUID());
        if (state == null) return;
        // Record previous main hand and selected slot
        state.prevMainHand = player.getMainHandItem().copy();
        state.selectedSlot = player.getInventory().selected;
    }

    public static boolean isActive(UUID id) { return ACTIVE.containsKey(id); }
    public static void clear(UUID id) { ACTIVE.remove(id); }

    private static void finishHenshin(ServerPlayer player, HenshinState state) {
        ItemStack feet = player.getItemBySlot(EquipmentSlot.FEET);
        // Also compares against the belt item recorded at start, so swapping to a different belt
        // mid-sequence aborts as well.
        if (feet.isEmpty() || !KrcCompat.isBelt(feet.getItem()) || feet.getItem() != state.belt.getItem()) {
            GenericHenshinMod.LOGGER.debug("KabutoHenshin: belt removed during henshin, abort");
            restoreMainHand(player);
            ACTIVE.remove(player.getUUID());
            stopHenshinAnimation(player);
            return;
        }

        if (player.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.GLOW,
                player.getX(), player.getY() + 1.0, player.getZ(),
                40, 0.5, 0.6, 0.5, 0.05);
        }

        if (state.isInitial) {
            // 第一次变身 = 召唤盔甲
            Component warning = ArmorService.summonArmor(player, feet.getItem());
            if (warning != null) {
                player.sendSystemMessage(warning);
                return;
            }
            // Marked only after a summon that returned no warning.
            KrcCompat.markBeltUsed(feet);
        } else {
            // The Zecter sits where the stowed armour may be (the selected slot), so the hand is
            // given back before the armour is looked for.
            restoreMainHand(player);
            Component warning = ArmorService.equipFromInventory(player, feet.getItem());
            if (warning != null) {
                player.sendSystemMessage(warning);
                return;
            }
        }

        // Reached only when the armor step gave no warning; it uses the serial and form captured
        // at start.
        WeaponService.giveFormWeapon(player, state.serial, state.formId);
        PenaltyService.maybePlayTransformLine(player);

        if (GenericHenshinMod.LOGGER.isDebugEnabled()) {
            GenericHenshinMod.LOGGER.debug("KabutoHenshin: {} finished, armor summoned", player.getName().getString());
        }
    }

    /**
     * Same resolution order as tryHenshin needs: stored last form for this player and serial, else
     * the belt's first base form, else an empty id.
     */
    private static String currentFormId(ServerPlayer player, ItemStack belt) {
        String serial = KrcCompat.ensureBeltSerial(belt);
        String stored = HenshinConfig.lastForm(player.getUUID(), serial);
        if (stored != null && !stored.isEmpty()) return stored;
        List<String> formIds = KrcCompat.getBeltBaseFormIds(belt.getItem());
        return formIds.isEmpty() ? "" : formIds.get(0);
    }

    private static final class HenshinState {
        final boolean isInitial;
        final ItemStack belt;
        final String formId;
        final String serial;
        final int startTick;
        final String riderName;
        boolean armorSummoned;
        boolean soundPlayed;
        boolean animationStarted;
        // temp remember main hand and selected slot
        ItemStack prevMainHand = ItemStack.EMPTY;
        int selectedSlot;
        /**
         * Set on the first restoreMainHand call for this state and never cleared, so later calls
         * do nothing.
         */
        boolean mainHandRestored;

        HenshinState(boolean isInitial, ItemStack belt, String formId, String serial, int startTick) {
            this.isInitial = isInitial;
            this.belt = belt;
            this.formId = formId;
            this.serial = serial;
            this.startTick = startTick;
            this.armorSummoned = false;
            this.animationStarted = false;
            // The rider-name lookup is wrapped so a failure leaves riderName null instead of
            // stopping state creation.
            String rn = null;
            try {
                rn = KrcCompat.getRiderName(belt.getItem());
            } catch (Throwable t) {
                rn = null;
            }
            this.riderName = rn;
        }
    }

    private static void playHenshinAnimation(ServerPlayer player, String henshinAnim) {
        // The id is sent as given; tick supplies the configured animation id for "kabuto".
        if (player.level() instanceof ServerLevel sl) {
            PacketDistributor.sendToPlayersInDimension(sl,
                new PlayerAnimationPacket(player.getId(), henshinAnim));
        }
    }

    private static void stopHenshinAnimation(ServerPlayer player) {
        // Goes to every player in the dimension, matching the audience of the start packet.
        if (player.level() instanceof ServerLevel sl) {
            PacketDistributor.sendToPlayersInDimension(sl,
                new StopPlayerAnimationPacket(player.getId()));
        }
    }
}
