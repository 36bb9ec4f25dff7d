package com.example.generichenshin.zio;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.config.HenshinConfig;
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
 * Custom henshin controller for ZI-O belts.
 *
 * Flow:
 *   1. tryHenshin sends a PlayerAnimationPacket with the form's henshin
 *      animation and holds the player in place.
 *   2. Once the animation length has elapsed, the armor is summoned or
 *      equipped and the form weapon is given.
 *   3. After a short buffer the lock is released and the animation stopped.
 *
 * Animation lengths:
 *   zio_henshin:          3s
 *   zio_henshin1 (II):    2.5s
 *   ohma_zio_henshin:     0.75s
 */
public final class ZioHenshinController {

    /**
     * Lengths are in server ticks at 20 per second, e.g. 60 ticks is 3.0s; each must match the
     * client animation named in resolveForm or armor lands before or after the pose ends.
     */
    private static final int ANIM_LEN_BASE   = 60;  // 3.0s
    private static final int ANIM_LEN_II     = 50;  // 2.5s
    private static final int ANIM_LEN_OHMA   = 15;  // 0.75s
    /**
     * Extra ticks the player stays locked after armor is equipped, so unlock happens at animLen +
     * 5, e.g. 65 ticks for the base form.
     */
    private static final int LOCK_BUFFER_TICKS = 5;

    /**
     * One entry per player with a henshin in progress; concurrent map because tick, tryHenshin and
     * clear may be reached from different event paths.
     */
    private static final Map<UUID, HenshinState> ACTIVE = new ConcurrentHashMap<>();

    private ZioHenshinController() {}

    /**
     * Start the custom henshin for a ZI-O belt.
     * @param player caller
     * @param initial whether to summon the armor rather than equip it from
     *                 the inventory
     * @return true if the henshin started or is already running.
     */
    public static boolean tryHenshin(ServerPlayer player, boolean initial) {
        if (!com.example.generichenshin.compat.KrcCompat.ensureInit()) return false;
        ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
        if (belt.isEmpty() || !com.example.generichenshin.compat.KrcCompat.isBelt(belt.getItem())) return false;
        String riderName = com.example.generichenshin.compat.KrcCompat.getRiderName(belt.getItem());
        if (riderName == null || !riderName.toLowerCase().contains("zi_o")) return false;

        // A second press while running reports success without restarting, so the start tick and
        // the animation are not reset.
        if (ACTIVE.containsKey(player.getUUID())) return true;

        // Form and animation length are fixed here at start; changing the stored form mid-henshin
        // does not affect this run.
        String formId = currentFormId(player, belt);
        FormAnim anim = resolveForm(formId);
        playHenshinAnimation(player, anim.animationId);

        // The serial is captured now so the weapon given at the end belongs to the belt worn at
        // start.
        String serial = com.example.generichenshin.compat.KrcCompat.ensureBeltSerial(belt);
        ACTIVE.put(player.getUUID(), new HenshinState(initial, belt, formId, serial, player.tickCount, anim.animLenTicks));
        if (GenericHenshinMod.LOGGER.isDebugEnabled()) {
            GenericHenshinMod.LOGGER.debug("ZioHenshin: {} started, anim={} armor@{}t lock@{}t",
                player.getName().getString(), anim.animationId, anim.animLenTicks, anim.animLenTicks + LOCK_BUFFER_TICKS);
        }
        return true;
    }

    /**
     * Runs every server tick for the player; does nothing unless a henshin is active.
     */
    public static void tick(ServerPlayer player) {
        UUID uuid = player.getUUID();
        HenshinState state = ACTIVE.get(uuid);
        if (state == null) return;

        // A dead player's entry is dropped and the pose stopped, so respawning does not resume a
        // half-finished henshin.
        if (!player.isAlive()) {
            ACTIVE.remove(uuid);
            stopHenshinAnimation(player);
            return;
        }

        // Elapsed time uses the player's own tickCount, which only advances while the player is
        // ticked.
        int elapsed = player.tickCount - state.startTick;
        // Zeroes horizontal motion while keeping vertical, so the player can still fall but cannot
        // walk out of the animation; hurtMarked forces the velocity to be sent to the client.
        player.setDeltaMovement(0, player.getDeltaMovement().y, 0);
        player.hurtMarked = true;

        // At animLen, finish henshin immediately (equip armor + weapon)
        if (!state.armorSummoned && elapsed >= state.animLenTicks) {
            // Flag is set before finishHenshin so armor and weapon are given at most once even if
            // a later tick still sees elapsed past animLen.
            state.armorSummoned = true;
            finishHenshin(player, state);
        }

        // After animLen + LOCK_BUFFER, release lock
        if (elapsed >= state.animLenTicks + LOCK_BUFFER_TICKS) {
            ACTIVE.remove(uuid);
            stopHenshinAnimation(player);
        }
    }

