// Stand-in for Minecraft's HolderGetter: finds a registered holder by key.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface HolderGetter<T> {
    /** The holder registered under key; throws IllegalStateException if there is none. */
    Holder.Reference<T> getOrThrow(ResourceKey<T> key);
}
