// Stand-in for NeoForge's RegisterClientExtensionsEvent: mod-bus event registering client extensions of items.
package net.neoforged.neoforge.client.extensions.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.item.Item;
import net.neoforged.bus.api.Event;

public class RegisterClientExtensionsEvent extends Event {
    static final Map<Item, IClientItemExtensions> ITEMS = new ConcurrentHashMap<>();

    public RegisterClientExtensionsEvent() {
    }

    /** Throws IllegalStateException when an item already has extensions, as NeoForge does. */
    public void registerItem(IClientItemExtensions extensions, Item... items) {
        for (Item item : items) {
            if (ITEMS.putIfAbsent(item, extensions) != null) {
                throw new IllegalStateException("Duplicate item client extensions registration for " + item);
            }
        }
    }
}
