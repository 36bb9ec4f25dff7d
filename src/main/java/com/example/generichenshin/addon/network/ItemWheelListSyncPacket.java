/*
 * Sends the wheel's form id and item list from server to client, encoded as a UTF-8 string
 * followed by an item-stack list. On receipt it accepts only clientbound flow and defers to the
 * main client thread. If the context player is a local player, it passes both fields to the client
 * wheel state. Errors from that work are swallowed without logging.
 */
package com.example.generichenshin.addon.network;

import com.example.generichenshin.addon.client.ItemWheelClient;

import java.util.List;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server -> Client: sync current items and form id for the wheel. */
public record ItemWheelListSyncPacket(String formId, List<ItemStack> items) implements CustomPacketPayload {

    public static final Type<ItemWheelListSyncPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("generic_henshin_item_wheel", "list_sync"));

    /**
     * The optional list codec accepts empty stacks, so empty entries in the server list are sent
     * as they are.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemWheelListSyncPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8, ItemWheelListSyncPacket::formId,
                    ItemStack.OPTIONAL_LIST_STREAM_CODEC, ItemWheelListSyncPacket::items,
                    ItemWheelListSyncPacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ItemWheelListSyncPacket packet, IPayloadContext context) {
        if (context.flow() != PacketFlow.CLIENTBOUND) return;
        context.enqueueWork(() -> {
            if (context.player() instanceof LocalPlayer) {
                ItemWheelClient.receiveSync(packet.formId(), packet.items());
            }
        }).exceptionally(throwable -> null);
    }
}
