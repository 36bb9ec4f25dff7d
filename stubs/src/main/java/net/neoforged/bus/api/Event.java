// Stand-in for NeoForge's bus Event: the base class of every event; holds the canceled flag ICancellableEvent uses.
package net.neoforged.bus.api;

public abstract class Event {
    /** Read and written only through {@link ICancellableEvent}. */
    boolean canceled;

    protected Event() {
    }
}
