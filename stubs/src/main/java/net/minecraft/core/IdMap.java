// Stand-in for Minecraft's IdMap: values numbered in registration order.
package net.minecraft.core;

/**
 * Only iteration here; the game's IdMap also has getId and byId.
 */
public interface IdMap<T> extends Iterable<T> {
}
