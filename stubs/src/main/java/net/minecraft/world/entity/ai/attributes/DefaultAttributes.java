// Stand-in for Minecraft's DefaultAttributes: extra attributes per entity type (filled by EntityAttributeModificationEvent.add), read when a living entity is built.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.EntityType;

public class DefaultAttributes {
    private static final Map<EntityType<?>, Map<Holder<Attribute>, Double>> EXTRA = new HashMap<>();

    /** Stand-in: gives every entity of the type the attribute at this base value. */
    public static void put(EntityType<?> type, Holder<Attribute> attribute, double baseValue) {
        EXTRA.computeIfAbsent(type, t -> new LinkedHashMap<>()).put(attribute, baseValue);
    }

    /** Stand-in: the extra attributes of the type (a copy; empty when none). */
    public static Map<Holder<Attribute>, Double> get(EntityType<?> type) {
        return new LinkedHashMap<>(EXTRA.getOrDefault(type, Map.of()));
    }
}
