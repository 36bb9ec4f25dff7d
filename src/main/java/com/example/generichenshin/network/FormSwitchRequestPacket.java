/*
 * Carries a form id picked on the client to the server. The handler moves onto the main game
 * thread and passes the id, together with the sending player, to
 * HenshinService.handleSwitchRequest. The payload is a single UTF-8 string.
 */
package com.example.generichenshin.network;

import com.example.generichenshin.service.HenshinService;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client -> Server: switch to the form the player picked in the preview. */
public record FormSwitchRequestPacket(String formId) implements CustomPacketPayload {

    /**
     * NetworkHandler registers this id, together with the codec and handle below, as a
     * play-to-server payload on the generic_henshin channel.
     */
    public static final Type<FormSwitchRequestPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("generic_henshin", "form_switch_request"));

    public static final StreamCodec<ByteBuf, FormSwitchRequestPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8, FormSwitchRequestPacket::formId,
                    FormSwitchRequestPacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(FormSwitchRequestPacket packet, IPayloadContext context) {
        // A packet arriving clientbound is dropped, so only a request sent by a client reaches the
        // server logic.
        if (context.flow() != PacketFlow.SERVERBOUND) return;
        // The server checks the id against the belt's forms again and answers with
        // FormSwitchResultPacket.
        context.enqueueWork(() -> {
            // The queued task runs on the main game thread. The pattern check skips a context that
            // has no server-side player.
            if (context.player() instanceof ServerPlayer serverPlayer) {
                HenshinService.handleSwitchRequest(serverPlayer, packet.formId());
            }
        }).exceptionally(NetworkHandler::logFailure);
    }
}
