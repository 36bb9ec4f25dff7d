package com.example.generichenshin.service;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.config.HenshinTimingConfig;
import com.example.generichenshin.network.PlayerAnimationPacket;
import com.example.generichenshin.network.StopPlayerAnimationPacket;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The server-side henshin of a rider whose sequence is only an animation and the armour, one instance per
 * rider name (Kuuga, Ryuki).
 *
 * <p>The henshin animation id and both timings come from {@link HenshinTimingConfig} for the rider name;
 * the animation is sent to every client in the dimension through {@link PlayerAnimationPacket}.
 *
 * <h3>Logic Flow:</h3>
 * <ol>
 *   <li>The worn belt's rider name contains the rider name: start the animation and remember the state</li>
 *   <li>Hold the player still while the henshin runs</li>
 *   <li>At armorAppearTick: particles, then summon the armour (first henshin) or put it on from
 *       the inventory, give the form weapon and maybe play a transform line</li>
 *   <li>At lockTicks: stop the animation and forget the state</li>
 * </ol>
 */
public final class RiderHenshinController {
    /**
     * Lowercase substring tested against the lowercased rider name of the worn belt.
     */
    private final String riderName;

    /** Keyed by player UUID; one henshin per player at a time. */
    private final Map<UUID, HenshinState> ACTIVE = new ConcurrentHashMap<>();

    public RiderHenshinController(String riderName) {
        this.riderName = riderName;
    }

    /**
     * True when a henshin started or is already running; false without KRC, without a belt or for
     * another rider's belt. isInitial chooses new armour over equipping it from the inventory.
     */
    public boolean tryHenshin(ServerPlayer player, boolean isInitial) {
        if (!KrcCompat.ensureInit()) return false;
        ItemStack feet = player.getItemBySlot(EquipmentSlot.FEET);
        if (feet.isEmpty() || !KrcCompat.isBelt(feet.getItem())) return false;
        String beltRiderName = KrcCompat.getRiderName(feet.getItem());
        // A substring match, so any belt rider name containing riderName is accepted.
        if (beltRiderName == null || !beltRiderName.toLowerCase().contains(riderName)) return false;
        // A second request while one is running reports success without restarting the timer or
        // resending the animation.
        if (ACTIVE.containsKey(player.getUUID())) return true;

        HenshinTimingConfig.RiderTiming timing = HenshinTimingConfig.rider(riderName);
        playHenshinAnimation(player, timing.animationId());

        // Serial and form are captured now; finishHenshin uses these even if the belt differs by
        // then.
        String serial = KrcCompat.ensureBeltSerial(feet);
        String formId = currentFormId(player, feet);
        // startTick is the player's tickCount, so elapsed counts ticks from this call.
        ACTIVE.put(player.getUUID(), new HenshinState(isInitial, formId, serial, player.tickCount));
        if (GenericHenshinMod.LOGGER.isDebugEnabled()) {
            GenericHenshinMod.LOGGER.debug("{}Henshin: {} started, armor@{}t lock@{}t, initial={}",
                    riderName, player.getName().getString(), timing.armorAppearTick(), timing.lockTicks(), isInitial);
        }
        return true;
    }

    public void tick(ServerPlayer player) {
        UUID id = player.getUUID();
        HenshinState state = ACTIVE.get(id);
        if (state == null) return;
        // A dead player loses the henshin and its animation at once, with no armour summoned.
        if (!player.isAlive()) {
            ACTIVE.remove(id);
            stopHenshinAnimation(player);
            return;
        }

        // Example: started at tickCount 500, now 560, so elapsed is 60.
        int elapsed = player.tickCount - state.startTick;
        // Read every tick, so a changed timing applies to henshins already running.
        HenshinTimingConfig.RiderTiming timing = HenshinTimingConfig.rider(riderName);

        // Held still for the whole henshin; hurtMarked makes the server push the velocity to the
        // client.
        player.setDeltaMovement(0, 0, 0);
        player.hurtMarked = true;

        // The flag is set before finishHenshin, so even an early return there leaves the step done
        // once.
        if (!state.armorSummoned && elapsed >= timing.armorAppearTick()) {
            state.armorSummoned = true;
            finishHenshin(player, state);
        }

        // Checked after the armour step, so armour equal to the lock time is still summoned.
        if (elapsed >= timing.lockTicks()) {
            ACTIVE.remove(id);
            stopHenshinAnimation(player);
        }
    }

