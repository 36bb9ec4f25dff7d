// Stand-in for Minecraft's Holder: a handle on a value; Reference is a registered one.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface Holder<T> {
    T value();

    /** True if this holder is registered under that id. */
    boolean is(ResourceLocation id);

    /** A registered entry: its key and value. Created by the registry it belongs to (one per entry); hashCode is key().hashCode(). */
    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;

        Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> key() { return key; }

        @Override public T value() { return value; }

        @Override public boolean is(ResourceLocation id) { return key.location().equals(id); }

        /** Equal to itself, and to another kind of holder (e.g. NeoForge's DeferredHolder) that says it equals this one. */
        @Override
        public boolean equals(Object o) {
            return o == this || (o instanceof Holder<?> && !(o instanceof Reference<?>) && o.equals(this));
        }

        @Override public int hashCode() { return key.hashCode(); }

        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
