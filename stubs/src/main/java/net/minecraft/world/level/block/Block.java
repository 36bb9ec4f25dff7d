// Stand-in for Minecraft's Block: the mod only tests block classes with instanceof (client/ClientMightyCombat).
package net.minecraft.world.level.block;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;

public class Block implements ItemLike {
    private final BlockState defaultState = new BlockState(this);

    public BlockState defaultBlockState() { return defaultState; }

    /** Blocks have no item form in the stand-in. */
    @Override
    public Item asItem() { return Items.AIR; }
}
