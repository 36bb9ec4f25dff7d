/*
 * Registers both wheel payloads under one versioned namespace and builds the server-to-client sync
 * from a player's current state. registerPayloads must run during the payload registration event,
 * before either packet is sent. sendSync reads the form from the feet-slot item and the item list
 * from the service, then sends them to that one player.
 */
package com.example.generichenshin.addon.network;

import com.example.generichenshin.addon.ItemWheelService;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class ItemWheelNetwork {
    private ItemWheelNetwork() {}

    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("generic_henshin_item_wheel").versioned("1");
        registrar.playToClient(ItemWheelListSyncPacket.TYPE, ItemWheelListSyncPacket.STREAM_CODEC,
                ItemWheelListSyncPacket::handle);
        registrar.playToServer(ItemWheelActionPacket.TYPE, ItemWheelActionPacket.STREAM_CODEC,
                ItemWheelActionPacket::handle);
    }

    public static void sendSync(ServerPlayer player) {
        if (player == null) return;
        ItemStack feet = player.getItemBySlot(EquipmentSlot.FEET);
        String form = ItemWheelService.currentFormId(player, feet);
        List<ItemStack> items = ItemWheelService.getCurrentItems(player);
        // A null form is sent as an empty string, so the packet's string field always has a value
        // to encode.
        PacketDistributor.sendToPlayer(player, new ItemWheelListSyncPacket(form == null ? "" : form, items));
    }
}
