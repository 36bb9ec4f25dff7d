package com.example.generichenshin.knight;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.config.HenshinConfig;
import com.kelco.kamenridercraft.item.ModdedItemCore;
import com.kelco.kamenridercraft.item.heisei_phase_1.RyukiRiderItems;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Server-side summoning logic for the Darkwing (黑暗翼). A player holding a Darkwing card in
 * either hand, transformed as Knight and carrying a Dark Visor or Dark Shield, summons a
 * Darkwing entity.
 *
 * <p>Each summon costs 200 ability-meter energy and puts the card on a 500-tick cooldown.
 * Creative players skip the energy cost.
 */
public final class KnightCardSummonService {

    /** 500 ticks = 25 seconds. */
    private static final int SUMMON_COOLDOWN = 500;

    /** Energy cost per summon. */
    private static final double SUMMON_ENERGY_COST = 200.0;

    private static final ResourceLocation SUMMON_SOUND =
            ResourceLocation.fromNamespaceAndPath("generic_henshin", "advent");

    private KnightCardSummonService() {}

    public static void serverSummon(ServerPlayer player) {
        // Hand check — mainhand wins.
        Item card = null;
        ItemStack mainStack = player.getMainHandItem();
        ItemStack offStack = player.getOffhandItem();
        // When both hands hold a Darkwing card, the main-hand item is the one checked for cooldown
        // and later put on cooldown. The off-hand card's cooldown is ignored.
        if (isDarkwingCard(mainStack.getItem())) card = mainStack.getItem();
        else if (isDarkwingCard(offStack.getItem())) card = offStack.getItem();
        if (card == null) return;

        // Per-card cooldown
        if (player.getCooldowns().isOnCooldown(card)) {
            GenericHenshinMod.LOGGER.info("KnightCardSummon: {} 卡冷却中，拒绝召唤",
                    player.getName().getString());
            return;
        }

        // Transformation requirement — non-Knight players get a message
        if (!isKnightTransformed(player)) {
            GenericHenshinMod.LOGGER.info("KnightCardSummon: {} 未变身夜骑，拒绝召唤",
                    player.getName().getString());
            player.sendSystemMessage(Component.translatable("message.generic_henshin.darkwing_need_form"));
            return;
        }

        // A Dark Visor or Dark Shield must be in the inventory.
        if (!hasDarkVisor(player)) {
            GenericHenshinMod.LOGGER.info("KnightCardSummon: {} 背包无黑暗召机，拒绝召唤",
                    player.getName().getString());
            player.sendSystemMessage(Component.translatable("message.generic_henshin.darkwing_no_visor"));
            return;
        }

        // Energy gate — creative bypasses by simply skipping the check.
        if (!player.isCreative()) {
            double energy = KrcCompat.getAbilityMeter(player);
            if (energy < SUMMON_ENERGY_COST) {
                GenericHenshinMod.LOGGER.info(
                        "KnightCardSummon: {} 能量不足（{}/{}），拒绝召唤",
                        player.getName().getString(), energy, SUMMON_ENERGY_COST);
                player.displayClientMessage(Component.translatable(
                        "message.generic_henshin.energy_insufficient"), true);
                return;
            }
            // Deduct energy
            AttributeInstance attr = player.getAttribute(KrcCompat.getAbilityMeterAttribute());
            // If the attribute is missing, the summon still goes ahead with no energy spent.
            if (attr != null) {
                // Subtracts directly from the base value. The check above guarantees at least 200
                // was available, so with a meter at 250 the result is 50 and never drops below
                // zero from this path.
                attr.setBaseValue(attr.getBaseValue() - SUMMON_ENERGY_COST);
                GenericHenshinMod.LOGGER.info(
                        "KnightCardSummon: {} 召唤黑暗翼，消耗 {} 能量，剩余 {}",
                        player.getName().getString(), SUMMON_ENERGY_COST, attr.getBaseValue());
            }
        }

        // Entity, particles, sound and cooldown only happen on a ServerLevel. Energy is already
        // deducted above this check, so if it fails the player pays without a summon.
        if (player.level() instanceof ServerLevel level) {
            // Summon mode.
            DarkwingEntity darkwing = new DarkwingEntity(GenericHenshinMod.DARKWING.get(), level);
            // The mode is fixed at MODE_SUMMON, and the owner is the summoning player's UUID.
            darkwing.setup(player.getUUID(), DarkwingEntity.MODE_SUMMON);
            // The entity spawns 1.5 blocks above the player's feet, facing the player's yaw with
            // pitch 0. The particles use the same point.
            darkwing.moveTo(player.getX(), player.getY() + 1.5, player.getZ(),
                    player.getYRot(), 0F);
            level.addFreshEntity(darkwing);

            // Summon visual and sound cues.
            level.sendParticles(ParticleTypes.EXPLOSION_EMITTER,
                    player.getX(), player.getY() + 1.5, player.getZ(),
                    1, 0, 0, 0, 0);
            level.sendParticles(ParticleTypes.GLOW,
                    player.getX(), player.getY() + 1.5, player.getZ(),
                    30, 0.5, 0.6, 0.5, 0.05);
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvent.createVariableRangeEvent(SUMMON_SOUND),
                    SoundSource.PLAYERS, 1.0F, 1.0F);

            // Cooldown applied to the card item specifically.
            player.getCooldowns().addCooldown(card, SUMMON_COOLDOWN);

            player.sendSystemMessage(Component.translatable("message.generic_henshin.darkwing_summoned"));
            GenericHenshinMod.LOGGER.info(
                    "KnightCardSummon: {} 黑暗蝙蝠降临卡召唤黑暗翼（30s，冷却 {}t）",
                    player.getName().getString(), SUMMON_COOLDOWN);
        }
    }

    public static boolean isDarkwingCard(Item item) {
        // Only compare against KRC items once the compat layer is initialised.
        if (item == null || !KrcCompat.ensureInit()) return false;
        try {
            // Any failure resolving either registry item, such as an unregistered item, counts as
            // "not a Darkwing card" instead of breaking the summon.
            if (item == ModdedItemCore.DARKWING.get()) return true;
            // The Ryuki advent card counts as the same summon item.
            return item == RyukiRiderItems.DARKWING_ADVENT.get();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * True when the player is transformed and the belt in the FEET slot belongs to Knight,
     * or to Decade currently in a Knight form.
     */
    private static boolean isKnightTransformed(ServerPlayer player) {
        // The transformation flag is checked before the belt is inspected. Any exception during
        // the belt checks yields false.
        if (!KrcCompat.isTransformed(player)) return false;
        try {
            ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
            if (belt.isEmpty() || !KrcCompat.isBelt(belt.getItem())) return false;
            String rider = KrcCompat.getRiderName(belt.getItem());
            if (rider == null) return false;
            String lower = rider.toLowerCase();
            // This is a substring match on the lowercased rider name, so any rider whose name
            // contains "knight" passes.
            if (lower.contains("knight")) return true;
            // Decade belt: require the current form to be Knight.
            if (lower.contains("decade")) {
                String formId = currentFormId(player, belt);
                // A Decade belt passes only when its current form id contains "knight".
                return formId != null && formId.toLowerCase().contains("knight");
            }
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean hasDarkVisor(ServerPlayer player) {
        try {
            // Either item anywhere in the inventory satisfies the requirement. Missing registry
            // entries are treated as not present.
            return player.getInventory().countItem(RyukiRiderItems.DARK_VISOR.get()) > 0
                    || player.getInventory().countItem(RyukiRiderItems.DARK_SHIELD.get()) > 0;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static String currentFormId(ServerPlayer player, ItemStack belt) {
        try {
            List<String> baseForms = KrcCompat.getBeltBaseFormIds(belt.getItem());
            // Scans form slots 0 through 5 and takes the first one that differs from a base form.
            // Later slots are not looked at once one matches.
            for (int i = 0; i < 6; i++) {
                String formId = KrcCompat.getFormItemId(belt, i);
                // A slot counts as the active form only when it is non-empty and not one of the
                // belt's base forms, so an untransformed-looking slot never reads as Knight.
                if (formId != null && !formId.isEmpty() && !baseForms.contains(formId)) {
                    return formId;
                }
            }
        } catch (Throwable ignored) {
            // Fall back to the persisted last-form data below.
        }
        // Reached when no slot held a non-base form or the slot lookup threw. The persisted last
        // form for this player and belt serial takes precedence, then the belt's first base form,
        // then "".
        try {
            String serial = KrcCompat.ensureBeltSerial(belt);
            String lastForm = serial == null ? null : HenshinConfig.lastForm(player.getUUID(), serial);
            if (lastForm != null && !lastForm.isEmpty()) return lastForm;
            List<String> baseForms = KrcCompat.getBeltBaseFormIds(belt.getItem());
            // An empty string here makes the Knight check in isKnightTransformed fail rather than
            // throw.
            return baseForms.isEmpty() ? "" : baseForms.get(0);
        } catch (Throwable ignored) {
            return "";
        }
    }
}
