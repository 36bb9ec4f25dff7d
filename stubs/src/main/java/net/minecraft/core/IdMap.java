// Stand-in for Minecraft's IdMap: values numbered in registration order.
package net.minecraft.core;

public interface IdMap<T> extends Iterable<T> {
    /** The value's number, or -1 if it is not in the map. */
    int getId(T value);

    /** The value with that number, or null. */
    T byId(int id);

    int size();
}
