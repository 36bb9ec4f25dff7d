/*
 * Gives the rest of the mod access to the KRC classes without compiling against most of them:
 * belts, form items, ability hooks, attachments, attributes and effects are reached through
 * reflection and method handles looked up by name. The first accessor call runs ensureInit, which
 * resolves every handle once and stores it in a static field. A member that cannot be found stays
 * null, and the accessors that use it return a neutral value (null, false, 0, 1 or -1.0) instead
 * of throwing. The last part reads and writes this mod's own keys in an ItemStack's custom data,
 * marking summoned weapons, used belts and belt serials.
 */
package com.example.generichenshin.compat;

import com.example.generichenshin.GenericHenshinMod;
import com.kelco.kamenridercraft.abilities.AbilityUtil;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.attachment.AttachmentType;

public final class KrcCompat {


    /**
     * Each handle and field below is filled at most once, by init. Any member whose lookup failed
     * stays null, so each accessor checks its own member before using it.
     */
    @Nullable private static Class<?> riderDriverClass;
    @Nullable private static Class<?> riderFormChangeClass;
    @Nullable private static MethodHandle getFormItemHandle;
    @Nullable private static MethodHandle setFormItemHandle;
    @Nullable private static MethodHandle setUpdateFormHandle;
    @Nullable private static MethodHandle resetFormItemHandle;
    @Nullable private static MethodHandle isCompatibleHandle;

    /**
     * Fields of the driver and form-change classes. extraBaseFormItem and slot are found with
     * getDeclaredField and made accessible; the others are found with getField.
     */
    @Nullable private static Field helmetField;
    @Nullable private static Field chestplateField;
    @Nullable private static Field leggingsField;
    @Nullable private static Field baseFormItemField;
    @Nullable private static Field armorFormItemField;
    @Nullable private static Field extraBaseFormItemField;
    @Nullable private static Field numBaseFormItemsField;
    @Nullable private static Field riderNameField;
    @Nullable private static Field formSlotField;

    /**
     * Handles to ability methods that take a LivingEntity; calculateAbility also takes the ability
     * id string.
     */
    @Nullable private static MethodHandle genericRiderKickHandle;
    @Nullable private static MethodHandle genericRiderPunchHandle;
    @Nullable private static MethodHandle detectHitHandle;
    @Nullable private static MethodHandle calculateAbilityHandle;

    /**
     * Attachment-type suppliers read from static fields. They are passed unchanged to getData and
     * setData.
     */
    @Nullable private static Supplier<AttachmentType<Integer>> abilityTickSupplier;
    @Nullable private static Supplier<AttachmentType<Integer>> abilityCooldownSupplier;
    @Nullable private static Supplier<AttachmentType<String>> usedAbilitySupplier;

    /**
     * The Field objects are kept, not their values, so the attribute holder is read again on each
     * use.
     */
    @Nullable private static Field abilityMeterField;
    @Nullable private static Field maxAbilityMeterField;

    /**
     * Effect holders are read once during init; the Field objects only record that the lookup
     * worked.
     */
    @Nullable private static Field formLockField;
    @Nullable private static Field formTimeoutField;
    @Nullable private static Holder<MobEffect> formLockEffect;
    @Nullable private static Holder<MobEffect> formTimeoutEffect;

    @Nullable private static Field flyingField;
    @Nullable private static Field glideField;
    @Nullable private static Holder<MobEffect> flyingEffect;
    @Nullable private static Holder<MobEffect> glideEffect;

    /**
     * initialized is set once an init attempt starts and initOk only after it succeeds. initError
     * keeps the failure text for diagnose.
     */
    private static volatile boolean initialized = false;
    private static volatile boolean initOk = false;
    private static String initError = "";

    /**
     * Keyed by belt Item, with entries never removed, so after the first lookup a belt's armor
     * triple comes from here without reflection.
     */
    private static final java.util.Map<Item, Item[]> beltArmorCache = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Raw map from belt Item to its list of base-form id strings, filled only by
     * getBeltBaseFormIds.
     */
    private static final java.util.Map BELT_BASE_FORM_IDS_CACHE = new java.util.concurrent.ConcurrentHashMap<>();

    private KrcCompat() {
    }


