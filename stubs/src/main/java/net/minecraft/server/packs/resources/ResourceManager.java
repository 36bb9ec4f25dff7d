// Stand-in for Minecraft's ResourceManager: the resources of the loaded packs (the client's is supplied by the client stand-in).
package net.minecraft.server.packs.resources;

@FunctionalInterface
public interface ResourceManager extends ResourceProvider {
}
