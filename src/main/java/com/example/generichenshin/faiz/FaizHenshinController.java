/*
 * Runs a server-side, tick-driven transformation sequence for players whose boots-slot item is a
 * belt whose rider name contains "faiz". tryHenshin checks the belt, starts the animation and
 * first sound, swaps a marked phone item into the main hand and records per-player state in
 * ACTIVE. After that, tick must be called every server tick for that player: it freezes movement,
 * plays the later sounds at fixed offsets, calls finishHenshin once the armour tick is reached,
 * and ends the lock. restoreMainHand, reached from the lock end, death, a changed belt or a
 * non-initial finish, returns the saved hand item and purges marked phones.
 */
package com.example.generichenshin.faiz;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.config.HenshinTimingConfig;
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
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * 仮面ライダーファイズ 変身タイムラインコントローラ
 * 音效按经过的 tick 依次播放:
 *   key1(0t) -> key2(6t) -> key3(12t) -> standing_by(20t) -> henshin(40t) -> complete(65t)
 * 盔甲出现时刻与锁定时长取自 HenshinTimingConfig。
 * 锁定：setDeltaMovement(ZERO) + 切主手为 KRC faiz_phone
 */
public final class FaizHenshinController {

    /**
     * Per-player lock state keyed by UUID. An entry lives from tryHenshin until the lock ends, the
     * player dies, the belt check fails or clear is called, and its presence is what makes
     * tryHenshin and tick act.
     */
    private static final Map<UUID, HenshinState> ACTIVE = new ConcurrentHashMap<>();

    private static volatile ItemStack HENSHIN_PROP = null;
    private static volatile boolean HENSHIN_PROP_RESOLVED = false;

    /**
     * Looks the phone item up in the item registry only on the first call and caches it. If the
     * registry yields null or air, the cache holds EMPTY, which tryHenshin treats as "no swap".
     */
    private static ItemStack henshinProp() {
        if (!HENSHIN_PROP_RESOLVED) {
            HENSHIN_PROP_RESOLVED = true;
            net.minecraft.world.item.Item item = net.minecraft.core.registries.BuiltInRegistries.ITEM.get(
                    net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("kamenridercraft", "faiz_phone"));
            HENSHIN_PROP = (item != null && item != net.minecraft.world.item.Items.AIR)
                    ? new ItemStack(item) : ItemStack.EMPTY;
        }
        return HENSHIN_PROP;
    }

