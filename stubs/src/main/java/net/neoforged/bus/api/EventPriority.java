// Stand-in for NeoForge's EventPriority: listeners run from HIGHEST to LOWEST.
package net.neoforged.bus.api;

public enum EventPriority {
    /**
     * No HIGH, unlike NeoForge.
     */
    HIGHEST, NORMAL, LOW, LOWEST
}
