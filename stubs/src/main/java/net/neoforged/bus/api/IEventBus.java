// Stand-in for NeoForge's IEventBus: subscribe listeners and post events (implementation: net.neoforged.bus.EventBus).
package net.neoforged.bus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /**
     * A {@code Class} subscribes its public static {@code @SubscribeEvent} methods, any other object its public
     * instance ones, each by its parameter type.
     */
    void register(Object target);

    /** Subscribes a listener whose event type is read off the consumer itself (lambda or method reference). */
    <T extends Event> void addListener(Consumer<T> listener);

    <T extends Event> void addListener(Class<T> eventType, Consumer<T> listener);

    /** Calls the listeners for this event in priority order and returns the event. */
    <T extends Event> T post(T event);
}
