package com.example.generichenshin.compat;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.littlejoys.MobChampionsLink;
import com.example.generichenshin.service.MobSkillService;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/**
 * Mob Champions armour protection, switched by
 * {@link HenshinConfig#isMobChampionArmorProtectEnabled()}.
 *
 * <p>Mob Champions turns a mob into a champion while it joins the level and then dresses it from
 * its own armour list, which would strip a KRC rider mob of its rider suit (see
 * {@link MobChampionsLink}: it dresses champions in KRC gear in the same event, at normal
 * priority). A KRC rider mob that wears armour, or a mob already wearing a KRC
 * piece, therefore has its four armour slots (belt included) noted before anyone else handles the
 * join, and when the mob came out of the join as a champion, every slot whose item was changed to
 * something other than a KRC piece gets its noted stack back (an empty slot stays empty, so the
 * outfit is not mixed with Mob Champions' armour). Nothing is done when Mob Champions is not
 * installed.
 */
public final class MobChampionCompat {
    /**
     * Looked up by name through reflection, so this class loads and runs whether or not Mob
     * Champions is installed.
     */
    private static final String MC_ATTACHMENT = "mobchampions.attachments.MobChampionDataAttachment";
    private static final String KRC_NAMESPACE = "kamenridercraft";
    private static final EquipmentSlot[] ARMOR_SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    /** Armour noted at the start of a join, keyed by entity UUID, until the same join ends. */
    private static final Map<UUID, ItemStack[]> NOTED = new ConcurrentHashMap<>();

    private static Method getData;
    private static boolean lookedUp = false;

    private MobChampionCompat() {}

    /** Notes the armour of a protected mob before Mob Champions can dress it. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityJoinLevelFirst(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide() || !HenshinConfig.isMobChampionArmorProtectEnabled()) return;
        // A null lookup means Mob Champions is absent: nothing is noted, and the late handler then
        // finds no entry.
        if (!(event.getEntity() instanceof Mob mob) || championData() == null) return;
        if (!isKrcRiderMob(mob) && !wearsKrcArmor(mob)) return;
        ItemStack[] noted = new ItemStack[ARMOR_SLOTS.length];
        boolean wearsAny = false;
        for (int i = 0; i < ARMOR_SLOTS.length; i++) {
            // Copied so that changes other handlers make to the worn stack do not also change the
            // noted one.
            noted[i] = mob.getItemBySlot(ARMOR_SLOTS[i]).copy();
            wearsAny |= !noted[i].isEmpty();
        }
        // A rider mob that joins with no armour at all has nothing to keep, so Mob Champions may
        // dress it.
        if (wearsAny) NOTED.put(mob.getUUID(), noted);
    }

    /**
     * Gives a protected champion its noted armour back. Runs after Mob Champions and
     * {@link MobChampionsLink} (both normal priority); the KRC pieces the link put on stay.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onEntityJoinLevelAfterChampions(EntityJoinLevelEvent event) {
        if (!(event.getEntity() instanceof Mob mob)) return;
        // Removed before the champion check, so the entry is dropped even for a mob that did not
        // become a champion.
        ItemStack[] noted = NOTED.remove(mob.getUUID());
        if (noted == null || !isChampion(mob)) return;
        int restored = 0;
        for (int i = 0; i < ARMOR_SLOTS.length; i++) {
            ItemStack now = mob.getItemBySlot(ARMOR_SLOTS[i]);
            // Same means both empty, or both holding the same item. Count and item data are not
            // compared, so a changed stack of the same item counts as unchanged.
            boolean same = now.isEmpty() ? noted[i].isEmpty() : !noted[i].isEmpty() && now.getItem() == noted[i].getItem();
            // Any KRC piece now in the slot stays, whether it was there at the start or
            // MobChampionsLink put it on.
            if (same || isKrcPiece(now)) continue;
            // The noted stack may be empty, which clears a slot Mob Champions filled. The noted
            // copy is used only once, because its entry was already removed.
            mob.setItemSlot(ARMOR_SLOTS[i], noted[i]);
            restored++;
        }
        if (restored > 0) {
            GenericHenshinMod.LOGGER.info("MobChampionCompat: kept the KRC armour of champion {} ({} slot(s) restored)",
                    BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()), restored);
        }
    }

    /** A KRC rider mob, by entity type id or by class name, as the ability meter setup decides. */
    private static boolean isKrcRiderMob(Mob mob) {
        // An entity type with no registry key falls back to the class-name check alone.
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType());
        return (id != null && MobChampionsLink.isKrcMobTypeId(id.toString()))
                || MobSkillService.isRiderMobClassName(mob.getClass().getSimpleName());
    }

    /** True when any armour slot (belt included) holds an item of the rider mod. */
    private static boolean wearsKrcArmor(Mob mob) {
        for (EquipmentSlot slot : ARMOR_SLOTS) {
            if (isKrcPiece(mob.getItemBySlot(slot))) return true;
        }
        return false;
    }

    private static boolean isKrcPiece(ItemStack stack) {
        if (stack.isEmpty()) return false;
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return id != null && KRC_NAMESPACE.equals(id.getNamespace());
    }

    private static boolean isChampion(Mob mob) {
        Method m = championData();
        if (m == null) return false;
        try {
            Object data = m.invoke(null, mob);
            // Only a present Optional counts as a champion. Any other result, or a failing call,
            // counts as not a champion.
            return data instanceof Optional<?> o && o.isPresent();
        } catch (Throwable t) {
            return false;
        }
    }

    /** Mob Champions' static {@code getData(Entity)}, or null when the mod is not installed. */
    private static synchronized Method championData() {
        if (!lookedUp) {
            // Set before the lookup so a failed lookup is not retried on every join.
            lookedUp = true;
            try {
                getData = Class.forName(MC_ATTACHMENT).getMethod("getData", Entity.class);
            } catch (Throwable t) {
                getData = null;
            }
        }
        return getData;
    }
}
