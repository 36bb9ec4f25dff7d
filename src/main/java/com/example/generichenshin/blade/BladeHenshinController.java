/*
 * Runs a timed, server-side transformation sequence for a player whose worn belt has a rider name
 * containing "blade" but not "blades". tryHenshin checks the belt, starts the client animation,
 * may put a tagged temporary prop in the off hand, and records a per-player session in ACTIVE.
 * tick then holds the player still, spawns the effect entity once the configured appear tick is
 * reached, and ends the session after the configured lock ticks. The entity calls onEffectReach,
 * which runs finishHenshin to equip armor and give the form weapon; if spawning throws,
 * finishHenshin runs directly instead. restoreMainHand undoes the off-hand swap and clears tagged
 * temporary items before any session is removed by the controller.
 */
package com.example.generichenshin.blade;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.KrcCompat;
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
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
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

public final class BladeHenshinController {

    /**
     * One session per player UUID in a concurrent map; while an entry exists, tryHenshin does not
     * restart and tick keeps the player locked.
     */
    private static final Map<UUID, HenshinState> ACTIVE = new ConcurrentHashMap<>();
    /**
     * Prop stack cached by henshinProp; ItemStack.EMPTY means the item is not registered.
     */
    private static volatile ItemStack HENSHIN_PROP = null;
    /**
     * Set before the lookup so later calls reuse the cached result, including a missing item.
     */
    private static volatile boolean HENSHIN_PROP_RESOLVED = false;

    private BladeHenshinController() {}

    /**
     * Resolves the prop item by registry key on first use; a null or air result is stored as
     * EMPTY, so callers need only test isEmpty. tryHenshin copies the cached stack before tagging
     * it.
     */
    private static ItemStack henshinProp() {
        if (!HENSHIN_PROP_RESOLVED) {
            HENSHIN_PROP_RESOLVED = true;
            Item item = BuiltInRegistries.ITEM.get(
                    ResourceLocation.fromNamespaceAndPath("kamenridercraft", "change_beetle"));
            HENSHIN_PROP = (item != null && item != Items.AIR) ? new ItemStack(item) : ItemStack.EMPTY;
        }
        return HENSHIN_PROP;
    }

    // =================================================================
    // State
    // =================================================================

    private static final class HenshinState {
        /**
         * Chooses in finishHenshin between summoning new armor (true) and equipping armor from the
         * inventory (false).
         */
        final boolean isInitial;
        /**
         * Stack worn at the start; finishHenshin aborts unless the feet slot still holds a belt of
         * the same item.
         */
        final ItemStack belt;
        final String formId;
        /**
         * Belt serial and formId are handed to WeaponService.giveFormWeapon once the armor is on.
         */
        final String serial;
        /**
         * player.tickCount when the session began; tick measures elapsed ticks from it.
         */
        final int startTick;
        /**
         * Guard shared by onEffectReach and the spawn-failure fallback so finishHenshin runs once
         * per session.
         */
        boolean armorSummoned;
        boolean effectSpawned;

        /**
         * Copy of the off-hand item taken before the prop was placed there.
         */
        ItemStack prevOffHand = ItemStack.EMPTY;
        /**
         * -1 marks that the prop was swapped into the off hand; the field default 0 means no swap
         * happened, so restoreMainHand leaves the off hand alone.
         */
        int selectedSlot;
        boolean mainHandRestored;

        HenshinState(boolean isInitial, ItemStack belt, String formId, String serial, int startTick) {
            this.isInitial = isInitial;
            this.belt = belt;
            this.formId = formId;
            this.serial = serial;
            this.startTick = startTick;
            this.armorSummoned = false;
            this.effectSpawned = false;
        }
    }

    // =================================================================
    // Public API
    // =================================================================

