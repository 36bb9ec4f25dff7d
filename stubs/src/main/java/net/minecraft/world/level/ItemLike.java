// Stand-in for Minecraft's ItemLike: anything an ItemStack can be made from.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike {
    Item asItem();
}
