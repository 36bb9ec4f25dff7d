// Stand-in for Minecraft's AirItem: the item of an empty stack (the real constructor also takes the air block).
package net.minecraft.world.item;

public class AirItem extends Item {
    public AirItem(Item.Properties properties) {
        super(properties);
    }
}