    /**
     * Gives back the hand item saved by tryHenshin. The mainHandRestored flag turns every call
     * after the first into a no-op, so the several callers cannot duplicate the item. It also does
     * nothing when the player has no ACTIVE entry, which is why callers restore before removing
     * the entry.
     */
    public static void restoreMainHand(ServerPlayer sp) {
        try {
            java.util.UUID u = sp.getUUID();
            HenshinState st = ACTIVE.get(u);
            if (st == null || st.mainHandRestored) return;
            st.mainHandRestored = true;
            try {
                // Writes back into the slot that was selected at henshin start, not the current
                // one, so switching hotbar slots mid-lock still restores the right slot. It writes
                // only over the phone or into an empty slot: an item the player has put there
                // stays, and the saved one goes to the inventory.
                ItemStack held = sp.getInventory().getItem(st.selectedSlot);
                // A held stack counts as the phone when its custom data has generic_henshin_temp
                // set to true, the marker tryHenshin writes.
                if (held.isEmpty() || (held.has(net.minecraft.core.component.DataComponents.CUSTOM_DATA)
                        && held.get(net.minecraft.core.component.DataComponents.CUSTOM_DATA)
                        .copyTag().getBoolean("generic_henshin_temp"))) {
                    sp.getInventory().setItem(st.selectedSlot, st.prevMainHand);
                } else if (!st.prevMainHand.isEmpty() && !sp.getInventory().add(st.prevMainHand)) {
                    sp.drop(st.prevMainHand, false);
                }
            } catch (Throwable ignored) {
                // Fallback if the slot write throws: the saved item goes into whichever main-hand
                // slot is currently selected.
                sp.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND, st.prevMainHand);
            }
            try {
                // Clears every slot holding a marked phone, so copies moved to other slots during
                // the lock are removed too; this runs after the write-back above.
                for (int i = 0; i < sp.getInventory().getContainerSize(); i++) {
                    ItemStack inv = sp.getInventory().getItem(i);
                    if (!inv.isEmpty()
                            && inv.has(net.minecraft.core.component.DataComponents.CUSTOM_DATA)
                            && inv.get(net.minecraft.core.component.DataComponents.CUSTOM_DATA)
                            .copyTag().getBoolean("generic_henshin_temp")) {
                        sp.getInventory().setItem(i, net.minecraft.world.item.ItemStack.EMPTY);
                    }
                }
            } catch (Throwable ignored) {}
        } catch (Throwable t) {
            com.example.generichenshin.GenericHenshinMod.LOGGER.warn(
                    "FaizHenshin: restoreMainHand failed: {}", t.toString());
        }
    }

    private FaizHenshinController() {}

    /**
     * Returns false if the compatibility layer fails to initialise or the boots item is not a belt
     * whose rider name contains "faiz" (case-insensitive). A player already in ACTIVE gets true
     * without a second start, so repeated triggers don't restart the timeline. isInitial later
     * chooses between summoning armour and equipping it from the inventory.
     */
    public static boolean tryHenshin(ServerPlayer sp, boolean isInitial) {
        if (!KrcCompat.ensureInit()) return false;
        ItemStack feet = sp.getItemBySlot(EquipmentSlot.FEET);
        if (feet.isEmpty() || !KrcCompat.isBelt(feet.getItem())) return false;
        String rider = KrcCompat.getRiderName(feet.getItem());
        if (rider == null || !rider.toLowerCase().contains("faiz")) return false;

        UUID u = sp.getUUID();
        if (ACTIVE.containsKey(u)) return true;

        playHenshinAnimation(sp, HenshinTimingConfig.rider("faiz").animationId());

        playKrcSound(sp, "faiz_key1");

        // Serial and form are frozen into the state here, so finishHenshin gives the weapon for
        // the form chosen at start.
        String serial = KrcCompat.ensureBeltSerial(feet);
        String formId = currentFormId(sp, feet);

        HenshinState st = new HenshinState(isInitial, feet, formId, serial, sp.tickCount);
        // Stage 1 records key1 as already played, so tick begins with key2.
        st.soundStage = 1;

        // 切主手为 KRC faiz_phone
        ItemStack prop = henshinProp();
        // If the player already holds the prop, or it did not resolve, prevMainHand stays EMPTY
        // and restoreMainHand leaves whatever slot selectedSlot (default 0) holds.
        if (!prop.isEmpty() && sp.getMainHandItem().getItem() != prop.getItem()) {
            st.prevMainHand = sp.getMainHandItem().copy();
            // The hotbar index is recorded so restoreMainHand writes back into this slot even if
            // the player scrolls away.
            st.selectedSlot = sp.getInventory().selected;
            // 给 prop 打临时标记，restoreMainHand 会清掉背包里带该标记的临时道具。
            ItemStack marked = prop.copy();
            net.minecraft.nbt.CompoundTag marker = new net.minecraft.nbt.CompoundTag();
            marker.putBoolean("generic_henshin_temp", true);
            marked.set(net.minecraft.core.component.DataComponents.CUSTOM_DATA,
                    net.minecraft.world.item.component.CustomData.of(marker));
            // Writing MAINHAND replaces the selected hotbar item; the original survives only as
            // the copy in prevMainHand.
            sp.setItemSlot(EquipmentSlot.MAINHAND, marked);
        }
        // The entry is published only after the state is fully built, so tick finds a complete
        // state.
        ACTIVE.put(u, st);

        if (GenericHenshinMod.LOGGER.isDebugEnabled()) {
            GenericHenshinMod.LOGGER.debug("FaizHenshin: {} started henshin, lock {}t, initial={}",
                    sp.getName().getString(), HenshinTimingConfig.rider("faiz").lockTicks(), isInitial);
        }
        return true;
    }

    /**
     * Does nothing for a player with no ACTIVE entry. Elapsed time is tickCount minus startTick;
     * for example, a start at 1000 and a current tick of 1040 gives 40, the henshin sound. Each
     * stage uses >= with a stage counter, so a late call still plays any missed sound, several may
     * play in one call, and none plays twice.
     */
    public static void tick(ServerPlayer sp) {
        UUID u = sp.getUUID();
        HenshinState st = ACTIVE.get(u);
        if (st == null) return;
        // A dead player is released at once, with the hand restored before the entry is removed.
        if (!sp.isAlive()) {
            restoreMainHand(sp);
            ACTIVE.remove(u);
            stopHenshinAnimation(sp);
            return;
        }
        int elapsed = sp.tickCount - st.startTick;

        // Zeroing velocity every tick and setting hurtMarked, so the server sends the new motion
        // to the client, holds the player in place.
        sp.setDeltaMovement(Vec3.ZERO);
        sp.hurtMarked = true;

        if (st.soundStage < 2 && elapsed >= 6) {
            playKrcSound(sp, "faiz_key2");
            st.soundStage = 2;
        }
        if (st.soundStage < 3 && elapsed >= 12) {
            playKrcSound(sp, "faiz_key3");
            st.soundStage = 3;
        }
        if (st.soundStage < 4 && elapsed >= 20) {
            playKrcSound(sp, "faiz_standing_by");
            st.soundStage = 4;
        }
        if (st.soundStage < 5 && elapsed >= 40) {
            playKrcSound(sp, "faiz_henshin");
            st.soundStage = 5;
        }
        if (st.soundStage < 6 && elapsed >= 65) {
            playKrcSound(sp, "faiz_complete");
            st.soundStage = 6;
        }

        // armorSummoned makes finishHenshin run at most once per state. If armorAppearTick exceeds
        // lockTicks, the lock ends first and no armour is given.
        if (!st.armorSummoned && elapsed >= HenshinTimingConfig.rider("faiz").armorAppearTick()) {
            st.armorSummoned = true;
            finishHenshin(sp, st);
        }

        // When both thresholds are met on the same tick, finishHenshin above has already run. If
        // it removed the entry over a changed belt, this restore finds nothing to do.
        if (elapsed >= HenshinTimingConfig.rider("faiz").lockTicks()) {
            restoreMainHand(sp);
            ACTIVE.remove(u);
            stopHenshinAnimation(sp);
        }
    }

    public static boolean isActive(UUID u) {
        return ACTIVE.containsKey(u);
    }

    /**
     * Drops the state without restoring the hand or stopping the animation; later restoreMainHand
     * calls find no entry.
     */
    public static void clear(UUID u) {
        ACTIVE.remove(u);
    }

    // ===== internals =====

    private static final class HenshinState {
        final boolean isInitial;
        /**
         * The boots stack at start; finishHenshin compares only its item type with the current
         * boots.
         */
        final ItemStack belt;
        final String formId;
        final String serial;
        /**
         * The player's tickCount at start, the zero point for every offset in tick.
         */
        final int startTick;
        boolean armorSummoned;
        int soundStage; // 1=key1,2=key2,3=key3,4=standing_by,5=henshin,6=complete
        // 变身期间改过的主手 -> 锁定结束后要还
        net.minecraft.world.item.ItemStack prevMainHand = net.minecraft.world.item.ItemStack.EMPTY;
        /**
         * Stays 0 unless the phone was swapped in.
         */
        int selectedSlot;
        boolean mainHandRestored; // 正常收尾和 death-cleanup 都会调 restoreMainHand, 防双发

        HenshinState(boolean isInitial, ItemStack belt, String formId, String serial, int startTick) {
            this.isInitial = isInitial;
            this.belt = belt;
            this.formId = formId;
            this.serial = serial;
            this.startTick = startTick;
            this.armorSummoned = false;
        }
    }

    /**
     * Runs once, when the armour tick arrives. If summoning or equipping returns an error message,
     * the player sees it and the weapon and transform line are skipped, but the entry stays until
     * the lock ends.
     */
    private static void finishHenshin(ServerPlayer sp, HenshinState st) {
        ItemStack feet = sp.getItemBySlot(EquipmentSlot.FEET);
        // The belt is checked again here because it can be unequipped or swapped during the lock.
        if (feet.isEmpty() || !KrcCompat.isBelt(feet.getItem()) || feet.getItem() != st.belt.getItem()) {
            GenericHenshinMod.LOGGER.debug("FaizHenshin: belt removed during henshin, abort");
            restoreMainHand(sp);
            ACTIVE.remove(sp.getUUID());
            stopHenshinAnimation(sp);
            return;
        }

        if (sp.level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.GLOW,
                    sp.getX(), sp.getY() + 1.0, sp.getZ(),
                    40, 0.5, 0.6, 0.5, 0.05);
        }

        if (st.isInitial) {
            Component err = ArmorService.summonArmor(sp, feet.getItem());
            if (err != null) {
                sp.sendSystemMessage(err);
                return;
            }
            // The belt is marked used only after a successful summon.
            KrcCompat.markBeltUsed(feet);
        } else {
            // The phone sits where the stowed armour may be (the selected slot), so the hand is
            // given back before the armour is looked for.
            restoreMainHand(sp);
            Component err = ArmorService.equipFromInventory(sp, feet.getItem());
            if (err != null) {
                sp.sendSystemMessage(err);
                return;
            }
        }

        WeaponService.giveFormWeapon(sp, st.serial, st.formId);

        PenaltyService.maybePlayTransformLine(sp);

        if (GenericHenshinMod.LOGGER.isDebugEnabled()) {
            GenericHenshinMod.LOGGER.debug("FaizHenshin: {} finished, armor summoned", sp.getName().getString());
        }
    }

    /**
     * Picks the form remembered for this player and belt serial, else the belt's first base form,
     * else the empty string.
     */
    private static String currentFormId(ServerPlayer sp, ItemStack belt) {
        String serial = KrcCompat.ensureBeltSerial(belt);
        String lastWeaponForm = HenshinConfig.lastForm(sp.getUUID(), serial);
        if (lastWeaponForm != null && !lastWeaponForm.isEmpty()) return lastWeaponForm;
        List<String> baseForms = KrcCompat.getBeltBaseFormIds(belt.getItem());
        return baseForms.isEmpty() ? "" : baseForms.get(0);
    }

    /**
     * Builds a variable-range sound event in the kamenridercraft namespace on each call and plays
     * it at the player's position; a null player argument means the player hears it too.
     */
    private static void playKrcSound(ServerPlayer sp, String soundName) {
        sp.level().playSound(null, sp.getX(), sp.getY(), sp.getZ(),
                net.minecraft.sounds.SoundEvent.createVariableRangeEvent(
                        net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("kamenridercraft", soundName)),
                net.minecraft.sounds.SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    /**
     * Broadcast to every player in the same dimension, keyed by entity id; does nothing off a
     * server level.
     */
    private static void playHenshinAnimation(ServerPlayer sp, String animationId) {
        if (!(sp.level() instanceof ServerLevel sl)) return;
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayersInDimension(sl,
                new com.example.generichenshin.network.PlayerAnimationPacket(sp.getId(), animationId));
    }

    private static void stopHenshinAnimation(ServerPlayer sp) {
        if (!(sp.level() instanceof ServerLevel sl)) return;
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayersInDimension(sl,
                new com.example.generichenshin.network.StopPlayerAnimationPacket(sp.getId()));
    }
}
