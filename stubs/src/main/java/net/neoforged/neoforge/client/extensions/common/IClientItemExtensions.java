// Stand-in for NeoForge's IClientItemExtensions: client hooks of an item, here only its custom renderer.
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.item.Item;

public interface IClientItemExtensions {
    IClientItemExtensions DEFAULT = new IClientItemExtensions() {};

    /** The extensions registered for the item, else DEFAULT. */
    static IClientItemExtensions of(Item item) {
        return RegisterClientExtensionsEvent.ITEMS.getOrDefault(item, DEFAULT);
    }

    /** The item's own renderer; null (the default) means the plain item renderer. */
    default BlockEntityWithoutLevelRenderer getCustomRenderer() {
        return null;
    }
}
