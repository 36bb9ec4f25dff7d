// Stand-in for Minecraft's DataComponentHolder: something that carries data components (ItemStack).
package net.minecraft.core.component;

public interface DataComponentHolder {
    /** The component's value, or null if absent. */
    <T> T get(DataComponentType<? extends T> type);

    boolean has(DataComponentType<?> type);
}
