/*
 * Looks up two attachment types, a kick-hit method and a particle type from the KamenRiderCraft
 * mod by reflection, and offers thin wrappers over them. ensureInit has to run first: it fills the
 * static fields once and sets the availability flag. The read, write and invoke wrappers use those
 * fields without checking the flag, and catch any Throwable to log a warning and return "" or
 * false. The ability checks compare the USED_ABILITY string against fixed names.
 */
package com.example.generichenshin.kabuto;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.function.Supplier;

import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.attachment.AttachmentType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * KRC Kabuto 兼容层 —— 专用于「甲斗增强」附属的甲斗专属联动能力。
 *
 * <p>通过反射获取 KRC 的 USED_ABILITY / ABILITY_TICK 附件、
 * {@code com.kelco.kamenridercraft.abilities.hit_handling.AbilityHitProcessing.kickHit}
 * 以及电粒子类型。
 *
 * <h3>容错原则</h3>
 * 任何反射符号缺失都直接令 {@link #isAvailable()} 返回 false，调用方应跳过增强逻辑。
 */
public final class KrcKabutoCompat {

    private static final Logger LOGGER = LoggerFactory.getLogger("generic_henshin_kabuto");

    private static boolean available = false;
    /**
     * Makes initialization one-shot: after the first call, even one that failed, ensureInit only
     * returns the cached available value.
     */
    private static boolean tried = false;

    /**
     * Read from public static fields of the attachment class and passed to getData/setData on the
     * entity.
     */
    private static Supplier<AttachmentType<String>> usedAbilitySupplier;
    private static Supplier<AttachmentType<Integer>> abilityTickSupplier;
    /** 骑士踢 hit 处理（反射句柄，签名 (LivingEntity, LivingEntity, String)）。 */
    private static MethodHandle kickHitHandle;
    /** 电粒子类型（反射自 ModParticles.ELECTRIC_SPARK_PARTICLES）。 */
    private static SimpleParticleType electricSparkParticle;

    private KrcKabutoCompat() {}

    /** 幂等初始化反射句柄。可重复调用，仅首次尝试。 */
    public static boolean ensureInit() {
        if (tried) return available;
        tried = true;
        try {
            Class<?> at = Class.forName("com.kelco.kamenridercraft.attachments.AttachmentTypes");
            @SuppressWarnings("unchecked")
            var usedAbility = (Supplier<AttachmentType<String>>) at.getField("USED_ABILITY").get(null);
            usedAbilitySupplier = usedAbility;
            @SuppressWarnings("unchecked")
            var abilityTick = (Supplier<AttachmentType<Integer>>) at.getField("ABILITY_TICK").get(null);
            abilityTickSupplier = abilityTick;

            Class<?> aph = Class.forName(
                    "com.kelco.kamenridercraft.abilities.hit_handling.AbilityHitProcessing");
            Method kick = aph.getMethod("kickHit",
                    LivingEntity.class, LivingEntity.class, String.class);
            // Turns the reflected method into a handle, which applyKabutoKickHit invokes later
            // with (user, hit, abilityName).
            kickHitHandle = MethodHandles.lookup().unreflect(kick);

            Class<?> mp = Class.forName(
                    "com.kelco.kamenridercraft.particle.ModParticles");
            Object holder = mp.getField("ELECTRIC_SPARK_PARTICLES").get(null);
            // The field holds a holder object, and its public no-arg get() is called reflectively
            // to obtain the registered particle. A null holder leaves particleObj null.
            Object particleObj = holder != null ? holder.getClass().getMethod("get").invoke(holder) : null;
            // Any result that is not a SimpleParticleType leaves electricSparkParticle null, which
            // makes available false without throwing.
            if (particleObj instanceof SimpleParticleType spt) {
                electricSparkParticle = spt;
            }

            // All four symbols are required. A null field value or a missing particle disables
            // every enhancement, not just the particles.
            available = usedAbilitySupplier != null
                    && abilityTickSupplier != null
                    && kickHitHandle != null
                    && electricSparkParticle != null;
            if (available) {
                LOGGER.info("甲斗增强兼容层初始化成功（骑士踢扩展 + 电粒子 + 时停钩子）。");
            } else {
                LOGGER.warn("甲斗增强兼容层初始化不完整：粒子钩子缺失，踢击电粒子将不可用。");
            }
        } catch (Throwable t) {
            LOGGER.warn("甲斗增强兼容层初始化失败，本附属甲斗增强功能停用：{}", t.toString());
            available = false;
        }
        return available;
    }

    public static boolean isAvailable() { return available; }

    /** 读取 USED_ABILITY。未就绪返回空串。 */
    public static String getUsedAbility(LivingEntity entity) {
        try {
            // Any exception, or a value that is not a String, becomes the empty string, so the
            // ability checks then return false.
            Object v = entity.getData(usedAbilitySupplier);
            return v instanceof String s ? s : "";
        } catch (Throwable t) {
            LOGGER.warn("读取 USED_ABILITY 失败（甲斗增强检测停用）：{}", t.toString());
            return "";
        }
    }

    /** 检测当前是否处于骑士踢能力状态。 */
    public static boolean isKabutoKickActive(LivingEntity entity) {
        // An exact, case-sensitive match on the ability name; an empty string from a failed read
        // gives false.
        return "kabuto_kick".equals(getUsedAbility(entity));
    }

    /** 检测当前是否处于时停能力状态。 */
    public static boolean isClockUpActive(LivingEntity entity) {
        return "clock_up".equals(getUsedAbility(entity));
    }

    /** 写入 ABILITY_TICK。 */
    public static boolean setAbilityTick(LivingEntity entity, int tick) {
        try {
            // The int is autoboxed to Integer to match the attachment's type.
            entity.setData(abilityTickSupplier, tick);
            return true;
        } catch (Throwable t) {
            LOGGER.warn("写入 ABILITY_TICK 失败：{}", t.toString());
            return false;
        }
    }

    /**
     * 调用 AbilityHitProcessing.kickHit(user, hit, abilityName)。
     * 调用失败时记录警告并返回 false。
     */
    public static boolean applyKabutoKickHit(LivingEntity user, LivingEntity hit, String abilityName) {
        try {
            // invoke (not invokeExact) adapts the argument types. An exception thrown inside
            // kickHit is also caught here and reported as false.
            kickHitHandle.invoke(user, hit, abilityName);
            return true;
        } catch (Throwable t) {
            LOGGER.warn("踢击补伤害调用失败：{}", t.toString());
            return false;
        }
    }

    /** 电粒子类型，未初始化成功时为 null。 */
    public static SimpleParticleType getElectricSparkParticle() { return electricSparkParticle; }
}
