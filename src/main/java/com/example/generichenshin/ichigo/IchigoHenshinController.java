/*
 * Runs a timed, server-side transformation for a player whose feet-slot belt reports a rider name
 * containing "ichigo". tryHenshin checks the belt, broadcasts the start animation to everyone in
 * the dimension and stores a per-player state keyed by UUID in the shared ACTIVE map. tick works
 * from the ticks elapsed since that start rather than from how often it is called. It freezes the
 * player, launches them upward, holds a slow hover, calls finishHenshin once at the configured
 * armor tick, and drops the state and stops the animation at the lock tick. finishHenshin rechecks
 * the belt, emits particles, summons or equips the armor and then hands out the form weapon.
 */
package com.example.generichenshin.ichigo;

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
 * Controller for Kamen Rider Ichigo's henshin logic on the server.
 * 
 * <p><b>Animation Note:</b> The henshin animation ID comes from
 * {@link HenshinTimingConfig} for riders named "ichigo" and is sent
 * to clients via {@link PlayerAnimationPacket}.
 *
 * <h3>Logic Flow:</h3>
 * <ol>
 *   <li>Check if player has Ichigo belt equipped</li>
 *   <li>Track henshin state (armor summon timing, lock duration)</li>
 *   <li>At armorAppearTick: emit particles and summon armor</li>
 *   <li>Apply weapon giving and penalty effects</li>
 *   <li>Cleanup state after lockTicks</li>
 * </ol>
 *
 * @see HenshinTimingConfig for animation and timing configuration
 */
public final class IchigoHenshinController {
    private IchigoHenshinController() {}

    /**
     * Elapsed ticks 0–59 hold the player still, 60–62 push upward and 63–77 keep a slow hover;
     * from 78 on, movement is left to normal physics.
     */
    private static final int JUMP_START_TICK = 60;
    private static final int HOVER_END_TICK = 78;
    private static final double JUMP_VELOCITY = 0.45;
    private static final double HOVER_VELOCITY = 0.03;

    /**
     * One entry per player UUID; the entry's presence is what marks a sequence as running for
     * tick, isActive and tryHenshin.
     */
    private static final Map<UUID, HenshinState> ACTIVE = new ConcurrentHashMap<>();

    public static boolean tryHenshin(ServerPlayer player, boolean isInitial) {
        if (!KrcCompat.ensureInit()) return false;
        ItemStack feet = player.getItemBySlot(EquipmentSlot.FEET);
        if (feet.isEmpty() || !KrcCompat.isBelt(feet.getItem())) return false;
        String beltRiderName = KrcCompat.getRiderName(feet.getItem());
        if (beltRiderName == null || !beltRiderName.toLowerCase().contains("ichigo")) return false;
        // A repeat call while a sequence runs reports success without restarting it, so the start
        // tick and the animation are not reset.
        if (ACTIVE.containsKey(player.getUUID())) return true;
        
        // Send animation packet to trigger client-side animation
        playHenshinAnimation(player, HenshinTimingConfig.rider("ichigo").animationId());

        String serial = KrcCompat.ensureBeltSerial(feet);
        String formId = currentFormId(player, feet);

        // startTick is the player's own tickCount, so elapsed time counts that player's ticks from
        // this call.
        HenshinState state = new HenshinState(isInitial, feet, formId, serial, player.tickCount);
        ACTIVE.put(player.getUUID(), state);
        if (GenericHenshinMod.LOGGER.isDebugEnabled()) {
            GenericHenshinMod.LOGGER.debug("IchigoHenshin: {} started, armor@{}t lock@{}t",
                    player.getName().getString(),
                    HenshinTimingConfig.rider("ichigo").armorAppearTick(),
                    HenshinTimingConfig.rider("ichigo").lockTicks());
        }
        return true;
    }