    public static void restoreMainHand(ServerPlayer player) {
        try {
            var uuid = player.getUUID();
            var state = ACTIVE.get(uuid);
            if (state == null || state.mainHandRestored) return;
            // Set before the work so a failure partway through is not retried on the next call.
            state.mainHandRestored = true;
            try {
                // Only put the off hand back if the prop was actually swapped in, and only over the
                // prop or into an empty off hand: an item the player has swapped there stays, and
                // the saved one goes to the inventory.
                var off = player.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.OFFHAND);
                if (state.selectedSlot == -1 && (off.isEmpty() || (off.has(DataComponents.CUSTOM_DATA)
                        && off.get(DataComponents.CUSTOM_DATA).copyTag().getBoolean("generic_henshin_temp"))))
                    player.setItemSlot(net.minecraft.world.entity.EquipmentSlot.OFFHAND, state.prevOffHand);
                else if (state.selectedSlot == -1 && !state.prevOffHand.isEmpty()
                        && !player.getInventory().add(state.prevOffHand))
                    player.drop(state.prevOffHand, false);
            } catch (Throwable ignored) {}
            try {
                // Clears every inventory slot holding a stack tagged generic_henshin_temp, so a
                // prop the player moved out of the off hand is removed too.
                for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                    var s = player.getInventory().getItem(i);
                    if (!s.isEmpty() && s.has(DataComponents.CUSTOM_DATA)) {
                        var data = s.get(DataComponents.CUSTOM_DATA);
                        if (data.copyTag().getBoolean("generic_henshin_temp"))
                            player.getInventory().setItem(i, ItemStack.EMPTY);
                    }
                }
            } catch (Throwable ignored) {}
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("BladeHenshin: restoreMainHand failed: {}", t.toString());
        }
    }

    /**
     * Returns false when the compat layer fails to initialise, the feet slot has no belt, or the
     * belt's rider name does not match; returns true both when a session starts and when one
     * already exists.
     */
    public static boolean tryHenshin(ServerPlayer player, boolean isInitial) {
        if (!KrcCompat.ensureInit()) return false;
        ItemStack belt = player.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.FEET);
        if (belt.isEmpty() || !KrcCompat.isBelt(belt.getItem())) return false;
        String label = KrcCompat.getRiderName(belt.getItem());
        // The "blades" test must come first because "blades" also contains "blade"; for example
        // "Blade" passes and "Blades" is rejected, case-insensitively.
        if (label == null || label.toLowerCase().contains("blades")) return false;
        if (!label.toLowerCase().contains("blade")) return false;
        // An existing session reports success without replaying the animation, the sound or the
        // prop swap.
        if (ACTIVE.containsKey(player.getUUID())) return true;

        playHenshinAnimation(player, HenshinTimingConfig.rider("blade").animationId());
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                net.minecraft.sounds.SoundEvents.BREEZE_IDLE_GROUND,
                net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.0f);

        String serial = KrcCompat.ensureBeltSerial(belt);
        String formId = currentFormId(player, belt);
        // Uses the player's own tick counter, so elapsed time follows that player's ticks rather
        // than the world clock.
        HenshinState state = new HenshinState(isInitial, belt, formId, serial, player.tickCount);

        ItemStack prop = henshinProp();
        // The prop is only swapped in when it resolved and the main hand does not already hold
        // that item; the custom-data flag lets restoreMainHand find and remove the copy later.
        if (!prop.isEmpty() && player.getMainHandItem().getItem() != prop.getItem()) {
            state.selectedSlot = -1;
            state.prevOffHand = player.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.OFFHAND).copy();
            var tempProp = prop.copy();
            CompoundTag tag = new CompoundTag();
            tag.putBoolean("generic_henshin_temp", true);
            tempProp.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
            player.setItemSlot(net.minecraft.world.entity.EquipmentSlot.OFFHAND, tempProp);
        }

        ACTIVE.put(player.getUUID(), state);

        if (GenericHenshinMod.LOGGER.isDebugEnabled())
            GenericHenshinMod.LOGGER.debug("BladeHenshin: {} started henshin, lock {}t, initial={}",
                    player.getName().getString(), HenshinTimingConfig.rider("blade").lockTicks(), isInitial);
        return true;
    }

    /**
     * Advances a session on each call; players without a session are skipped. A dead player's
     * session ends immediately with the hand restored and the animation stopped.
     */
    public static void tick(ServerPlayer player) {
        var uuid = player.getUUID();
        HenshinState state = ACTIVE.get(uuid);
        if (state == null) return;

        if (!player.isAlive()) {
            restoreMainHand(player);
            ACTIVE.remove(uuid);
            stopHenshinAnimation(player);
            return;
        }

        // Tick-based timer
        int passed = player.tickCount - state.startTick;

        // Zeroing velocity every tick and setting hurtMarked, which makes the server send the
        // motion to the client, keeps the player in place for the whole lock.
        player.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        player.hurtMarked = true;

        // Spawn the effect entity once the configured armor-appear tick is reached
        if (!state.effectSpawned && passed >= HenshinTimingConfig.rider("blade").armorAppearTick()) {
            state.effectSpawned = true;
            spawnEffectEntity(player);
        }

        // Timer expired → lock release
        if (passed >= HenshinTimingConfig.rider("blade").lockTicks()) {
            restoreMainHand(player);
            ACTIVE.remove(uuid);
            stopHenshinAnimation(player);
        }
    }

    public static boolean isActive(UUID uuid) { return ACTIVE.containsKey(uuid); }
    /**
     * Removes the session only, without restoring the off hand or stopping the animation.
     */
    public static void clear(UUID uuid)       { ACTIVE.remove(uuid); }

    // =================================================================
    // Effect entity
    // =================================================================

    private static void spawnEffectEntity(ServerPlayer player) {
        try {
            if (!(player.level() instanceof ServerLevel level)) return;
            var entity = new BladeHenshinEffectEntity(GenericHenshinMod.BLADE_HENSHIN_EFFECT.get(), level);
            entity.setPos(BladeHenshinEffectEntity.spawnPosition(player));
            entity.setup(player.getUUID());
            level.addFreshEntity(entity);
            if (GenericHenshinMod.LOGGER.isDebugEnabled())
                GenericHenshinMod.LOGGER.debug("BladeHenshin: {} effect entity spawned at {}",
                        player.getName().getString(), entity.position());
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("BladeHenshin: spawnEffectEntity failed, force armor: {}", t.toString());
            // Fallback: don't leave player stuck
            var state = ACTIVE.get(player.getUUID());
            if (state != null && !state.armorSummoned) {
                state.armorSummoned = true;
                finishHenshin(player, state);
            }
        }
    }

    /** Called by BladeHenshinEffectEntity when it reaches the player or its lifetime runs out. */
    public static void onEffectReach(ServerPlayer player) {
        try {
            var state = ACTIVE.get(player.getUUID());
            // The guard is set before finishHenshin runs, so an error inside it does not lead to a
            // second attempt from the entity's timeout.
            if (state == null || state.armorSummoned) return;
            state.armorSummoned = true;
            finishHenshin(player, state);
            if (GenericHenshinMod.LOGGER.isDebugEnabled())
                GenericHenshinMod.LOGGER.debug("BladeHenshin: {} effect passed through, armor summoned",
                        player.getName().getString());
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("BladeHenshin: onEffectReach failed: {}", t.toString());
        }
    }

    // =================================================================
    // Finish henshin — shared by onEffectReach and the spawn-failure fallback
    // =================================================================

    private static void finishHenshin(ServerPlayer player, HenshinState state) {
        ItemStack currentBelt = player.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.FEET);
        if (!currentBelt.isEmpty() && KrcCompat.isBelt(currentBelt.getItem())
                && currentBelt.getItem() == state.belt.getItem()) {
            if (player.level() instanceof ServerLevel sl) {
                sl.sendParticles(net.minecraft.core.particles.ParticleTypes.GLOW,
                        player.getX(), player.getY() + 1.0, player.getZ(), 40, 0.5, 0.6, 0.5, 0.05);
            }
            if (state.isInitial) {
                player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                        net.minecraft.sounds.SoundEvents.CONDUIT_ACTIVATE,
                        net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.0f);
                Component err = ArmorService.summonArmor(player, currentBelt.getItem());
                if (err != null) { player.sendSystemMessage(err); return; }
                KrcCompat.markBeltUsed(currentBelt);
            } else {
                Component err = ArmorService.equipFromInventory(player, currentBelt.getItem());
                if (err != null) { player.sendSystemMessage(err); return; }
            }
            WeaponService.giveFormWeapon(player, state.serial, state.formId);
            PenaltyService.maybePlayTransformLine(player);
            if (GenericHenshinMod.LOGGER.isDebugEnabled())
                GenericHenshinMod.LOGGER.debug("BladeHenshin: {} finished, armor summoned", player.getName().getString());
        } else {
            GenericHenshinMod.LOGGER.debug("BladeHenshin: belt removed during henshin, abort");
            restoreMainHand(player);
            ACTIVE.remove(player.getUUID());
            stopHenshinAnimation(player);
        }
    }

    // =================================================================
    // Helpers
    // =================================================================

    private static String currentFormId(ServerPlayer player, ItemStack belt) {
        String serial = KrcCompat.ensureBeltSerial(belt);
        String lastFormId = HenshinConfig.lastForm(player.getUUID(), serial);
        if (lastFormId != null && !lastFormId.isEmpty()) return lastFormId;
        List<String> baseForms = KrcCompat.getBeltBaseFormIds(belt.getItem());
        return baseForms.isEmpty() ? "" : baseForms.get(0);
    }

    /**
     * Sends the animation to every player in the owner's dimension, identifying the owner by
     * entity id; stopHenshinAnimation sends the stop the same way.
     */
    private static void playHenshinAnimation(ServerPlayer player, String animationId) {
        if (player.level() instanceof ServerLevel) {
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayersInDimension(
                    (ServerLevel)player.level(),
                    new com.example.generichenshin.network.PlayerAnimationPacket(player.getId(), animationId));
        }
    }

    private static void stopHenshinAnimation(ServerPlayer player) {
        if (player.level() instanceof ServerLevel) {
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayersInDimension(
                    (ServerLevel)player.level(),
                    new com.example.generichenshin.network.StopPlayerAnimationPacket(player.getId()));
        }
    }
}
