/*
 * Runs the Agito transformation on the server as a timed sequence for each player. tryHenshin
 * checks the feet-slot belt, picks a form, sends the start animation and sound, and records a
 * HenshinState in a shared map keyed by player UUID. tick must then be called every tick for that
 * player: it freezes movement, calls finishHenshin once the armor tick is reached, and removes the
 * entry and stops the animation once the duration ends. finishHenshin checks the belt again, then
 * summons or equips armor and gives the form weapon.
 */
package com.example.generichenshin.agito;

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
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Controller henshin cho Agito.
 * - Ground form: dùng rider timing config chuẩn
 * - Shining / Burning / Another form: boost animation duration, {armor} xuất hiện giữa chừng
 */
public final class AgitoHenshinController {

    /**
     * Key into the rider timing config, which supplies the Ground form's lock ticks, armor tick
     * and animation id.
     */
    private static final String RIDER = "agito";

    // ── Duration boost cho henshin animation ────────────────────────────────

    /** Đơn vị: ticks. 20 ticks = 1 giây. */
    private static final int TICKS_SHINING = 90;
    private static final int TICKS_BURNING = 115;
    private static final int TICKS_ANOTHER = 55;

    /** {armor} xuất hiện ở 85% chặng henshin */
    private static final double ARMOR_AT_END_FRACTION = 0.85;

    /**
     * Holds one entry per transforming player; isActive reports whether an entry exists.
     */
    private static final Map<UUID, HenshinState> ACTIVE = new ConcurrentHashMap<>();

    private AgitoHenshinController() {}

    /**
     * Returns false if the compat layer fails to initialise, the feet slot has no belt, or the
     * belt yields no Agito form. It returns true both when a new sequence starts and when one is
     * already running.
     */
    public static boolean tryHenshin(ServerPlayer player, boolean isInitial) {
        if (!KrcCompat.ensureInit()) return false;
        ItemStack feet = player.getItemBySlot(EquipmentSlot.FEET);
        if (feet.isEmpty() || !KrcCompat.isBelt(feet.getItem())) return false;

        AgitoForm form = detectForm(player, feet);
        if (form == AgitoForm.NONE) return false;
        // The form check runs before this guard, so a non-Agito belt still returns false while a
        // sequence is active.
        if (ACTIVE.containsKey(player.getUUID())) return true;

        // The serial and form id are captured at start, and finishHenshin later gives the weapon
        // for these values.
        String serial = KrcCompat.ensureBeltSerial(feet);
        String currentFormId = currentFormId(player, feet, serial);
        HenshinTimingConfig.RiderTiming timing = HenshinTimingConfig.rider(RIDER);

        int lockTicks;
        int armorTick;
        String animId;

        if (form == AgitoForm.GROUND) {
            lockTicks = timing.lockTicks();
            armorTick = timing.armorAppearTick();
            animId    = timing.animationId();
        } else {
            // Special forms: boost duration
            lockTicks = henshinTicks(form);
            // Example: Burning locks for 115 ticks, so armor comes at (int)(115 * 0.85) = 97.
            // Trinity, Storm and Flame also take this branch and get the defaults: 20 ticks, armor
            // at 17, and animation agito_henshin1.
            armorTick = (int) (lockTicks * ARMOR_AT_END_FRACTION);
            animId    = henshinAnimName(form);
        }

        playHenshinAnimation(player, animId);

        // SFX on start
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.BREEZE_IDLE_GROUND, SoundSource.PLAYERS, 1.0f, 1.0f);

        // startTick is the player's own tickCount, so elapsed time is counted in that player's
        // ticks.
        ACTIVE.put(player.getUUID(), new HenshinState(form, isInitial, lockTicks, armorTick,
                feet, currentFormId, serial, player.tickCount));

