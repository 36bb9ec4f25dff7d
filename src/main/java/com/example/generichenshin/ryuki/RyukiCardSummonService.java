/*
 * Handles a server-side summon request. It finds a Dragreder card in either hand, then checks
 * cooldown, a Ryuki form, a visor in the inventory and energy, in that order. Each failed check
 * returns early with a log, and every failure after the cooldown also tells the player why. On
 * success it deducts energy outside creative and spawns a summon-mode DragrederEntity above the
 * player with particles and a sound. It then starts the card cooldown.
 */
package com.example.generichenshin.ryuki;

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

/** 手持 Dragreder 卡时消耗能量召唤召唤模式的 Dragreder，并让卡进入冷却。 */
public final class RyukiCardSummonService {

    private RyukiCardSummonService() {}

    /**
     * Ticks applied only to the card item that was used, and only after a dragon has been spawned.
     */
    private static final int SUMMON_COOLDOWN = 500;
    /**
     * Must be available and is deducted in full; creative players skip both the check and the
     * cost.
     */
    private static final double SUMMON_ENERGY_COST = 200.0;
    private static final ResourceLocation SUMMON_SOUND =
            ResourceLocation.fromNamespaceAndPath("generic_henshin", "advent");

    public static void serverSummon(ServerPlayer player) {
        Item cardItem = null;
        ItemStack main = player.getMainHandItem();
        ItemStack off = player.getOffhandItem();
        // The main hand is checked first, so when both hands hold a card, the main-hand item is
        // the one put on cooldown.
        if (isDragrederCard(main.getItem())) cardItem = main.getItem();
        else if (isDragrederCard(off.getItem())) cardItem = off.getItem();
        // Without a card the request is dropped silently, with no log or message.
        if (cardItem == null) return;

        // 冷却检查
        if (player.getCooldowns().isOnCooldown(cardItem)) {
            // Cooldown is the only rejection that sends the player no message.
            GenericHenshinMod.LOGGER.info("RyukiCardSummon: {} 卡冷却中，拒绝召唤", player.getName().getString());
            return;
        }

        // 前置条件：已变身龙骑（或 Decade 的龙骑形态）
        if (!isRyukiTransformed(player)) {
            GenericHenshinMod.LOGGER.info("RyukiCardSummon: {} 未变身龙骑，拒绝召唤", player.getName().getString());
            player.sendSystemMessage(Component.translatable("message.generic_henshin.dragreder_need_form"));
            return;
        }
        // 前置条件：背包中有 Drag Visor 或 Drag Visor Zwei
        if (!hasDragVisor(player)) {
            GenericHenshinMod.LOGGER.info("RyukiCardSummon: {} 背包无龙召机，拒绝召唤", player.getName().getString());
            player.sendSystemMessage(Component.translatable("message.generic_henshin.dragreder_no_visor"));
            return;
        }

        if (!player.isCreative()) {
            // Example: 250 energy passes and leaves a base value of 50 after the deduction; 199 is
            // rejected and nothing is taken.
            double energy = KrcCompat.getAbilityMeter(player);
            if (energy < SUMMON_ENERGY_COST) {
                GenericHenshinMod.LOGGER.info("RyukiCardSummon: {} 能量不足（{}/{}），拒绝召唤", player.getName().getString(), energy, SUMMON_ENERGY_COST);
                // The true flag shows the text on the action bar instead of in chat.
                player.displayClientMessage(Component.translatable("message.generic_henshin.energy_insufficient"), true);
                return;
            }
            AttributeInstance attr = player.getAttribute(KrcCompat.getAbilityMeterAttribute());
            if (attr != null) {
                attr.setBaseValue(attr.getBaseValue() - SUMMON_ENERGY_COST);
                GenericHenshinMod.LOGGER.info("RyukiCardSummon: {} 召唤无双龙，消耗 {} 能量，剩余 {}", player.getName().getString(), SUMMON_ENERGY_COST, attr.getBaseValue());
            }
        }

        // Spawning needs a ServerLevel, and the effects, cooldown and message are all inside this
        // branch.
        if (player.level() instanceof ServerLevel sl) {
            // 生成 Dragreder 实体，之后由它自己的服务端 tick 驱动
            DragrederEntity beast = new DragrederEntity(GenericHenshinMod.DRAGREDER.get(), sl);
            // SUMMON 模式循环播放 strike_vent 动画
            beast.setup(player.getUUID(), DragrederEntity.MODE_SUMMON);
            // Starts 1.5 blocks above the player; from its first tick the entity moves itself to a
            // target or back above the owner.
            beast.moveTo(player.getX(), player.getY() + 1.5, player.getZ(), player.getYRot(), 0);
            sl.addFreshEntity(beast);

            sl.sendParticles(ParticleTypes.EXPLOSION_EMITTER,
                    player.getX(), player.getY() + 1.5, player.getZ(),
                    1, 0, 0, 0, 0);
            sl.sendParticles(ParticleTypes.GLOW,
                    player.getX(), player.getY() + 1.5, player.getZ(),
                    30, 0.5, 0.6, 0.5, 0.05);
            sl.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvent.createVariableRangeEvent(SUMMON_SOUND),
                    SoundSource.PLAYERS, 1.0f, 1.0f);
            player.getCooldowns().addCooldown(cardItem, SUMMON_COOLDOWN);
            player.sendSystemMessage(
                    Component.translatable("message.generic_henshin.dragreder_summoned"));
            GenericHenshinMod.LOGGER.info("RyukiCardSummon: {} 无双龙降临卡召唤无双龙（30s，冷却 {}t）",
                    player.getName().getString(), SUMMON_COOLDOWN);
        }
    }

    /**
     * Returns false when compat setup reports failure, without touching the other mod's item
     * objects, and turns any Throwable from the lookups into false.
     */
    public static boolean isDragrederCard(Item item) {
        if (item == null || !KrcCompat.ensureInit()) return false;
        try {
            return item == ModdedItemCore.DRAGREDER.get()
                    || item == RyukiRiderItems.DRAGREDER_ADVENT.get();
        } catch (Throwable t) { return false; }
    }

    /** 已变身，且腰带骑士名含 "ryuki"，或腰带为 Decade 且当前形态 ID 含 "ryuki"。 */
    private static boolean isRyukiTransformed(ServerPlayer player) {
        if (!KrcCompat.isTransformed(player)) return false;
        try {
            ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
            if (belt.isEmpty() || !KrcCompat.isBelt(belt.getItem())) return false;
            String beltRider = KrcCompat.getRiderName(belt.getItem());
            if (beltRider == null) return false;
            // Lowercasing makes the match case-insensitive; a belt whose rider name contains
            // "decade" passes only if its current form ID also contains "ryuki".
            String br = beltRider.toLowerCase();
            if (br.contains("ryuki")) return true;
            if (!br.contains("decade")) return false;
            String formId = currentFormId(player, belt);
            return formId != null && formId.toLowerCase().contains("ryuki");
        } catch (Throwable t) { return false; }
    }

    private static boolean hasDragVisor(ServerPlayer player) {
        try {
            // Either visor variant anywhere in the inventory satisfies the check.
            return player.getInventory().countItem(RyukiRiderItems.DRAG_VISOR.get()) > 0
                    || player.getInventory().countItem(RyukiRiderItems.DRAG_VISOR_ZWEI.get()) > 0;
        } catch (Throwable t) { return false; }
    }

    /**
     * Lookup order: first, belt slots 0 to 5, returning the first ID that is non-empty and not a
     * base form. If none is found or the scan throws, it uses the last form saved for this player
     * and belt serial. Failing that, it uses the belt's first base form, otherwise an empty
     * string, which never contains "ryuki".
     */
    private static String currentFormId(ServerPlayer player, ItemStack beltStack) {
        try {
            List<String> baseForms = KrcCompat.getBeltBaseFormIds(beltStack.getItem());
            for (int i = 0; i < 6; i++) {
                String id = KrcCompat.getFormItemId(beltStack, i);
                if (id != null && !id.isEmpty() && !baseForms.contains(id)) return id;
            }
        } catch (Throwable ignored) {}
        try {
            String serial = KrcCompat.ensureBeltSerial(beltStack);
            String saved = serial == null ? null : HenshinConfig.lastForm(player.getUUID(), serial);
            if (saved != null && !saved.isEmpty()) return saved;
            List<String> baseForms = KrcCompat.getBeltBaseFormIds(beltStack.getItem());
            return baseForms.isEmpty() ? "" : baseForms.get(0);
        } catch (Throwable t) { return ""; }
    }
}
