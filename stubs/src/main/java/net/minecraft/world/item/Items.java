// Stand-in for Minecraft's Items: the vanilla items this mod and the champion mod's default lists name, registered into BuiltInRegistries.ITEM on class init.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Registers only seven items into BuiltInRegistries.ITEM on class init, where Minecraft's Items
 * declares every vanilla item.
 */
public class Items {
    public static final Item AIR = register("air", new AirItem(new Item.Properties()));
    public static final Item BARRIER = register("barrier", new Item(new Item.Properties()));
    public static final Item IRON_HELMET = register("iron_helmet", new Item(new Item.Properties().stacksTo(1)));
    public static final Item IRON_CHESTPLATE = register("iron_chestplate", new Item(new Item.Properties().stacksTo(1)));
    public static final Item IRON_LEGGINGS = register("iron_leggings", new Item(new Item.Properties().stacksTo(1)));
    public static final Item IRON_BOOTS = register("iron_boots", new Item(new Item.Properties().stacksTo(1)));
    public static final Item IRON_SWORD = register("iron_sword", new Item(new Item.Properties().stacksTo(1)));

    private static Item register(String name, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(name), item);
    }
}
