// Stand-in for Minecraft's EntityAnchorArgument: only its Anchor (which point of an entity to look from/at).
package net.minecraft.commands.arguments;

/**
 * Only EYES here; the game's Anchor also has FEET.
 */
public class EntityAnchorArgument {
    public enum Anchor {
        EYES
    }
}
