// Stand-in for Minecraft's Attribute: a named value type with a default; only the members the stand-ins need.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
    private final String descriptionId;
    private final double defaultValue;

    protected Attribute(String descriptionId, double defaultValue) {
        this.descriptionId = descriptionId;
        this.defaultValue = defaultValue;
    }

    public double getDefaultValue() { return defaultValue; }

    /** Brings a value into the attribute's allowed range (no limits here; see RangedAttribute). */
    public double sanitizeValue(double value) { return value; }
}