    public static boolean isActive(UUID uuid) {
        return ACTIVE.containsKey(uuid);
    }

    public static void clear(UUID uuid) {
        ACTIVE.remove(uuid);
    }

    // -----------------------------------------------------------------------
    // Internals
    // -----------------------------------------------------------------------

    private static FormAnim resolveForm(String formId) {
        // A null form falls back to the base animation; an empty form id from currentFormId also
        // reaches the last line and gets the base animation.
        if (formId == null) return new FormAnim("zio_henshin",  ANIM_LEN_BASE);
        String f = formId.toLowerCase();
        // Order matters: an id containing both "ohma" and "ii" takes the Ohma animation.
        if (f.contains("ohma")) return new FormAnim("ohma_zio_henshin", ANIM_LEN_OHMA);
        if (f.contains("ii"))   return new FormAnim("zio_henshin1",     ANIM_LEN_II);
        return new FormAnim("zio_henshin", ANIM_LEN_BASE);
    }

    private static void finishHenshin(ServerPlayer player, HenshinState state) {
        // Belt must still be present
        ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
        // The belt is looked up again because it may have been unequipped or swapped for another
        // during the animation; in that case no armor is given and the lock ends early.
        if (belt.isEmpty() || !com.example.generichenshin.compat.KrcCompat.isBelt(belt.getItem())
                || belt.getItem() != state.belt.getItem()) {
            GenericHenshinMod.LOGGER.debug("ZioHenshin: belt removed during henshin, abort");
            ACTIVE.remove(player.getUUID());
            stopHenshinAnimation(player);
            return;
        }

        // Particle effect
        if (player.level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.GLOW,
                    player.getX(), player.getY() + 1.0, player.getZ(),
                    40, 0.5, 0.6, 0.5, 0.05);
        }

        // Initial henshin summons new armor and marks the belt used; otherwise armor already in
        // the inventory is equipped.
        if (state.isInitial) {
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.CONDUIT_ACTIVATE, SoundSource.PLAYERS, 1.0F, 1.0F);
            Component err = ArmorService.summonArmor(player, belt.getItem());
            if (err != null) {
                player.sendSystemMessage(err);
                // On a summon error the belt is not marked used and no weapon is given; the state
                // stays and is released by the buffer check in tick.
                return;
            }
            com.example.generichenshin.compat.KrcCompat.markBeltUsed(belt);
        } else {
            Component err = ArmorService.equipFromInventory(player, belt.getItem());
            if (err != null) {
                player.sendSystemMessage(err);
                return;
            }
        }

        // Give the weapon for the stored form
        WeaponService.giveFormWeapon(player, state.serial, state.formId);

        // Possibly play a transform line
        PenaltyService.maybePlayTransformLine(player);
    }

    /**
     * The last form saved for this player and belt wins; otherwise the belt's first base form, or
     * "" when it has none.
     */
    private static String currentFormId(ServerPlayer player, ItemStack belt) {
        String serial = com.example.generichenshin.compat.KrcCompat.ensureBeltSerial(belt);
        String stored = HenshinConfig.lastForm(player.getUUID(), serial);
        if (stored != null && !stored.isEmpty()) return stored;
        List<String> ids = com.example.generichenshin.compat.KrcCompat.getBeltBaseFormIds(belt.getItem());
        return (ids != null && !ids.isEmpty()) ? ids.get(0) : "";
    }

    private static void playHenshinAnimation(ServerPlayer player, String animationId) {
        // Nothing is sent for an empty id, so the player is locked without a visible pose.
        if (animationId == null || animationId.isEmpty()) return;
        if (player.level() instanceof ServerLevel sl) {
            // Sent to every player in the dimension so others see the pose too, not just the
            // henshin player.
            PacketDistributor.sendToPlayersInDimension(sl,
                    new PlayerAnimationPacket(player.getId(), animationId));
        }
    }

    private static void stopHenshinAnimation(ServerPlayer player) {
        if (player.level() instanceof ServerLevel sl) {
            PacketDistributor.sendToPlayersInDimension(sl,
                    new StopPlayerAnimationPacket(player.getId()));
        }
    }

    /** Internal pair record for henshin form anim data. */
    private record FormAnim(String animationId, int animLenTicks) {}

    // -----------------------------------------------------------------------
    // Henshin state
    // -----------------------------------------------------------------------

    private static final class HenshinState {
        final boolean isInitial;
        final ItemStack belt;
        final String formId;
        final String serial;
        final int startTick;
        final int animLenTicks;
        boolean armorSummoned;

        HenshinState(boolean isInitial, ItemStack belt, String formId, String serial, int startTick, int animLenTicks) {
            this.isInitial = isInitial;
            this.belt = belt;
            this.formId = formId;
            this.serial = serial;
            this.startTick = startTick;
            this.animLenTicks = animLenTicks;
            this.armorSummoned = false;
        }
    }
}
