/*
 * Works out which special punch and kick abilities a player's worn belt grants, reaching another
 * mod's item classes and this mod's compat and config classes through reflection. Each init method
 * looks up classes, methods and fields at most once per success and keeps the handles in static
 * fields, and callers fall back to a default when a lookup fails. Data runs from the player's feet
 * slot stack to a belt check, a belt serial, a remembered or base form id, the registered form
 * item, and finally the ability strings read from that item. Fixed substring rules on form ids can
 * fill an empty kick slot, and icon and replica-logo lookups are memoized in concurrent maps.
 */
package com.example.generichenshin.compat;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.config.HenshinConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public final class FormAbilityHelper {
    private static Class<?> rfciClass;
    private static Method getSlotOneAbilityMethod;
    private static Method getSlotTwoAbilityMethod;

    private static Class<?> riderCardItemClass;
    private static Field summonFormField;
    private static Field summonBeltField;
    private static Field beltBaseFormItemField;

    private static Class<?> wizardRingItemClass;
    private static Field wizardSpecialField;

    private static Class<?> wRiderKicksClass;
    private static Method jokerMemoryKickMethod;
    private static Class<?> wizardRiderKicksClass;
    private static Method flameWizardKickMethod;

    /**
     * Volatile and assigned only as the last step of initMinecraft, so a non-null value means
     * every handle that method sets was already stored.
     */
    private static volatile Class<?> livingEntityClass;
    private static Method getItemBySlotMethod;
    private static Object equipmentSlotFeet;

    private static Class<?> builtInRegistriesClass;
    private static Object itemRegistry;
    private static Method registryGetMethod;
    private static Method resourceLocationParseMethod;

    private static Class<?> itemStackClass;
    private static Method itemStackIsEmptyMethod;
    private static Method itemStackGetItemMethod;
    private static Method itemStackGetUUIDMethod;

    private static Class<?> krcCompatClass;
    private static Method ensureBeltSerialMethod;
    private static Method isBeltMethod;
    private static Method isFormChangeItemMethod;
    private static Method getBeltBaseFormIdsMethod;
    private static Method getRiderNameMethod;
    private static Method getFormItemIdMethod;

    private static Class<?> henshinConfigClass;
    private static Method lastFormMethod;

    private static Class<?> clientGameEventsClass;
    private static Field switchCurrentFormIdField;

    private static Class<?> clientAbilityUtilClass;
    private static Method returnAbilityIconMethod;

    private static Class<?> minecraftClass;
    private static Method minecraftGetInstanceMethod;
    private static Field minecraftPlayerField;

    /**
     * Maps an ability id to the icon object returned by the ability utility, or to NULL_MARKER
     * when none could be had, because a concurrent map cannot hold null values.
     */
    private static final Map<String, Object> ICON_CACHE = new ConcurrentHashMap<>();
    // Stored in the caches to remember lookups that produced no result
    private static final Object NULL_MARKER = new Object();
    /**
     * Keyed by resolved form id rather than by player, so every Decade-style belt wearer in the
     * same form shares one entry; values are ResourceLocations or NULL_MARKER.
     */
    private static final Map<String, Object> REPLICA_LOGO_CACHE = new ConcurrentHashMap<>();

    private FormAbilityHelper() {
    }

    /**
     * Loads the form-change item class and its two slot getters; a non-null class field makes
     * later calls return true without another lookup.
     */
    private static boolean initRfci() {
        if (rfciClass != null) {
            return true;
        }
        try {
            rfciClass = Class.forName("com.kelco.kamenridercraft.item.base_items.RiderFormChangeItem");
            getSlotOneAbilityMethod = rfciClass.getMethod("getSlotOneAbility");
            getSlotTwoAbilityMethod = rfciClass.getMethod("getSlotTwoAbility");
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Besides the card's private summonForm and summonBelt fields, this looks up the public
     * baseFormItem field on the driver class, which readAbilityFromFormItem uses to reach a
     * summoned belt's base form.
     */
    private static boolean initRiderCardItem() {
        if (riderCardItemClass != null) {
            return true;
        }
        try {
            riderCardItemClass = Class.forName("com.kelco.kamenridercraft.item.heisei_phase_1.decade.RiderCardItem");
            summonFormField = riderCardItemClass.getDeclaredField("summonForm");
            summonFormField.setAccessible(true);
            summonBeltField = riderCardItemClass.getDeclaredField("summonBelt");
            summonBeltField.setAccessible(true);
            beltBaseFormItemField = Class.forName("com.kelco.kamenridercraft.item.base_items.RiderDriverItem").getField("baseFormItem");
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * SPECIAL is read per instance in readAbilityFromFormItem, so the field is fetched with
     * get(item) rather than statically.
     */
    private static boolean initWizardRingItem() {
        if (wizardRingItemClass != null) {
            return true;
        }
        try {
            wizardRingItemClass = Class.forName("com.kelco.kamenridercraft.item.heisei_phase_2.wizard.WizardRingItem");
            wizardSpecialField = wizardRingItemClass.getField("SPECIAL");
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Both kick methods take a LivingEntity and are invoked statically, with null as the receiver.
     */
    private static boolean initDirectKicks() {
        if (wRiderKicksClass != null) {
            return true;
        }
        try {
            wRiderKicksClass = Class.forName("com.kelco.kamenridercraft.abilities.kicks.WRiderKicks");
            jokerMemoryKickMethod = wRiderKicksClass.getMethod("jokerMemoryKick", Class.forName("net.minecraft.world.entity.LivingEntity"));
            wizardRiderKicksClass = Class.forName("com.kelco.kamenridercraft.abilities.kicks.WizardRiderKicks");
            flameWizardKickMethod = wizardRiderKicksClass.getMethod("flameWizardKick", Class.forName("net.minecraft.world.entity.LivingEntity"));
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Only the ids "joker_memory_kick" and "wizard_kick_flame" are acted on; any other id, a null
     * argument, a failed lookup or an exception thrown by the kick itself yields false. True means
     * the kick method returned without throwing.
     */
    public static boolean directTriggerSpecial(Object targetEntity, String specialValue) {
        if (targetEntity == null || specialValue == null) {
            return false;
        }
        try {
            if ("joker_memory_kick".equals(specialValue) && initDirectKicks()) {
                jokerMemoryKickMethod.invoke(null, targetEntity);
                return true;
            }
            if ("wizard_kick_flame".equals(specialValue) && initDirectKicks()) {
                flameWizardKickMethod.invoke(null, targetEntity);
                return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * The feet slot constant is read once and reused; the item registry's get method is found on
     * the registry object's runtime class with ResourceLocation as its parameter type.
     */
    private static boolean initMinecraft() {
        if (livingEntityClass != null) {
            return true;
        }
        try {
            Class<?> living = Class.forName("net.minecraft.world.entity.LivingEntity");
            getItemBySlotMethod = living.getMethod("getItemBySlot", Class.forName("net.minecraft.world.entity.EquipmentSlot"));
            equipmentSlotFeet = Class.forName("net.minecraft.world.entity.EquipmentSlot").getField("FEET").get(null);
            itemStackClass = Class.forName("net.minecraft.world.item.ItemStack");
            itemStackIsEmptyMethod = itemStackClass.getMethod("isEmpty");
            itemStackGetItemMethod = itemStackClass.getMethod("getItem");
            builtInRegistriesClass = Class.forName("net.minecraft.core.registries.BuiltInRegistries");
            itemRegistry = builtInRegistriesClass.getField("ITEM").get(null);
            Class<?> rlClass = Class.forName("net.minecraft.resources.ResourceLocation");
            resourceLocationParseMethod = rlClass.getMethod("parse", String.class);
            registryGetMethod = itemRegistry.getClass().getMethod("get", rlClass);
            livingEntityClass = living;
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * itemStackClass is used as a parameter type here, so initMinecraft has to have run first;
     * each caller in this class calls initMinecraft before this method.
     */
    private static boolean initGHCompat() {
        if (krcCompatClass != null) {
            return true;
        }
        try {
            krcCompatClass = Class.forName("com.example.generichenshin.compat.KrcCompat");
            ensureBeltSerialMethod = krcCompatClass.getMethod("ensureBeltSerial", itemStackClass);
            isBeltMethod = krcCompatClass.getMethod("isBelt", Class.forName("net.minecraft.world.item.Item"));
            isFormChangeItemMethod = krcCompatClass.getMethod("isFormChangeItem", Class.forName("net.minecraft.world.item.Item"));
            getBeltBaseFormIdsMethod = krcCompatClass.getMethod("getBeltBaseFormIds", Class.forName("net.minecraft.world.item.Item"));
            getRiderNameMethod = krcCompatClass.getMethod("getRiderName", Class.forName("net.minecraft.world.item.Item"));
            getFormItemIdMethod = krcCompatClass.getMethod("getFormItemId", itemStackClass, int.class);
            henshinConfigClass = Class.forName("com.example.generichenshin.config.HenshinConfig");
            lastFormMethod = henshinConfigClass.getMethod("lastForm", UUID.class, String.class);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * getClientAbility refuses to answer unless this client events class and its
     * switchCurrentFormId field can be found.
     */
    private static boolean initClient() {
        if (clientGameEventsClass != null) {
            return true;
        }
        try {
            clientGameEventsClass = Class.forName("com.example.generichenshin.client.ClientGameEvents");
            switchCurrentFormIdField = clientGameEventsClass.getDeclaredField("switchCurrentFormId");
            switchCurrentFormIdField.setAccessible(true);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    private static boolean initClientAbilityUtil() {
        if (clientAbilityUtilClass != null) {
            return true;
        }
        try {
            clientAbilityUtilClass = Class.forName("com.kelco.kamenridercraft.abilities.ClientAbilityUtil");
            returnAbilityIconMethod = clientAbilityUtilClass.getMethod("returnAbilityIcon", String.class);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Turns an id such as "ns:path" into the registered item and returns it only when the compat
     * layer calls it a form-change item, or it is a wizard ring or rider card. A malformed id
     * makes parse throw, which is swallowed and gives null. It relies on initMinecraft and
     * initGHCompat having succeeded.
     */
    private static Object getFormItemById(String formId) {
        if (formId == null || formId.isEmpty()) {
            return null;
        }
        try {
            // Parsed through reflection so the call uses the same ResourceLocation class that
            // registryGetMethod was bound to.
            Object loc = resourceLocationParseMethod.invoke(null, formId);
            Object item = registryGetMethod.invoke(itemRegistry, loc);
            if (item != null && (boolean) isFormChangeItemMethod.invoke(null, item)) {
                return item;
            }
            if (item != null && initWizardRingItem() && wizardRingItemClass.isInstance(item)) {
                return item;
            }
            if (item != null && initRiderCardItem() && riderCardItemClass.isInstance(item)) {
                return item;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Returns the punch ability when slotTwo is false and the kick ability when it is true, or
     * null. The three item kinds are tried in order: a form-change item's getter, where an empty
     * string falls through to the next checks, then a wizard ring's SPECIAL text, then a rider
     * card.
     */
    private static String readAbilityFromFormItem(Object item, boolean slotTwo) {
        if (item == null) {
            return null;
        }
        try {
            if (initRfci() && rfciClass.isInstance(item)) {
                String value = (String) (slotTwo ? getSlotTwoAbilityMethod.invoke(item) : getSlotOneAbilityMethod.invoke(item));
                if (value != null && !value.isEmpty()) {
                    return value;
                }
            }
            // A wizard ring offers one SPECIAL value and it is placed by wording: text containing
            // "kick" or "strike" fills slot two, text containing "punch" fills slot one, and
            // anything else fills neither.
            if (initWizardRingItem() && wizardRingItemClass.isInstance(item)) {
                try {
                    Object special = wizardSpecialField.get(item);
                    if (special != null && !special.toString().isEmpty()) {
                        String lower = special.toString().toLowerCase();
                        if (slotTwo && (lower.contains("kick") || lower.contains("strike"))) {
                            return special.toString();
                        }
                        if (!slotTwo && lower.contains("punch")) {
                            return special.toString();
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
            if (initRiderCardItem() && riderCardItemClass.isInstance(item)) {
                // Rider cards defer to the summoned form, then to the summoned belt's base form
                Object innerForm = summonFormField.get(item);
                if (innerForm != null) {
                    String fromCard = readAbilityFromFormItem(innerForm, slotTwo);
                    if (fromCard != null) {
                        return fromCard;
                    }
                }
                // A null or empty result from the summoned form falls through to here; the belt's
                // base form is then the final answer, including null.
                Object belt = summonBeltField.get(item);
                if (belt != null) {
                    Object baseForm = beltBaseFormItemField.get(belt);
                    if (baseForm != null) {
                        return readAbilityFromFormItem(baseForm, slotTwo);
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    private static boolean initClientMinecraft() {
        if (minecraftClass != null) {
            return true;
        }
        try {
            minecraftClass = Class.forName("net.minecraft.client.Minecraft");
            minecraftGetInstanceMethod = minecraftClass.getMethod("getInstance");
            minecraftPlayerField = minecraftClass.getField("player");
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Returns null when the client classes are missing, no Minecraft instance exists, or no player
     * is loaded, for example on a dedicated server or before joining a world.
     */
    private static Object getClientPlayer() {
        if (!initClientMinecraft()) {
            return null;
        }
        try {
            Object minecraft = minecraftGetInstanceMethod.invoke(null);
            return minecraft == null ? null : minecraftPlayerField.get(minecraft);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Treats a belt as Decade-style when its item class name or its compat rider name contains
     * "decade" or "diend", ignoring case. An empty feet slot or any reflective failure gives
     * false. It also runs both init methods, which is why callers can use handles afterwards.
     */
    private static boolean isDecadeBelt(Object player) {
        if (!initMinecraft() || !initGHCompat()) {
            return false;
        }
        try {
            Object boots = getItemBySlotMethod.invoke(player, equipmentSlotFeet);
            if (boots == null || (boolean) itemStackIsEmptyMethod.invoke(boots)) {
                return false;
            }
            Object item = itemStackGetItemMethod.invoke(boots);
            String className = item.getClass().getName().toLowerCase();
            if (className.contains("decade") || className.contains("diend")) {
                return true;
            }
            Object riderName = getRiderNameMethod.invoke(null, item);
            String name = riderName == null ? "" : riderName.toString().toLowerCase();
            return name.contains("decade") || name.contains("diend");
        } catch (Throwable e) {
            return false;
        }
    }

    private static boolean isDecadeClient() {
        Object player = getClientPlayer();
        return player != null && isDecadeBelt(player);
    }

    /**
     * Finds a logo texture for the form a Decade-style belt is currently set to. The result is
     * cached per form id, with misses stored as NULL_MARKER, so the registry lookup and resource
     * probe run once per form id. Example: rider name "Neo_Diend" lowercases to "neo_diend",
     * normalizes to "decade", and gives kamenridercraft:textures/item/decade_logo.png if that
     * resource exists.
     */
    public static ResourceLocation getReplicaRiderLogo(Object player) {
        if (player == null) {
            return null;
        }
        try {
            // Besides filtering, this call runs initMinecraft and initGHCompat, which the lookups
            // below depend on.
            if (!isDecadeBelt(player)) {
                return null;
            }
            String formId = resolveServerFormId(player);
            if (formId == null || formId.isEmpty()) {
                return null;
            }
            Object cached = REPLICA_LOGO_CACHE.get(formId);
            if (cached != null) {
                return cached == NULL_MARKER ? null : (ResourceLocation) cached;
            }
            Object formItem = getFormItemById(formId);
            if (formItem == null) {
                REPLICA_LOGO_CACHE.put(formId, NULL_MARKER);
                return null;
            }
            Object riderName = getRiderNameMethod.invoke(null, formItem);
            if (riderName == null) {
                REPLICA_LOGO_CACHE.put(formId, NULL_MARKER);
                return null;
            }
            String name = normalizeLogoName(riderName.toString().toLowerCase());
            if (name.isEmpty()) {
                REPLICA_LOGO_CACHE.put(formId, NULL_MARKER);
                return null;
            }
            ResourceLocation tex = ResourceLocation.fromNamespaceAndPath("kamenridercraft", "textures/item/" + name + "_logo.png");
            // Goes through the client resource manager, so a texture absent from loaded resources
            // caches NULL_MARKER even when the rider name is valid.
            ResourceLocation result = Minecraft.getInstance().getResourceManager().getResource(tex).isPresent() ? tex : null;
            REPLICA_LOGO_CACHE.put(formId, result == null ? NULL_MARKER : result);
            return result;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Input is lowercased again here so outside callers can pass mixed case; null becomes the
     * empty string, which getReplicaRiderLogo treats as no logo.
     */
    public static String normalizeLogoName(String name) {
        if (name == null) {
            return "";
        }
        String n = name.toLowerCase();
        if ("neo_decade".equals(n) || "dark_decade".equals(n) || "diend".equals(n) || "neo_diend".equals(n)) {
            return "decade";
        }
        return n;
    }

    /**
     * True exactly when a client player exists and kick mode is off for that player's UUID;
     * shouldHideKick applies the same test.
     */
    public static boolean shouldHidePunch() {
        Object player = getClientPlayer();
        return player != null && !HenshinConfig.kickMode(((Player) player).getUUID());
    }

    public static boolean shouldHideKick() {
        Object player = getClientPlayer();
        return player != null && !HenshinConfig.kickMode(((Player) player).getUUID());
    }

    /**
     * Picks the form id for the worn belt: the form HenshinConfig remembers for this player's UUID
     * and belt serial, else the first entry of the belt's base form list. It returns null when the
     * feet slot is empty, the item is not a belt, no serial is returned or both sources are empty.
     */
    private static String resolveServerFormId(Object player) {
        try {
            Object boots = getItemBySlotMethod.invoke(player, equipmentSlotFeet);
            if (boots == null || (boolean) itemStackIsEmptyMethod.invoke(boots)) {
                return null;
            }
            Object item = itemStackGetItemMethod.invoke(boots);
            if (!(boolean) isBeltMethod.invoke(null, item)) {
                return null;
            }
            // ensureBeltSerial receives the worn stack itself, and the serial it returns is the
            // key lastForm uses alongside the UUID.
            String serial = (String) ensureBeltSerialMethod.invoke(null, boots);
            if (serial == null) {
                return null;
            }
            UUID uuid = (UUID) livingEntityClass.getMethod("getUUID").invoke(player);
            String last = (String) lastFormMethod.invoke(null, uuid, serial);
            if (last != null && !last.isEmpty()) {
                return last;
            }
            // No remembered form: fall back to the belt's first base form
            List base = (List) getBeltBaseFormIdsMethod.invoke(null, item);
            return base != null && !base.isEmpty() ? base.get(0).toString() : null;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Returns the compat rider name as text, or null if the stack has no name or a reflective call
     * fails.
     */
    private static String getRiderNameFromBelt(Object boots) {
        try {
            Object item = itemStackGetItemMethod.invoke(boots);
            Object riderName = getRiderNameMethod.invoke(null, item);
            return riderName == null ? null : riderName.toString();
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Only ever writes the kick slot, result[1], and only while it is still null, so an ability
     * already read from an item is never replaced. The cyclone or joker test runs first, so an id
     * containing both "joker" and "flame" gets "joker_memory_kick"; an id such as "x:flame_style"
     * alone gets "wizard_kick_flame".
     */
    private static void applyHardcodedAbility(String formId, String[] result) {
        if (formId == null) {
            return;
        }
        String id = formId.toLowerCase();
        if ((id.contains("cyclone") || id.contains("joker") || id.contains("w_card") || id.contains("w_cyclone") || id.contains("w_joker")) && result[1] == null) {
            result[1] = "joker_memory_kick";
        }
        if ((id.contains("wizard") || id.contains("flame") || id.contains("wizard_card")) && result[1] == null) {
            result[1] = "wizard_kick_flame";
        }
    }

    /**
     * Returns a two-element array holding the punch ability at index 0 and the kick ability at
     * index 1, with null for none. It depends on initMinecraft and initGHCompat having already
     * succeeded.
     */
    private static String[] readAbilitiesForPlayer(Object player) {
        String[] result = new String[]{null, null};
        try {
            Object boots = getItemBySlotMethod.invoke(player, equipmentSlotFeet);
            if (boots == null || (boolean) itemStackIsEmptyMethod.invoke(boots)) {
                return result;
            }
            Object item = itemStackGetItemMethod.invoke(boots);
            if (!(boolean) isBeltMethod.invoke(null, item)) {
                return result;
            }

            String riderName = getRiderNameFromBelt(boots);
            // The test is a bare "w" substring on the lowercased rider name with "wizard"
            // excluded, so any rider name containing the letter w, other than wizard names, takes
            // the multi-item branch.
            boolean isWRider = riderName != null && riderName.toLowerCase().contains("w") && !riderName.toLowerCase().contains("wizard");
            boolean isDecade = isDecadeBelt(player);

            if (isWRider || isDecade) {
                // Multi-item belts: collect every inserted form id plus the current one and take the first abilities found
                ArrayList<String> formIds = new ArrayList<>();
                // Belt slots 0 to 7 are probed; a slot that throws or has no id is skipped, and
                // duplicates are dropped so each form id is read once.
                for (int slot = 0; slot < 8; slot++) {
                    try {
                        Object id = getFormItemIdMethod.invoke(null, boots, slot);
                        if (id != null && !formIds.contains(id.toString())) {
                            formIds.add(id.toString());
                        }
                    } catch (Throwable ignored) {
                    }
                }
                String current = resolveServerFormId(player);
                if (current != null && !formIds.contains(current)) {
                    formIds.add(current);
                }
                // Earlier ids win for each slot. The hardcoded rule runs after every id, so it can
                // claim the kick slot early: with ids [a, b], where a gives only a punch and
                // contains "joker", index 1 becomes "joker_memory_kick" and b's item kick is
                // ignored.
                for (String formId : formIds) {
                    Object formItem = getFormItemById(formId);
                    String p = readAbilityFromFormItem(formItem, false);
                    String k = readAbilityFromFormItem(formItem, true);
                    if (result[0] == null && p != null) {
                        result[0] = p;
                    }
                    if (result[1] == null && k != null) {
                        result[1] = k;
                    }
                    applyHardcodedAbility(formId, result);
                }
            } else {
                // A null formId gives a null item, which readAbilityFromFormItem turns into null
                // for both slots.
                String formId = resolveServerFormId(player);
                Object formItem = getFormItemById(formId);
                result[0] = readAbilityFromFormItem(formItem, false);
                result[1] = readAbilityFromFormItem(formItem, true);
                if (formId != null) {
                    applyHardcodedAbility(formId, result);
                }
            }
        } catch (Throwable ignored) {
        }
        return result;
    }

    /**
     * Used for Decade-style belts in kick mode. It returns the current form's ability for the
     * asked slot unless the compat layer flags it as a skill ability. Only for the kick slot does
     * it then try the hardcoded rule, whose result is filtered the same way. Anything else gives
     * null.
     */
    public static String resolveReplicaAbility(Object player, boolean slotTwo) {
        try {
            if (player == null || !isDecadeBelt(player)) {
                return null;
            }
            String formId = resolveServerFormId(player);
            if (formId == null || formId.isEmpty()) {
                return null;
            }
            Object formItem = getFormItemById(formId);
            String ability = readAbilityFromFormItem(formItem, slotTwo);
            if (ability != null && !ability.isEmpty() && !KrcCompat.isKrcSkillAbility(ability)) {
                return ability;
            }
            if (!slotTwo) {
                return null;
            }
            String[] result = new String[]{null, null};
            applyHardcodedAbility(formId, result);
            String fallback = result[1];
            if (fallback != null && !KrcCompat.isKrcSkillAbility(fallback)) {
                return fallback;
            }
            return null;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Maps a generic ability id to a belt-specific one, returning the original id whenever lookups
     * fail or nothing more specific is found. In kick mode the replica path is used, with
     * "rider_kick" choosing slot two. Otherwise "rider_kick" takes index 1 and "rider_punch" index
     * 0, and any other id falls back to the original.
     */
    public static String resolveServerAbility(Object player, String original) {
        if (!initRfci() || !initMinecraft() || !initGHCompat() || player == null || original == null) {
            return original;
        }
        try {
            if (player instanceof Player realPlayer && HenshinConfig.kickMode(realPlayer.getUUID())) {
                String ability = resolveReplicaAbility(player, "rider_kick".equals(original));
                return ability != null ? ability : original;
            }
            String[] cached = readAbilitiesForPlayer(player);
            boolean slotTwo = "rider_kick".equals(original);
            boolean slotOne = "rider_punch".equals(original);
            String resolved = slotTwo ? cached[1] : (slotOne ? cached[0] : null);
            if (resolved == null) {
                return original;
            }
            // When an ability was found but the belt is not Decade-style, null is returned, not
            // the original id.
            return isDecadeBelt(player) ? resolved : null;
        } catch (Throwable e) {
            GenericHenshinMod.LOGGER.debug("resolveServerAbility failed: {}", e.toString());
            return original;
        }
    }

    /**
     * Slot numbers are swapped relative to the array: slot 1 returns the kick at index 1 and slot
     * 2 returns the punch at index 0. Any other slot, or no client player, gives null.
     */
    public static String getClientAbility(int slot) {
        if (!initRfci() || !initMinecraft() || !initGHCompat() || !initClient()) {
            return null;
        }
        try {
            Object player = getClientPlayer();
            if (player == null) {
                return null;
            }
            String[] cached = readAbilitiesForPlayer(player);
            if (slot == 1) {
                return cached[1];
            }
            return slot == 2 ? cached[0] : null;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Every outcome is cached per ability id, including a missing utility class or a call that
     * throws, so a failed id is not retried; a cached NULL_MARKER is returned as null.
     */
    public static Object getAbilityIcon(String abilityId) {
        if (abilityId == null || abilityId.isEmpty()) {
            return null;
        }
        Object cached = ICON_CACHE.get(abilityId);
        if (cached != null) {
            return cached == NULL_MARKER ? null : cached;
        }
        if (!initClientAbilityUtil()) {
            ICON_CACHE.put(abilityId, NULL_MARKER);
            return null;
        }
        try {
            Object icon = returnAbilityIconMethod.invoke(null, abilityId);
            if (icon == null) {
                ICON_CACHE.put(abilityId, NULL_MARKER);
                return null;
            }
            ICON_CACHE.put(abilityId, icon);
            return icon;
        } catch (Throwable e) {
            ICON_CACHE.put(abilityId, NULL_MARKER);
            return null;
        }
    }

    /**
     * The four shared placeholder ids matched by exact, case-sensitive comparison; null gives
     * false.
     */
    public static boolean isGenericKickOrPunch(String abilityId) {
        return "rider_kick".equals(abilityId)
                || "rider_punch".equals(abilityId)
                || "ground_rider_punch".equals(abilityId)
                || "flipped_rider_kick".equals(abilityId);
    }
}