    public boolean isActive(UUID id) { return ACTIVE.containsKey(id); }
    public void clear(UUID id) { ACTIVE.remove(id); }

    /**
     * Runs once per henshin, when elapsed first reaches armorAppearTick.
     */
    private void finishHenshin(ServerPlayer player, HenshinState state) {
        // The belt is checked again here because it may have been unequipped after tryHenshin.
        ItemStack feet = player.getItemBySlot(EquipmentSlot.FEET);
        if (feet.isEmpty() || !KrcCompat.isBelt(feet.getItem())) {
            GenericHenshinMod.LOGGER.debug("{}Henshin: belt removed during henshin, abort", riderName);
            ACTIVE.remove(player.getUUID());
            stopHenshinAnimation(player);
            return;
        }

        if (player.level() instanceof ServerLevel sl) {
            // 40 glow particles around chest height, spread 0.5, 0.6 and 0.5 blocks, speed 0.05.
            sl.sendParticles(ParticleTypes.GLOW,
                    player.getX(), player.getY() + 1.0, player.getZ(),
                    40, 0.5, 0.6, 0.5, 0.05);
        }

        // The sound plays before the summon, so it is heard even when the summon fails.
        if (state.isInitial) {
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.CONDUIT_ACTIVATE, SoundSource.PLAYERS, 1.0f, 1.0f);
            Component warning = ArmorService.summonArmor(player, feet.getItem());
            if (warning != null) {
                // The belt stays unmarked and no weapon is given; the state runs until lockTicks.
                player.sendSystemMessage(warning);
                return;
            }
            // The belt is marked used only after the armour was summoned without error.
            KrcCompat.markBeltUsed(feet);
        } else {
            Component warning = ArmorService.equipFromInventory(player, feet.getItem());
            if (warning != null) {
                player.sendSystemMessage(warning);
                return;
            }
        }

        // Uses the serial and form captured in tryHenshin, not values read from the belt now.
        WeaponService.giveFormWeapon(player, state.serial, state.formId);
        PenaltyService.maybePlayTransformLine(player);
    }

    /** The form stored for this belt, else the belt's first base form, else "". */
    private static String currentFormId(ServerPlayer player, ItemStack belt) {
        String serial = KrcCompat.ensureBeltSerial(belt);
        String stored = HenshinConfig.lastForm(player.getUUID(), serial);
        // An empty stored form falls through to the base forms, like a missing one.
        if (stored != null && !stored.isEmpty()) return stored;
        List<String> formIds = KrcCompat.getBeltBaseFormIds(belt.getItem());
        return (formIds != null && !formIds.isEmpty()) ? formIds.get(0) : "";
    }

    /**
     * One per player in ACTIVE; only armorSummoned changes after creation.
     */
    private static final class HenshinState {
        final boolean isInitial;
        final String formId;
        final String serial;
        final int startTick;
        boolean armorSummoned;

        HenshinState(boolean isInitial, String formId, String serial, int startTick) {
            this.isInitial = isInitial;
            this.formId = formId;
            this.serial = serial;
            this.startTick = startTick;
        }
    }

    private static void playHenshinAnimation(ServerPlayer player, String animId) {
        // With no animation configured, no start packet is sent; the stop packet is still sent at
        // the end.
        if (animId == null || animId.isEmpty()) return;
        if (player.level() instanceof ServerLevel sl) {
            PacketDistributor.sendToPlayersInDimension(sl,
                    new PlayerAnimationPacket(player.getId(), animId));
        }
    }

    /**
     * Sent on every end, even when no start packet was sent.
     */
    private void stopHenshinAnimation(ServerPlayer player) {
        if (player.level() instanceof ServerLevel sl) {
            PacketDistributor.sendToPlayersInDimension(sl,
                    new StopPlayerAnimationPacket(player.getId()));
        }
    }
}
