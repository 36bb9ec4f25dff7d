// Stand-in for Minecraft's EntityDataSerializer: the value type of a synched entity value (the client shares the server's data here, so nothing is serialized).
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
}
