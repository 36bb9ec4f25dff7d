// Stand-in for Minecraft's RegistryAccess: lookups over the registries held in a registry of registries.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {

    /** A RegistryAccess reading the registries registered in registries (e.g. BuiltInRegistries.REGISTRY). */
    static RegistryAccess fromRegistryOfRegistries(Registry<? extends Registry<?>> registries) {
        return new RegistryAccess() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> HolderLookup.RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> registryKey) {
                Registry<T> registry = (Registry<T>) registries.get(registryKey.location());
                if (registry == null) throw new IllegalStateException("Missing registry: " + registryKey.location());
                return key -> registry.getHolder(key)
                        .orElseThrow(() -> new IllegalStateException("Missing element " + key));
            }
        };
    }
}
