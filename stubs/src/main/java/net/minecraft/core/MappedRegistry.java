// Stand-in for Minecraft's MappedRegistry: the registry implementation; it holds what was registered and finds it by id.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Every registry created registers itself into {@link BuiltInRegistries#REGISTRY} (keyed by its registry key's location).
 * {@link #get(ResourceLocation)} is public on this class because the mod calls it by reflection on the runtime class.
 */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final List<T> byId = new ArrayList<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();

    @SuppressWarnings({"unchecked", "rawtypes"})
    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
        Registry<Registry<?>> root = BuiltInRegistries.REGISTRY;
        if (root != null) { // null only while the root registry itself is being created
            Registry.register((Registry) root, key.location(), this);
        }
    }

    /** Registers value under key; registering the same value again under the same id returns the existing entry. */
    Holder.Reference<T> register(ResourceKey<T> entryKey, T value) {
        Holder.Reference<T> existing = byLocation.get(entryKey.location());
        if (existing != null) {
            if (existing.value() == value) return existing;
            throw new IllegalStateException("Adding duplicate key '" + entryKey + "' to registry " + key.location());
        }
        if (byValue.containsKey(value)) {
            throw new IllegalStateException("Adding duplicate value '" + value + "' to registry " + key.location());
        }
        Holder.Reference<T> ref = new Holder.Reference<>(entryKey, value);
        byLocation.put(entryKey.location(), ref);
        byValue.put(value, ref);
        byId.add(value);
        return ref;
    }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }

    @Override
    public T get(ResourceLocation id) {
        Holder.Reference<T> ref = id == null ? null : byLocation.get(id);
        return ref == null ? null : ref.value();
    }

    @Override
    public ResourceLocation getKey(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? null : ref.key().location();
    }

    @Override public boolean containsKey(ResourceLocation id) { return byLocation.containsKey(id); }

    @Override
    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> entryKey) {
        return entryKey.registry().equals(key.location()) ? getHolder(entryKey.location()) : Optional.empty();
    }

    @Override public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) { return Optional.ofNullable(byLocation.get(id)); }

    @Override public Iterator<T> iterator() { return Collections.unmodifiableList(byId).iterator(); }

    @Override public String toString() { return "Registry[" + key.location() + "]"; }
}
