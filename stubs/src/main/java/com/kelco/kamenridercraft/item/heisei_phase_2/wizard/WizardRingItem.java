// Stand-in for the rider mod's WizardRingItem: a ring naming its special ability in SPECIAL (no ring is registered here; the class exists for the mod's lookup).
package com.kelco.kamenridercraft.item.heisei_phase_2.wizard;

import net.minecraft.world.item.Item;

public class WizardRingItem extends Item {
    public final String SPECIAL;

    public WizardRingItem(Item.Properties properties, String special) {
        super(properties);
        this.SPECIAL = special;
    }
}
