// Stand-in for Minecraft's PathNavigation: the stand-in has no path-finding, so a mob never has a path to follow or stop.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;

public class PathNavigation {
    public PathNavigation(Mob mob) {
    }

    /** Drops the current path; there is none in the stand-in. */
    public void stop() {
    }
}
