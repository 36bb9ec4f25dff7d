// Stand-in for Minecraft's DataComponents: the data component types used here (custom NBT data only).
package net.minecraft.core.component;

import net.minecraft.world.item.component.CustomData;

public final class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = new DataComponentType<>() {
        @Override public String toString() { return "minecraft:custom_data"; }
    };

    private DataComponents() {
    }
}
