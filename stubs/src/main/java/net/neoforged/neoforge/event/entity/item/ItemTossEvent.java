// Stand-in for NeoForge's ItemTossEvent: a player drops an item; canceling puts it back.
package net.neoforged.neoforge.event.entity.item;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.ICancellableEvent;

public class ItemTossEvent extends ItemEvent implements ICancellableEvent {
    public ItemTossEvent(ItemEntity itemEntity, Player player) {
        // Player ignored; NeoForge exposes getPlayer.
        super(itemEntity);
    }
}
