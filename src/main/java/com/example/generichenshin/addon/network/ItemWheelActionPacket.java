/*
 * Carries a wheel action from client to server as an action string plus an index, encoded as a
 * UTF-8 string followed by a var-int. The handler drops anything not arriving serverbound, then
 * defers to the main server thread, where it passes the action and index to the item wheel service
 * if the sender is a server player. Failures in that work are logged with the action name.
 */
package com.example.generichenshin.addon.network;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.addon.ItemWheelService;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client -> Server: player used the wheel. */
public record ItemWheelActionPacket(String action, int index) implements CustomPacketPayload {

    public static final Type<ItemWheelActionPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("generic_henshin_item_wheel", "action"));

    /**
     * The codec's field order fixes the wire order, action first and index second, and the client
     * must encode with this same codec.
     */
    public static final StreamCodec<ByteBuf, ItemWheelActionPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8, ItemWheelActionPacket::action,
                    ByteBufCodecs.VAR_INT, ItemWheelActionPacket::index,
                    ItemWheelActionPacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ItemWheelActionPacket packet, IPayloadContext context) {
        // Rejecting other flows means the server-side service is only reached from a packet sent
        // by a client.
        if (context.flow() != PacketFlow.SERVERBOUND) return;
        // Work runs on the main server thread, and any exception thrown there is logged and kept
        // from propagating out of the network handler.
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer serverPlayer) {
                ItemWheelService.handleAction(serverPlayer, packet.action(), packet.index());
            }
        }).exceptionally(throwable -> {
            GenericHenshinMod.LOGGER.error("Item wheel action {} failed", packet.action(), throwable);
            return null;
        });
    }
}
