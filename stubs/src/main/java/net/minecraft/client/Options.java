// Stand-in for Minecraft's Options: only the list of active key mappings (RegisterKeyMappingsEvent appends to it).
package net.minecraft.client;

public class Options {
    public KeyMapping[] keyMappings = new KeyMapping[0];
}
