// Stand-in for Minecraft's HolderLookup: lookups of registered holders, per registry (RegistryLookup) and across registries (Provider).
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface HolderLookup<T> extends HolderGetter<T> {

    interface RegistryLookup<T> extends HolderLookup<T> {
    }

    interface Provider {
        /** The lookup of the registry with that key; throws IllegalStateException if there is no such registry. */
        <T> RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> registryKey);
    }
}
