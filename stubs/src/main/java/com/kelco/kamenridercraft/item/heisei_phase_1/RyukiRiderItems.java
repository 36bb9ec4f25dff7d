// Stand-in for the rider mod's Ryuki-series items: the Ryuki and Knight belts with armour and forms, their visors, Knight's shield and the two advent cards.
package com.kelco.kamenridercraft.item.heisei_phase_1;

import com.kelco.kamenridercraft.KamenRiderCraftCore;
import com.kelco.kamenridercraft.effects.EffectCore;
import com.kelco.kamenridercraft.item.ModdedItemCore;
import com.kelco.kamenridercraft.item.base_items.RiderFormChangeItem;

import java.util.List;

import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Own register, fired before {@link ModdedItemCore}'s (the Decade cards read these belts). */
public final class RyukiRiderItems {
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(KamenRiderCraftCore.MOD_ID);

    public static final DeferredItem<Item> V_BUCKLE_RYUKI = ModdedItemCore.riderSet(ITEMS, "ryuki", "v_buckle_ryuki",
            "ryukihead", "ryukitroso", "ryukilegs", "ryuki_form", null, null);
    public static final DeferredItem<Item> V_BUCKLE_KNIGHT = ModdedItemCore.riderSet(ITEMS, "knight", "v_buckle_knight",
            "knighthead", "knighttroso", "knightlegs", "knight_form", null, null);

    /** Ryuki's winged form: gives its wearer the flying effect. */
    public static final DeferredItem<Item> RYUKI_SURVIVE = ITEMS.register("ryuki_survive",
            () -> new RiderFormChangeItem(new Item.Properties(), 1, null, null,
                    List.of("v_buckle_ryuki"), List.of(EffectCore.FLYING)));

    public static final DeferredItem<Item> DRAG_VISOR = ModdedItemCore.plain(ITEMS, "drag_visor");
    public static final DeferredItem<Item> DRAG_VISOR_ZWEI = ModdedItemCore.plain(ITEMS, "drag_visor_zwei");
    public static final DeferredItem<Item> DARK_VISOR = ModdedItemCore.plain(ITEMS, "dark_visor");
    public static final DeferredItem<Item> DARK_SHIELD = ModdedItemCore.plain(ITEMS, "dark_shield");
    public static final DeferredItem<Item> DRAGREDER_ADVENT = ModdedItemCore.plain(ITEMS, "dragreder_advent");
    public static final DeferredItem<Item> DARKWING_ADVENT = ModdedItemCore.plain(ITEMS, "darkwing_advent");
}