        if (GenericHenshinMod.LOGGER.isDebugEnabled()) {
            GenericHenshinMod.LOGGER.debug("AgitoHenshin: {} started henshin, form={}, {}t, armor@{}t, initial={}",
                    player.getName().getString(), form, lockTicks, armorTick, isInitial);
        }
        return true;
    }

    /**
     * Does nothing for players without an entry. On a tick where both thresholds are met, armor is
     * handled first and then the entry is removed.
     */
    public static void tick(ServerPlayer player) {
        UUID uuid = player.getUUID();
        HenshinState state = ACTIVE.get(uuid);
        if (state == null) return;

        if (!player.isAlive()) {
            ACTIVE.remove(uuid);
            stopHenshinAnimation(player);
            return;
        }

        int elapsed = player.tickCount - state.startTick;

        // Lock movement
        player.setDeltaMovement(Vec3.ZERO);
        // hurtMarked makes the server send the zeroed velocity to the client, which keeps the
        // client from carrying on with its own motion.
        player.hurtMarked = true;

        // Summon armor giữa chừng
        if (!state.armorSummoned && elapsed >= state.armorTick) {
            // The flag is set before the call, so armor is attempted only once per sequence, even
            // if finishHenshin stops early on an error.
            state.armorSummoned = true;
            finishHenshin(player, state);
        }

        // Example: a Burning start at tickCount 1000 summons armor at 1097 and ends at 1115.
        if (elapsed >= state.duration) {
            ACTIVE.remove(uuid);
            stopHenshinAnimation(player);
        }
    }

    public static boolean isActive(UUID uuid) {
        return ACTIVE.containsKey(uuid);
    }

    /**
     * Only removes the entry; unlike the death and end paths, it sends no stop-animation packet.
     */
    public static void clear(UUID uuid) {
        ACTIVE.remove(uuid);
    }

    // ── Internal ─────────────────────────────────────────────────────────────

    private static void finishHenshin(ServerPlayer player, HenshinState state) {
        // The belt is read again here rather than taken from the state, so removing it before the
        // armor tick cancels the sequence.
        ItemStack feet = player.getItemBySlot(EquipmentSlot.FEET);
        if (feet.isEmpty() || !KrcCompat.isBelt(feet.getItem())) {
            GenericHenshinMod.LOGGER.debug("AgitoHenshin: belt removed during henshin, abort");
            ACTIVE.remove(player.getUUID());
            stopHenshinAnimation(player);
            return;
        }

        // Glow particle burst
        if (player.level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.GLOW,
                    player.getX(), player.getY() + 1.0, player.getZ(),
                    40, 0.5, 0.6, 0.5, 0.05);
        }

        // The initial path summons armor and marks the belt used, while the other path equips
        // armor from the inventory. On an error the player gets the message and the weapon and
        // voice steps are skipped, but the entry stays until the duration ends.
        if (state.isInitial) {
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.CONDUIT_ACTIVATE, SoundSource.PLAYERS, 1.0f, 1.0f);
            Component err = ArmorService.summonArmor(player, feet.getItem());
            if (err != null) { player.sendSystemMessage(err); return; }
            KrcCompat.markBeltUsed(feet);
        } else {
            Component err = ArmorService.equipFromInventory(player, feet.getItem());
            if (err != null) { player.sendSystemMessage(err); return; }
        }

        WeaponService.giveFormWeapon(player, state.serial, state.formId);
        PenaltyService.maybePlayTransformLine(player);

        if (GenericHenshinMod.LOGGER.isDebugEnabled()) {
            GenericHenshinMod.LOGGER.debug("AgitoHenshin: {} finished, armor summoned, form={}",
                    player.getName().getString(), state.form);
        }
    }

    /** Detect Agito form from the current form id of the belt. */
    private static AgitoForm detectForm(ServerPlayer player, ItemStack belt) {
        String name = KrcCompat.getRiderName(belt.getItem());
        if (name == null || !name.toLowerCase().contains("agito")) return AgitoForm.NONE;
        String formId = currentFormId(player, belt, KrcCompat.ensureBeltSerial(belt)).toLowerCase();

        // Substrings are tested in this order, so a form id containing both another and burning
        // counts as Another; anything unmatched is Ground.
        if (formId.contains("another"))   return AgitoForm.ANOTHER;
        if (formId.contains("burning"))   return AgitoForm.BURNING;
        if (formId.contains("shining"))   return AgitoForm.SHINING;
        if (formId.contains("trinity"))   return AgitoForm.TRINITY;
        if (formId.contains("storm"))     return AgitoForm.STORM;
        if (formId.contains("flame"))     return AgitoForm.FLAME;
        return AgitoForm.GROUND;
    }

    /**
     * Prefers the last form saved for this player and belt serial, and a null serial skips that
     * lookup. Otherwise it falls back to the belt's first base form id, or an empty string if
     * there is none, which detectForm treats as Ground.
     */
    private static String currentFormId(ServerPlayer player, ItemStack belt, String serial) {
        String last = serial == null ? null : HenshinConfig.lastForm(player.getUUID(), serial);
        if (last != null && !last.isEmpty()) return last;
        List<String> base = KrcCompat.getBeltBaseFormIds(belt.getItem());
        return base.isEmpty() ? "" : base.get(0);
    }

    private static int henshinTicks(AgitoForm form) {
        return switch (form) {
            case SHINING -> TICKS_SHINING;
            case BURNING -> TICKS_BURNING;
            case ANOTHER -> TICKS_ANOTHER;
            // Only Trinity, Storm and Flame reach this default, because Ground uses the config and
            // None returns early.
            default      -> 20;
        };
    }

    private static String henshinAnimName(AgitoForm form) {
        return switch (form) {
            case SHINING -> "agito_shining_henshin";
            case BURNING -> "agito_burning_henshin";
            case ANOTHER -> "another_agito_henshin";
            default      -> "agito_henshin1";
        };
    }

    private static void playHenshinAnimation(ServerPlayer player, String animName) {
        if (player.level() instanceof ServerLevel sl) {
            // Sent to every player in the dimension, so other players also see the animation.
            PacketDistributor.sendToPlayersInDimension(sl,
                    new PlayerAnimationPacket(player.getId(), animName));
        }
    }

    private static void stopHenshinAnimation(ServerPlayer player) {
        if (player.level() instanceof ServerLevel sl) {
            PacketDistributor.sendToPlayersInDimension(sl,
                    new StopPlayerAnimationPacket(player.getId()));
        }
    }

    // ── Inner state ───────────────────────────────────────────────────────────

    private static final class HenshinState {
        final AgitoForm form;
        final boolean   isInitial;
        final int       duration;
        final int       armorTick;
        final ItemStack belt;
        final String    formId;
        final String    serial;
        final int       startTick;
        boolean         armorSummoned;

        HenshinState(AgitoForm form, boolean isInitial, int duration, int armorTick,
                     ItemStack belt, String formId, String serial, int startTick) {
            this.form      = form;
            this.isInitial = isInitial;
            this.duration  = duration;
            this.armorTick = armorTick;
            this.belt      = belt;
            this.formId    = formId;
            this.serial    = serial;
            this.startTick = startTick;
            this.armorSummoned = false;
        }
    }
}
