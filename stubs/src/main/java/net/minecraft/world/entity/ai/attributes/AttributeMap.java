// Stand-in for Minecraft's AttributeMap: a living entity's attribute instances. The private field "attributes" is read by reflection (KrcCompat).
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;

public class AttributeMap {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();

    /** Stand-in constructor: one instance per attribute, at the given base value (the real one takes an AttributeSupplier). */
    public AttributeMap(Map<Holder<Attribute>, Double> baseValues) {
        baseValues.forEach((attribute, value) -> {
            AttributeInstance instance = new AttributeInstance(attribute, in -> { });
            instance.setBaseValue(value);
            attributes.put(attribute, instance);
        });
    }

    /** The entity's instance of the attribute, or null when the entity does not have it. Holders of the same attribute match. */
    public AttributeInstance getInstance(Holder<Attribute> attribute) {
        AttributeInstance instance = attributes.get(attribute);
        if (instance != null || attribute == null) return instance;
        for (Map.Entry<Holder<Attribute>, AttributeInstance> e : attributes.entrySet()) {
            if (e.getKey().value() == attribute.value()) return e.getValue();
        }
        return null;
    }
}
