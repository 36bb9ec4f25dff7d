// Stand-in for the rider mod's AbilityUtil: starts an ability when meter, cooldown and ground allow, and steps the running ability once per tick.
package com.kelco.kamenridercraft.abilities;

import com.kelco.kamenridercraft.abilities.kicks.GenericRiderKicks;
import com.kelco.kamenridercraft.abilities.punches.GenericRiderPunches;
import com.kelco.kamenridercraft.attachments.AttachmentTypes;
import com.kelco.kamenridercraft.world.attribute.Attributes;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;

/**
 * An ability is a named run of steps kept in the entity's attachments: USED_ABILITY holds its
 * name, ABILITY_TICK the number of its next step. Setting only the name (tick 0) starts it at step
 * 1 too. Each tick {@link #useAbility} runs one step: kicks and punches move the user
 * ({@link GenericRiderKicks}, {@link GenericRiderPunches}) and strike from their strike step on;
 * skills only run their length ({@link #krc_skill$useAbility}). Ending an ability clears both.
 */
public final class AbilityUtil {
    public enum Kind { KICK, PUNCH, SKILL }

    /**
     * Meter cost, cooldown set at the start, whether the user must stand on the ground to start,
     * the first step that strikes, and the last step.
     */
    public record Ability(Kind kind, int cost, int cooldown, boolean needsGround, int strikeStep, int lastStep) {}

    private static final Map<String, Ability> ABILITIES = Map.of(
            "rider_kick", new Ability(Kind.KICK, 100, 60, true, 24, 60),
            "flipped_rider_kick", new Ability(Kind.KICK, 100, 60, true, 24, 60),
            "kabuto_kick", new Ability(Kind.KICK, 100, 60, true, 60, 100),
            "kiva_kick", new Ability(Kind.KICK, 100, 60, true, 86, 120),
            "wizard_kick_flame", new Ability(Kind.KICK, 100, 60, true, 57, 90),
            "joker_memory_kick", new Ability(Kind.KICK, 100, 60, true, 49, 80),
            "rider_punch", new Ability(Kind.PUNCH, 50, 30, true, 17, 22),
            "ground_rider_punch", new Ability(Kind.PUNCH, 50, 30, true, 10, 15),
            "clock_up", new Ability(Kind.SKILL, 150, 100, false, 0, 100));

    /** Entity tick at which each entity last stepped its ability, so no ability steps twice a tick. */
    private static final Map<LivingEntity, Integer> LAST_STEP = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Starts the ability when none runs, the cooldown is over, the user stands on the ground (if
     * the ability needs it) and the ability meter covers its cost; otherwise does nothing.
     */
    public static void calculateAbility(LivingEntity entity, String abilityId) {
        Ability ability = ability(abilityId);
        if (entity == null || ability == null || entity.level().isClientSide()) return;
        if (!usedAbility(entity).isEmpty() || abilityTick(entity) > 0) return;
        if (entity.getData(AttachmentTypes.ABILITY_COOLDOWN) > 0) return;
        if (ability.needsGround() && !entity.onGround()) return;
        AttributeInstance meter = entity.getAttribute(Attributes.ABILITY_METER);
        if (meter == null || meter.getValue() < ability.cost()) return;
        meter.setBaseValue(meter.getBaseValue() - ability.cost());
        entity.setData(AttachmentTypes.USED_ABILITY, abilityId);
        entity.setData(AttachmentTypes.ABILITY_TICK, 1);
        entity.setData(AttachmentTypes.ABILITY_COOLDOWN, ability.cooldown());
    }

    /** One step of the running ability; a tick left without a name is cleared. */
    public static void useAbility(LivingEntity entity) {
        String used = usedAbility(entity);
        if (used.isEmpty()) {
            if (abilityTick(entity) != 0) {
                entity.setNoGravity(false);
                entity.setData(AttachmentTypes.ABILITY_TICK, 0);
            }
            return;
        }
        Ability ability = ability(used);
        if (ability == null) {
            endAbility(entity);
            return;
        }
        switch (ability.kind()) {
            case KICK -> GenericRiderKicks.genericRiderKick(entity);
            case PUNCH -> GenericRiderPunches.genericRiderPunch(entity);
            case SKILL -> krc_skill$useAbility(entity, used);
        }
    }

    /** Steps a skill: "clock_up" runs for its length, then ends. */
    public static void krc_skill$useAbility(LivingEntity entity, String abilityId) {
        if (!"clock_up".equals(abilityId) || !claimStep(entity)) return;
        int step = Math.max(1, abilityTick(entity));
        if (step >= ability(abilityId).lastStep()) endAbility(entity);
        else entity.setData(AttachmentTypes.ABILITY_TICK, step + 1);
    }

    public static Ability ability(String abilityId) {
        return abilityId == null ? null : ABILITIES.get(abilityId);
    }

    public static String usedAbility(LivingEntity entity) {
        String used = entity.getData(AttachmentTypes.USED_ABILITY);
        return used == null ? "" : used;
    }

    public static int abilityTick(LivingEntity entity) {
        Integer tick = entity.getData(AttachmentTypes.ABILITY_TICK);
        return tick == null ? 0 : tick;
    }

    /** True once per entity tick: the caller may run this tick's step. */
    public static boolean claimStep(LivingEntity entity) {
        Integer last = LAST_STEP.put(entity, entity.tickCount);
        return last == null || last != entity.tickCount;
    }

    /** Ends the running ability; a kicker (who hovers before striking) gets its gravity back. */
    public static void endAbility(LivingEntity entity) {
        Ability ability = ability(usedAbility(entity));
        if (ability != null && ability.kind() == Kind.KICK) entity.setNoGravity(false);
        entity.setData(AttachmentTypes.USED_ABILITY, "");
        entity.setData(AttachmentTypes.ABILITY_TICK, 0);
    }
}
