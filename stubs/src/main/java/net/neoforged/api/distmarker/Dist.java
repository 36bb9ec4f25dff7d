// Stand-in for NeoForge's Dist: which side (physical distribution) the game runs as.
package net.neoforged.api.distmarker;

public enum Dist {
    /**
     * Only CLIENT exists here, while NeoForge also has DEDICATED_SERVER.
     */
    CLIENT
}