    public static void tick(ServerPlayer player) {
        UUID id = player.getUUID();
        HenshinState state = ACTIVE.get(id);
        if (state == null) return;
        // A dead player's sequence ends at once: no armor, weapon or belt marking happens.
        if (!player.isAlive()) {
            ACTIVE.remove(id);
            stopHenshinAnimation(player);
            return;
        }

        int elapsed = player.tickCount - state.startTick;

        // Jump sequence
        if (elapsed < JUMP_START_TICK) {
            // Setting hurtMarked makes the server push the changed velocity to the client, which
            // would otherwise keep predicting its own motion.
            player.setDeltaMovement(0, 0, 0);
            player.hurtMarked = true;
        } else if (elapsed <= JUMP_START_TICK + 2) {
            player.setDeltaMovement(0, JUMP_VELOCITY, 0);
            player.hurtMarked = true;
        } else if (elapsed < HOVER_END_TICK && player.getDeltaMovement().y < HOVER_VELOCITY) {
            player.setDeltaMovement(0, HOVER_VELOCITY, 0);
            player.hurtMarked = true;
        }

        // Armor summon at configured tick
        if (!state.armorSummoned && elapsed >= HenshinTimingConfig.rider("ichigo").armorAppearTick()) {
            state.armorSummoned = true;
            finishHenshin(player, state);
        }

        // Cleanup after lock duration
        if (elapsed >= HenshinTimingConfig.rider("ichigo").lockTicks()) {
            ACTIVE.remove(id);
            stopHenshinAnimation(player);
        }
    }

    public static boolean isActive(UUID id) { return ACTIVE.containsKey(id); }
    public static void clear(UUID id) { ACTIVE.remove(id); }

    /**
     * Only checks that some belt is still worn; the stored belt is not compared. When the check
     * fails, the sequence ends at once.
     */
    private static void finishHenshin(ServerPlayer player, HenshinState state) {
        ItemStack feet = player.getItemBySlot(EquipmentSlot.FEET);
        if (feet.isEmpty() || !KrcCompat.isBelt(feet.getItem())) {
            GenericHenshinMod.LOGGER.debug("IchigoHenshin: belt removed during henshin, abort");
            ACTIVE.remove(player.getUUID());
            stopHenshinAnimation(player);
            return;
        }

        if (player.level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.GLOW,
                    player.getX(), player.getY() + 1.0, player.getZ(),
                    40, 0.5, 0.6, 0.5, 0.05);
        }

        if (state.isInitial) {
            // 第一次變身 = 召喚盔甲
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.CONDUIT_ACTIVATE, SoundSource.PLAYERS, 1.0f, 1.0f);
            Component warning = ArmorService.summonArmor(player, feet.getItem());
            // A warning stops here: the belt is not marked used and no weapon is given, while the
            // state stays until the lock tick.
            if (warning != null) {
                player.sendSystemMessage(warning);
                return;
            }
            KrcCompat.markBeltUsed(feet);
        } else {
            Component warning = ArmorService.equipFromInventory(player, feet.getItem());
            if (warning != null) {
                player.sendSystemMessage(warning);
                return;
            }
        }

        // Uses the serial and form captured at start, not any form chosen since.
        WeaponService.giveFormWeapon(player, state.serial, state.formId);
        PenaltyService.maybePlayTransformLine(player);
    }

    /**
     * Picks the form last stored for this player and belt serial, else the belt's first base form,
     * else an empty id.
     */
    private static String currentFormId(ServerPlayer player, ItemStack belt) {
        String serial = KrcCompat.ensureBeltSerial(belt);
        String stored = HenshinConfig.lastForm(player.getUUID(), serial);
        if (stored != null && !stored.isEmpty()) return stored;
        List<String> formIds = KrcCompat.getBeltBaseFormIds(belt.getItem());
        return (formIds != null && !formIds.isEmpty()) ? formIds.get(0) : "";
    }

    /**
     * Mutable only in armorSummoned, which guarantees finishHenshin runs at most once per
     * sequence.
     */
    private static final class HenshinState {
        final boolean isInitial;
        final ItemStack belt;
        final String formId;
        final String serial;
        final int startTick;
        boolean armorSummoned;

        HenshinState(boolean isInitial, ItemStack belt, String formId, String serial, int startTick) {
            this.isInitial = isInitial;
            this.belt = belt;
            this.formId = formId;
            this.serial = serial;
            this.startTick = startTick;
            this.armorSummoned = false;
        }
    }

    private static void playHenshinAnimation(ServerPlayer player, String animId) {
        // With no configured animation id, no packet is sent, but the timed sequence still runs.
        if (animId == null || animId.isEmpty()) {
            return;
        }

        if (player.level() instanceof ServerLevel sl) {
            PacketDistributor.sendToPlayersInDimension(sl,
                new PlayerAnimationPacket(player.getId(), animId));
        }
    }

    private static void stopHenshinAnimation(ServerPlayer player) {
        // Sent to every player in the dimension, the same audience as the start packet.
        if (player.level() instanceof ServerLevel sl) {
            PacketDistributor.sendToPlayersInDimension(sl,
                new StopPlayerAnimationPacket(player.getId()));
        }
    }
}
