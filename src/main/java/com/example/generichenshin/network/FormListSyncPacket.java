package com.example.generichenshin.network;

import com.example.generichenshin.client.ClientGameEvents;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server -> Client: the forms the worn belt can switch to and the current one, for the switch
 * preview. A null current form (no belt) travels as an empty string, which the client reads as
 * "none".
 */
public record FormListSyncPacket(List<String> formIds, String currentFormId) implements CustomPacketPayload {

    public static final Type<FormListSyncPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("generic_henshin", "form_list_sync"));

    /**
     * The ids are written as a count followed by each string, so the client gets them in the
     * server's order.
     */
    public static final StreamCodec<ByteBuf, FormListSyncPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), FormListSyncPacket::formIds,
                    // The UTF-8 string codec cannot write null.
                    ByteBufCodecs.STRING_UTF8, packet -> packet.currentFormId() == null ? "" : packet.currentFormId(),
                    FormListSyncPacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(FormListSyncPacket packet, IPayloadContext context) {
        // Client-only receiver: a dedicated server never runs this and never loads the client class.
        if (context.flow() != PacketFlow.CLIENTBOUND || FMLEnvironment.dist != Dist.CLIENT) return;
        // Queued onto the client thread. Each packet replaces the whole preview list and the
        // current form.
        context.enqueueWork(() -> ClientGameEvents.setPreviewFormIds(packet.formIds(), packet.currentFormId()))
                .exceptionally(NetworkHandler::logFailure);
    }
}
