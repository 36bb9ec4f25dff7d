// Stand-in for Minecraft's MobCategory: only the categories the mod and stand-ins use.
package net.minecraft.world.entity;

public enum MobCategory {
    MONSTER,
    MISC
}
