// Stand-in for the rider mod's RiderCardItem: a Decade card, a form item for the Decade belt that takes another rider's form (summonForm) and belt (summonBelt).
package com.kelco.kamenridercraft.item.heisei_phase_1.decade;

import com.kelco.kamenridercraft.item.base_items.RiderFormChangeItem;

import java.util.List;

import net.minecraft.world.item.Item;

public class RiderCardItem extends RiderFormChangeItem {
    private final Item summonForm;
    private final Item summonBelt;

    public RiderCardItem(Item.Properties properties, List<String> compatibleBelts, Item summonForm, Item summonBelt) {
        super(properties, 1, null, null, compatibleBelts, List.of());
        this.summonForm = summonForm;
        this.summonBelt = summonBelt;
    }
}