    /**
     * Only tries to load the core class; it does not run init or change any state here. Any
     * Throwable, not only ClassNotFoundException, counts as the classes being absent.
     */
    public static boolean quickCheck() {
        try {
            Class.forName("com.kelco.kamenridercraft.KamenRiderCraftCore");
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Double-checked lazy init. Only a finished, successful init is seen without the class lock; a
     * thread that calls while init runs waits for it. The flag is set before init runs, so a failed
     * init is never retried and every later call returns false.
     */
    public static boolean ensureInit() {
        if (initOk) return true;
        synchronized (KrcCompat.class) {
            if (initialized) return initOk;
            initialized = true;
            try {
                init();
                initOk = true;
            } catch (Throwable t) {
                // Kept so that diagnose can show why init failed.
                initError = t.getClass().getSimpleName() + ": " + t.getMessage();
                GenericHenshinMod.LOGGER.warn("KRC compat init failed: {}", initError);
            }
            return initOk;
        }
    }

    /**
     * Only the two Class.forName calls can abort init and make ensureInit fail. Every later lookup
     * goes through safe, so a missing method or field leaves only its own member null while init
     * still counts as successful.
     */
    private static void init() throws ClassNotFoundException {
        riderDriverClass = Class.forName("com.kelco.kamenridercraft.item.base_items.RiderDriverItem");
        riderFormChangeClass = Class.forName("com.kelco.kamenridercraft.item.base_items.RiderFormChangeItem");

        MethodHandles.Lookup lk = MethodHandles.lookup();

        // Methods are found by exact parameter types, so a changed signature makes getMethod throw
        // and leaves that handle null.
        safe(() -> getFormItemHandle = lk.unreflect(riderDriverClass.getMethod("getFormItem", ItemStack.class, int.class)));
        safe(() -> setFormItemHandle = lk.unreflect(riderDriverClass.getMethod("setFormItem", ItemStack.class, Item.class, int.class)));
        safe(() -> setUpdateFormHandle = lk.unreflect(riderDriverClass.getMethod("setUpdateForm", ItemStack.class)));
        safe(() -> resetFormItemHandle = lk.unreflect(riderDriverClass.getMethod("resetFormItem", ItemStack.class)));
        // isCompatible is looked up with the driver class itself as its parameter type.
        safe(() -> isCompatibleHandle = lk.unreflect(riderFormChangeClass.getMethod("isCompatible", riderDriverClass)));

        safe(() -> helmetField = riderDriverClass.getField("helmet"));
        safe(() -> chestplateField = riderDriverClass.getField("chestplate"));
        safe(() -> leggingsField = riderDriverClass.getField("leggings"));
        safe(() -> baseFormItemField = riderDriverClass.getField("baseFormItem"));
        safe(() -> armorFormItemField = riderDriverClass.getField("armorFormItem"));
        safe(() -> {
            extraBaseFormItemField = riderDriverClass.getDeclaredField("extraBaseFormItem");
            extraBaseFormItemField.setAccessible(true);
        });
        safe(() -> numBaseFormItemsField = riderDriverClass.getField("numBaseFormItems"));
        safe(() -> riderNameField = riderDriverClass.getField("riderName"));
        safe(() -> {
            formSlotField = riderFormChangeClass.getDeclaredField("slot");
            formSlotField.setAccessible(true);
        });

        // Each ability class is loaded in its own safe call, so one missing class nulls only its
        // own handle.
        safe(() -> genericRiderKickHandle = lk.unreflect(
                Class.forName("com.kelco.kamenridercraft.abilities.kicks.GenericRiderKicks")
                        .getMethod("genericRiderKick", LivingEntity.class)));
        safe(() -> genericRiderPunchHandle = lk.unreflect(
                Class.forName("com.kelco.kamenridercraft.abilities.punches.GenericRiderPunches")
                        .getMethod("genericRiderPunch", LivingEntity.class)));
        safe(() -> detectHitHandle = lk.unreflect(
                Class.forName("com.kelco.kamenridercraft.abilities.hit_handling.AbilityHitDetection")
                        .getMethod("detectHit", LivingEntity.class)));
        safe(() -> calculateAbilityHandle = lk.unreflect(
                Class.forName("com.kelco.kamenridercraft.abilities.AbilityUtil")
                        .getMethod("calculateAbility", LivingEntity.class, String.class)));

        // The static field's value is cast to a raw Supplier. Its type argument is not checked
        // here, so a mismatch would only show up when getData or setData uses it.
        safe(() -> abilityTickSupplier = (Supplier) Class.forName("com.kelco.kamenridercraft.attachments.AttachmentTypes")
                .getField("ABILITY_TICK").get(null));
        safe(() -> abilityCooldownSupplier = (Supplier) Class.forName("com.kelco.kamenridercraft.attachments.AttachmentTypes")
                .getField("ABILITY_COOLDOWN").get(null));
        safe(() -> usedAbilitySupplier = (Supplier) Class.forName("com.kelco.kamenridercraft.attachments.AttachmentTypes")
                .getField("USED_ABILITY").get(null));

        safe(() -> abilityMeterField = Class.forName("com.kelco.kamenridercraft.world.attribute.Attributes")
                .getField("ABILITY_METER"));
        safe(() -> maxAbilityMeterField = Class.forName("com.kelco.kamenridercraft.world.attribute.Attributes")
                .getField("MAX_ABILITY_METER"));

        // The holder is read from the static field once, here; removeFormLock and
        // isFormLockOrTimeout use the stored holder.
        safe(() -> {
            formLockField = Class.forName("com.kelco.kamenridercraft.effects.EffectCore").getField("FORM_LOCK");
            @SuppressWarnings("unchecked")
            Holder<MobEffect> h = (Holder<MobEffect>) formLockField.get(null);
            formLockEffect = h;
        });
        safe(() -> {
            formTimeoutField = Class.forName("com.kelco.kamenridercraft.effects.EffectCore").getField("FORM_TIMEOUT");
            @SuppressWarnings("unchecked")
            Holder<MobEffect> h = (Holder<MobEffect>) formTimeoutField.get(null);
            formTimeoutEffect = h;
        });

        safe(() -> {
            flyingField = Class.forName("com.kelco.kamenridercraft.effects.EffectCore").getField("FLYING");
            @SuppressWarnings("unchecked")
            Holder<MobEffect> h = (Holder<MobEffect>) flyingField.get(null);
            flyingEffect = h;
        });
        safe(() -> {
            glideField = Class.forName("com.kelco.kamenridercraft.effects.EffectCore").getField("GLIDE");
            @SuppressWarnings("unchecked")
            Holder<MobEffect> h = (Holder<MobEffect>) glideField.get(null);
            glideEffect = h;
        });
    }

    /**
     * Lets the lambdas passed to safe throw checked exceptions.
     */
    @FunctionalInterface
    private interface ReflectiveAction {
        void run() throws Throwable;
    }

    /**
     * Swallows any Throwable, including linkage errors from missing classes, and logs it only at
     * debug level.
     */
    private static void safe(ReflectiveAction action) {
        try {
            action.run();
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.debug("KRC compat partial failure: {}", t.toString());
        }
    }


    /**
     * The null check comes before ensureInit, so a null item never starts init. When ensureInit
     * returns true, both class fields are set, because init succeeds only after both loads.
     */
    public static boolean isBelt(@Nullable Item item) {
        return item != null && ensureInit() && riderDriverClass.isInstance(item);
    }

    public static boolean isFormChangeItem(@Nullable Item item) {
        return item != null && ensureInit() && riderFormChangeClass.isInstance(item);
    }

    /**
     * Counts as transformed only when the feet slot holds a belt and the head, chest and legs
     * slots hold exactly the three armor items that belt declares. For example, a belt whose
     * helmet field is null, or a matching helmet worn with some other chestplate, gives false.
     */
    public static boolean isTransformed(Player player) {
        ItemStack feet = player.getItemBySlot(EquipmentSlot.FEET);
        if (feet.isEmpty() || !isBelt(feet.getItem())) return false;

        Item helmet = getBeltHelmet(feet.getItem());
        Item chest = getBeltChestplate(feet.getItem());
        Item legs = getBeltLeggings(feet.getItem());
        if (helmet == null || chest == null || legs == null) return false;

        ItemStack head = player.getItemBySlot(EquipmentSlot.HEAD);
        ItemStack body = player.getItemBySlot(EquipmentSlot.CHEST);
        ItemStack legsSlot = player.getItemBySlot(EquipmentSlot.LEGS);
        return !head.isEmpty() && head.getItem() == helmet
                && !body.isEmpty() && body.getItem() == chest
                && !legsSlot.isEmpty() && legsSlot.getItem() == legs;
    }


    @Nullable
    public static Item getBeltHelmet(@Nullable Item belt) {
        return beltArmor(belt)[0];
    }

    @Nullable
    public static Item getBeltChestplate(@Nullable Item belt) {
        return beltArmor(belt)[1];
    }

    @Nullable
    public static Item getBeltLeggings(@Nullable Item belt) {
        return beltArmor(belt)[2];
    }

    /**
     * Index 0 is the helmet, 1 the chestplate and 2 the leggings. A null belt gets a fresh
     * all-null array that is not cached. Any other belt gets the cached array itself, so callers
     * must not write into it.
     */
    private static Item[] beltArmor(@Nullable Item belt) {
        if (belt == null) return new Item[]{null, null, null};
        Item[] cached = beltArmorCache.get(belt);
        if (cached != null) return cached;
        Item[] triple = new Item[]{
                readItemField(belt, helmetField),
                readItemField(belt, chestplateField),
                readItemField(belt, leggingsField)
        };
        beltArmorCache.put(belt, triple);
        return triple;
    }

    @Nullable
    private static Item readItemField(Item item, @Nullable Field field) {
        // Init, a null field, a null item and a value that is not an Item all lead to null.
        if (!ensureInit() || field == null || item == null) return null;
        try {
            return (Item) field.get(item);
        } catch (Throwable t) {
            return null;
        }
    }


    /**
     * Returns null for an empty buckle, for missing init and for any throw from the invoked
     * method.
     */
    @Nullable
    public static Item getFormItem(ItemStack buckle, int slot) {
        if (!ensureInit() || getFormItemHandle == null) return null;
        if (buckle == null || buckle.isEmpty()) return null;
        try {
            return (Item) getFormItemHandle.invoke(buckle, slot);
        } catch (Throwable t) {
            return null;
        }
    }

    @Nullable
    public static Item getDefaultFormItem(ItemStack buckle) {
        // Reads baseFormItem from the buckle's item. A value that is not an Item gives null
        // instead of a cast error.
        if (!ensureInit() || baseFormItemField == null) return null;
        if (buckle == null || buckle.isEmpty()) return null;
        try {
            Object v = baseFormItemField.get(buckle.getItem());
            return v instanceof Item ? (Item) v : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * This is the only form setter that logs its failure at warn level. True means the invocation
     * did not throw.
     */
    public static boolean setFormItem(ItemStack buckle, Item transform, int slot) {
        if (!ensureInit() || setFormItemHandle == null) return false;
        try {
            setFormItemHandle.invoke(buckle, transform, slot);
            return true;
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("setFormItem failed: {}", t.toString());
            return false;
        }
    }

    public static boolean setUpdateForm(ItemStack buckle) {
        if (!ensureInit() || setUpdateFormHandle == null) return false;
        try {
            setUpdateFormHandle.invoke(buckle);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Gives slot 1 whenever the slot cannot be read. getInt needs the field to hold an int or a
     * type that widens to int.
     */
    public static int getFormSlot(Item transform) {
        if (!ensureInit() || formSlotField == null || transform == null) return 1;
        try {
            return formSlotField.getInt(transform);
        } catch (Throwable t) {
            return 1;
        }
    }

    /**
     * The id is the registry key as "namespace:path". Null comes from a missing form item or a
     * missing key.
     */
    @Nullable
    public static String getFormItemId(ItemStack buckle, int slot) {
        Item item = getFormItem(buckle, slot);
        if (item == null) return null;
        net.minecraft.resources.ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(item);
        return id == null ? null : id.toString();
    }

    /**
     * Argument formItem is the receiver of isCompatible and belt its driver argument; an instance of the
     * wrong class throws inside invoke and yields false.
     */
    public static boolean isCompatibleForm(@Nullable Item formItem, @Nullable Item belt) {
        if (!ensureInit() || isCompatibleHandle == null || formItem == null || belt == null) return false;
        try {
            return Boolean.TRUE.equals(isCompatibleHandle.invoke(formItem, belt));
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Adds ids in this order: base form, armor form, then each Item in the extra list, without
     * duplicates. For example, base A, armor A and extra [B, A] give [A, B]. Any failure,
     * including an unresolved field, is logged and ends the scan, and the ids gathered before it
     * are returned.
     */
    public static List<String> computeBeltBaseFormIds(@Nullable Item belt) {
        List<String> ids = new ArrayList<>();
        if (!ensureInit() || belt == null) return ids;
        try {
            Object base = baseFormItemField.get(belt);
            if (base instanceof Item bi) addItemId(ids, bi);
            Object armor = armorFormItemField.get(belt);
            if (armor instanceof Item ai) addItemId(ids, ai);
            Object extra = extraBaseFormItemField.get(belt);
            if (extra instanceof List<?> l) {
                for (Object o : l) {
                    if (o instanceof Item ei) addItemId(ids, ei);
                }
            }
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("getBeltBaseFormIds failed: {}", t.toString());
        }
        return ids;
    }

    /**
     * The contains check keeps each id at the position where it first appeared. Items without a
     * registry key are skipped.
     */
    private static void addItemId(List<String> out, Item item) {
        var key = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(item);
        if (key == null) return;
        String s = key.toString();
        if (!out.contains(s)) out.add(s);
    }

    @Nullable
    public static String getRiderName(@Nullable Item belt) {
        // A value that is not a String fails the cast and gives null.
        if (!ensureInit() || belt == null) return null;
        try {
            return (String) riderNameField.get(belt);
        } catch (Throwable t) {
            return null;
        }
    }


    /**
     * True only means the call did not throw, not that any ability took effect.
     */
    public static boolean triggerAbility(LivingEntity entity, String abilityId) {
        if (!ensureInit() || calculateAbilityHandle == null) return false;
        try {
            calculateAbilityHandle.invoke(entity, abilityId);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Like tickPunch and tickHitDetection, this reports false when the handle is missing or the
     * call throws.
     */
    public static boolean tickKick(LivingEntity entity) {
        if (!ensureInit() || genericRiderKickHandle == null) return false;
        try {
            genericRiderKickHandle.invoke(entity);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    public static boolean tickPunch(LivingEntity entity) {
        if (!ensureInit() || genericRiderPunchHandle == null) return false;
        try {
            genericRiderPunchHandle.invoke(entity);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    public static boolean tickHitDetection(LivingEntity entity) {
        if (!ensureInit() || detectHitHandle == null) return false;
        try {
            detectHitHandle.invoke(entity);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * -1.0 marks "unavailable", so it can be told apart from an empty meter of 0. The attribute
     * holder is read from its static field on each call.
     */
    public static double getAbilityMeter(LivingEntity entity) {
        if (!ensureInit() || abilityMeterField == null) return -1.0;
        try {
            AttributeInstance ab = entity.getAttribute((Holder<Attribute>) abilityMeterField.get(null));
            return ab == null ? -1.0 : ab.getValue();
        } catch (Throwable t) {
            return -1.0;
        }
    }

    public static double getMaxAbilityMeter(LivingEntity entity) {
        if (!ensureInit() || maxAbilityMeterField == null) return -1.0;
        try {
            AttributeInstance ab = entity.getAttribute((Holder<Attribute>) maxAbilityMeterField.get(null));
            return ab == null ? -1.0 : ab.getValue();
        } catch (Throwable t) {
            return -1.0;
        }
    }

    /**
     * Unchecked cast of the static field's value. A wrong type surfaces only where the holder is
     * used.
     */
    @Nullable
    public static Holder<Attribute> getAbilityMeterAttribute() {
        if (!ensureInit() || abilityMeterField == null) return null;
        try {
            return (Holder<Attribute>) abilityMeterField.get(null);
        } catch (Throwable t) {
            return null;
        }
    }

    @Nullable
    public static Holder<MobEffect> getFlyingEffect() {
        return ensureInit() ? flyingEffect : null;
    }

    @Nullable
    public static Holder<MobEffect> getGlideEffect() {
        return ensureInit() ? glideEffect : null;
    }

    /**
     * Compares the instance's effect with the holder read at init. When that holder is missing,
     * the result is false.
     */
    public static boolean isFlyingEffect(MobEffectInstance e) {
        return ensureInit() && e != null && flyingEffect != null && e.is(flyingEffect);
    }

    public static boolean isGlideEffect(MobEffectInstance e) {
        return ensureInit() && e != null && glideEffect != null && e.is(glideEffect);
    }

    /**
     * When the entity has no instance of the meter attribute, one is put directly into the private
     * map of its AttributeMap, found by the field name "attributes". Then the base value is raised
     * to at least 300: a base of 120 becomes 300, and 450 stays unchanged.
     */
    public static boolean ensureAbilityMeter(LivingEntity entity) {
        Holder<Attribute> ab = getAbilityMeterAttribute();
        if (ab == null || entity == null) return false;
        try {
            AttributeInstance inst = entity.getAttribute(ab);
            if (inst == null) {
                java.lang.reflect.Field attrsField = net.minecraft.world.entity.ai.attributes.AttributeMap.class
                        .getDeclaredField("attributes");
                attrsField.setAccessible(true);
                @SuppressWarnings("unchecked")
                java.util.Map<Holder<Attribute>, AttributeInstance> attrs =
                        (java.util.Map<Holder<Attribute>, AttributeInstance>) attrsField.get(entity.getAttributes());
                inst = attrs.get(ab);
                if (inst == null) {
                    // The consumer given is empty, so changes to this created instance run no
                    // callback.
                    AttributeInstance created = new AttributeInstance(ab, in -> { });
                    attrs.put(ab, created);
                    inst = created;
                }
            }
            if (inst.getBaseValue() < 300) {
                inst.setBaseValue(300);
            }
            return true;
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("ensureAbilityMeter failed: {}", t.toString());
            return false;
        }
    }

    /**
     * 0 stands for both an unset attachment and an unavailable one.
     */
    public static int getAbilityTick(LivingEntity entity) {
        return readIntAttachment(entity, abilityTickSupplier);
    }

    public static int getAbilityCooldown(LivingEntity entity) {
        return readIntAttachment(entity, abilityCooldownSupplier);
    }

    public static boolean setAbilityCooldown(LivingEntity entity, int cooldown) {
        if (!ensureInit() || entity == null || abilityCooldownSupplier == null) return false;
        try {
            entity.setData(abilityCooldownSupplier, cooldown);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    public static boolean setUsedAbility(LivingEntity entity, String ability) {
        if (!ensureInit() || entity == null || usedAbilitySupplier == null) return false;
        try {
            entity.setData(usedAbilitySupplier, ability);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Stores an empty string instead of removing the attachment. isKrcSkillAbility treats an empty
     * string as no skill.
     */
    public static boolean clearUsedAbility(LivingEntity entity) {
        return setUsedAbility(entity, "");
    }

    @Nullable
    public static String getUsedAbility(LivingEntity entity) {
        if (!ensureInit() || entity == null || usedAbilitySupplier == null) return null;
        try {
            return entity.getData(usedAbilitySupplier);
        } catch (Throwable t) {
            return null;
        }
    }

    public static boolean setAbilityTick(LivingEntity entity, int tick) {
        if (!ensureInit() || entity == null || abilityTickSupplier == null) return false;
        try {
            entity.setData(abilityTickSupplier, tick);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Resets state only when the current used ability is one of the skill abilities. It then
     * clears used ability, tick and cooldown in that order and ignores each setter's result, so
     * true means only that the check passed.
     */
    public static boolean clearKrcSkillState(LivingEntity entity) {
        if (entity == null || !ensureInit()) return false;
        String used = getUsedAbility(entity);
        if (!isKrcSkillAbility(used)) return false;
        setUsedAbility(entity, "");
        setAbilityTick(entity, 0);
        setAbilityCooldown(entity, 0);
        return true;
    }

    /**
     * The static clearAll(ServerLevel, UUID) method is looked up on every call and not cached. A
     * missing class or method gives false.
     */
    public static boolean clearRoyalCardLayers(@Nullable net.minecraft.server.level.ServerPlayer sp) {
        if (sp == null) return false;
        try {
            Class.forName("com.adolf1.krcskill.entity.RoyalCardEntity")
                 .getMethod("clearAll",
                     net.minecraft.server.level.ServerLevel.class,
                     java.util.UUID.class)
                 .invoke(null, (net.minecraft.server.level.ServerLevel) sp.level(), sp.getUUID());
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Calls a static no-argument clearFrozen by reflection on every call. Any failure gives false.
     */
    public static boolean clearOmaFrozen() {
        try {
            Class.forName("com.adolf1.krcskill.entity.OmaZiOCircleEntity")
                 .getMethod("clearFrozen")
                 .invoke(null);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Used when the bytecode scan fails or finds no matching strings.
     */
    private static final Set<String> KRC_SKILL_ABILITIES_FALLBACK = Set.of(
            "gravity_collapse",
            "galaxy_barrier",
            "aurora_curtain",
            "royal_straight_flush",
            "never_ending_hell",
            "bicker_final_illusion",
            "gekitotsu_critical_strike",
            "bakusou_bike_wheel",
            "oma_zi_o_power",
            "oma_zi_o_summon"
    );

    /**
     * Filled once with double-checked locking on the same class monitor that ensureInit uses.
     */
    private static volatile Set<String> krcSkillAbilities = null;

    /**
     * A null or empty id returns false without starting detection.
     */
    public static boolean isKrcSkillAbility(String abilityId) {
        if (abilityId == null || abilityId.isEmpty()) return false;
        Set<String> s = krcSkillAbilities;
        if (s == null) {
            synchronized (KrcCompat.class) {
                s = krcSkillAbilities;
                if (s == null) {
                    krcSkillAbilities = s = detectKrcSkillAbilities();
                }
            }
        }
        return s.contains(abilityId);
    }

    // Collects the string constants loaded in AbilityUtil's krc_skill$useAbility; falls back to a fixed set.
    private static Set<String> detectKrcSkillAbilities() {
        // Reads AbilityUtil's own class file from the classpath. If the class cannot be linked or
        // the file cannot be read, the throw is caught and the fallback set is returned.
        try (java.io.InputStream in = AbilityUtil.class.getResourceAsStream("AbilityUtil.class")) {
            Set<String> out = new java.util.HashSet<>();
            int ASM = org.objectweb.asm.Opcodes.ASM9;
            new org.objectweb.asm.ClassReader(in)
                    .accept(new org.objectweb.asm.ClassVisitor(ASM) {
                        @Override
                        public org.objectweb.asm.MethodVisitor visitMethod(int access, String name,
                                                                            String desc, String sig,
                                                                            String[] ex) {
                            // Returning null makes the reader skip the body of every other method.
                            if (!"krc_skill$useAbility".equals(name)) return null;
                            return new org.objectweb.asm.MethodVisitor(ASM) {
                                @Override public void visitLdcInsn(Object cst) {
                                    // Keeps only strings longer than one character that contain an
                                    // underscore after the first position and no slash. For
                                    // example, "foo_bar" is kept, while "_foo" and "a/b_c" are
                                    // dropped.
                                    if (cst instanceof String str
                                            && str.length() > 1
                                            && str.indexOf('_') > 0
                                            && !str.contains("/")) {
                                        out.add(str);
                                    }
                                }
                            };
                        }
                    }, 0);
            // An empty result also falls back, so a class without the scanned method still gets
            // the fixed set.
            if (!out.isEmpty()) return out;
        } catch (Throwable ignored) {}
        return KRC_SKILL_ABILITIES_FALLBACK;
    }

    /**
     * True means at least one effect holder was resolved and removal was asked for, not that the
     * entity actually had either effect.
     */
    public static boolean removeFormLock(LivingEntity entity) {
        if (!ensureInit() || entity == null) return false;
        boolean removed = false;
        if (formLockEffect != null) {
            entity.removeEffect(formLockEffect);
            removed = true;
        }
        if (formTimeoutEffect != null) {
            entity.removeEffect(formTimeoutEffect);
            removed = true;
        }
        return removed;
    }

    public static boolean isFormLockOrTimeout(@Nullable MobEffectInstance inst) {
        if (!ensureInit() || inst == null) return false;
        if (formLockEffect != null && inst.is(formLockEffect)) return true;
        if (formTimeoutEffect != null && inst.is(formTimeoutEffect)) return true;
        return false;
    }


    /**
     * A null supplier, failed init, a null value or a throw all give 0.
     */
    private static int readIntAttachment(LivingEntity entity, @Nullable Supplier<AttachmentType<Integer>> supplier) {
        if (!ensureInit() || supplier == null) return 0;
        try {
            Integer v = entity.getData(supplier);
            return v != null ? v : 0;
        } catch (Throwable t) {
            return 0;
        }
    }


    /**
     * Lists whether the main handles and fields were resolved. When init failed, the stored error
     * text is added in parentheses if there is one.
     */
    public static String diagnose() {
        if (!ensureInit()) {
            return "KRC not detected. " + (initError.isEmpty() ? "" : "(" + initError + ")");
        }
        StringBuilder sb = new StringBuilder();
        sb.append("KRC OK. driver=").append(riderDriverClass != null)
                .append(" formItem=").append(riderFormChangeClass != null)
                .append(" kick=").append(genericRiderKickHandle != null)
                .append(" punch=").append(genericRiderPunchHandle != null)
                .append(" hit=").append(detectHitHandle != null)
                .append(" ability=").append(calculateAbilityHandle != null)
                .append(" tickAttach=").append(abilityTickSupplier != null)
                .append(" cdAttach=").append(abilityCooldownSupplier != null)
                .append(" meter=").append(abilityMeterField != null)
                .append(" beltFields=").append(helmetField != null && chestplateField != null && leggingsField != null)
                .append(" riderNameField=").append(riderNameField != null);
        return sb.toString();
    }


    /**
     * Keys in the stack's custom data. The belt-serial key is written as a literal in each method
     * that uses it.
     */
    private static final String SUMMON_TAG = "GH_Summoned_Weapon";
    private static final String SUMMON_FORM_KEY = "GH_Form_Id";

    /**
     * getUnsafe returns the component's own tag, so it is only read here and never changed.
     */
    public static boolean isSummonedWeapon(@Nullable ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        net.minecraft.world.item.component.CustomData cd = stack.get(DataComponents.CUSTOM_DATA);
        if (cd == null) return false;
        net.minecraft.nbt.CompoundTag tag = cd.getUnsafe();
        return tag != null && tag.getBoolean(SUMMON_TAG);
    }

    public static void markSummoned(ItemStack stack) {
        markSummoned(stack, null);
    }

    public static void markSummoned(ItemStack stack, @Nullable String formId) {
        markSummoned(stack, formId, null);
    }

    /**
     * Works on a copy of the existing tag, so other keys are kept and the old component is
     * replaced instead of changed. A null or empty formId or serial leaves any value already
     * stored under that key in place.
     */
    public static void markSummoned(ItemStack stack, @Nullable String formId, @Nullable String beltSerial) {
        if (stack == null || stack.isEmpty()) return;
        net.minecraft.world.item.component.CustomData cd = stack.get(DataComponents.CUSTOM_DATA);
        net.minecraft.nbt.CompoundTag tag = cd != null ? cd.copyTag() : new net.minecraft.nbt.CompoundTag();
        tag.putBoolean(SUMMON_TAG, true);
        if (formId != null && !formId.isEmpty()) {
            tag.putString(SUMMON_FORM_KEY, formId);
        }
        if (beltSerial != null && !beltSerial.isEmpty()) {
            tag.putString("GH_Belt_Serial", beltSerial);
        }
        stack.set(DataComponents.CUSTOM_DATA, net.minecraft.world.item.component.CustomData.of(tag));
    }

    @Nullable
    public static String getSummonedFormId(@Nullable ItemStack stack) {
        if (stack == null || stack.isEmpty()) return null;
        net.minecraft.world.item.component.CustomData cd = stack.get(DataComponents.CUSTOM_DATA);
        if (cd == null) return null;
        net.minecraft.nbt.CompoundTag tag = cd.getUnsafe();
        // getString returns an empty string for a missing key, and that is turned into null.
        String v = tag == null ? null : tag.getString(SUMMON_FORM_KEY);
        return (v == null || v.isEmpty()) ? null : v;
    }

    @Nullable
    public static String getSummonedBeltSerial(@Nullable ItemStack stack) {
        if (stack == null || stack.isEmpty()) return null;
        net.minecraft.world.item.component.CustomData cd = stack.get(DataComponents.CUSTOM_DATA);
        if (cd == null) return null;
        net.minecraft.nbt.CompoundTag tag = cd.getUnsafe();
        String v = tag == null ? null : tag.getString("GH_Belt_Serial");
        return (v == null || v.isEmpty()) ? null : v;
    }


    /**
     * The flag is stored as the string "used", and only that exact value counts as used.
     */
    private static final String BELT_USED_KEY = "GH_OneTime_Used_Flag_v1";

    public static boolean isBeltUsed(@Nullable ItemStack buckle) {
        if (buckle == null || buckle.isEmpty()) return false;
        net.minecraft.world.item.component.CustomData cd = buckle.get(DataComponents.CUSTOM_DATA);
        if (cd == null) return false;
        net.minecraft.nbt.CompoundTag tag = cd.getUnsafe();
        return tag != null && "used".equals(tag.getString(BELT_USED_KEY));
    }

    public static void markBeltUsed(ItemStack buckle) {
        if (buckle == null || buckle.isEmpty()) return;
        net.minecraft.world.item.component.CustomData cd = buckle.get(DataComponents.CUSTOM_DATA);
        net.minecraft.nbt.CompoundTag tag = cd != null ? cd.copyTag() : new net.minecraft.nbt.CompoundTag();
        tag.putString(BELT_USED_KEY, "used");
        buckle.set(DataComponents.CUSTOM_DATA, net.minecraft.world.item.component.CustomData.of(tag));
    }

    /**
     * Returns the existing serial if there is one. Otherwise it writes a new random UUID string
     * into a copy of the tag, sets it on the buckle and returns it, so later calls on the same
     * stack return the same serial.
     */
    @Nullable
    public static String ensureBeltSerial(@Nullable ItemStack buckle) {
        if (buckle == null || buckle.isEmpty()) return null;
        net.minecraft.world.item.component.CustomData cd = buckle.get(DataComponents.CUSTOM_DATA);
        net.minecraft.nbt.CompoundTag tag = cd != null ? cd.getUnsafe() : null;
        String v = tag == null ? null : tag.getString("GH_Belt_Serial");
        if (v != null && !v.isEmpty()) return v;
        String newSerial = java.util.UUID.randomUUID().toString();
        net.minecraft.nbt.CompoundTag copy = cd != null ? cd.copyTag() : new net.minecraft.nbt.CompoundTag();
        copy.putString("GH_Belt_Serial", newSerial);
        buckle.set(DataComponents.CUSTOM_DATA, net.minecraft.world.item.component.CustomData.of(copy));
        return newSerial;
    }

    /**
     * On a cache hit the caller gets a new copy of the cached list. On a miss the freshly computed
     * list is both stored and returned.
     */
    public static java.util.List getBeltBaseFormIds(@Nullable Item belt) {
        if (belt == null) return new java.util.ArrayList<>();
        java.util.List cached = (java.util.List) BELT_BASE_FORM_IDS_CACHE.get(belt);
        if (cached != null) return new java.util.ArrayList<>(cached);
        java.util.List fresh = computeBeltBaseFormIds(belt);
        if (fresh != null) BELT_BASE_FORM_IDS_CACHE.put(belt, fresh);
        return fresh;
    }
}
