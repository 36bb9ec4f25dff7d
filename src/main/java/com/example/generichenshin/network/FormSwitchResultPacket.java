/*
 * Delivers the server's answer to a form switch. On the client, a non-empty message is shown to
 * the local player. The success flag travels with the message, but handle never reads it.
 */
package com.example.generichenshin.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server -> Client: outcome of a FormSwitchRequestPacket; an empty message shows nothing. */
public record FormSwitchResultPacket(boolean success, String message) implements CustomPacketPayload {

    public static final Type<FormSwitchResultPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("generic_henshin", "form_switch_result"));

    /**
     * Writes the flag first and the message second, matching the order of the record's components.
     * The message must not be null when sent, because the string codec cannot write null.
     */
    public static final StreamCodec<ByteBuf, FormSwitchResultPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.BOOL, FormSwitchResultPacket::success,
                    ByteBufCodecs.STRING_UTF8, FormSwitchResultPacket::message,
                    FormSwitchResultPacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(FormSwitchResultPacket packet, IPayloadContext context) {
        // Returns on serverbound traffic or on a dedicated server before the client-only Minecraft
        // class is touched.
        if (context.flow() != PacketFlow.CLIENTBOUND || FMLEnvironment.dist != Dist.CLIENT) return;
        // An empty message needs no work on the client thread, so the handler returns before
        // queuing anything.
        if (packet.message() == null || packet.message().isEmpty()) return;
        // Shown above the hotbar, so a refused switch does not fill the chat.
        context.enqueueWork(() -> {
            // The local player is null when no player exists on the client, and the message is
            // dropped then.
            if (Minecraft.getInstance().player != null) {
                Minecraft.getInstance().player.displayClientMessage(Component.literal(packet.message()), true);
            }
        }).exceptionally(NetworkHandler::logFailure);
    }
}
