/*
 * Sends the server's kick-mode flag to the client, which stores it through
 * ClientGameEvents.setKickModeLocal on its main thread. The single boolean is the whole payload.
 */
package com.example.generichenshin.network;

import com.example.generichenshin.client.ClientGameEvents;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server -> Client: the server's kick mode, which overrides the client's local flag. */
public record KickModeSyncPacket(boolean kickMode) implements CustomPacketPayload {

    public static final Type<KickModeSyncPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("generic_henshin", "kick_mode_sync"));

    /**
     * Encodes exactly one boolean. On decode, the record constructor rebuilds the packet from it.
     */
    public static final StreamCodec<ByteBuf, KickModeSyncPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.BOOL, KickModeSyncPacket::kickMode,
                    KickModeSyncPacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(KickModeSyncPacket packet, IPayloadContext context) {
        // Runs for clientbound packets only and is skipped on a dedicated server, so
        // ClientGameEvents is never loaded there.
        if (context.flow() != PacketFlow.CLIENTBOUND || FMLEnvironment.dist != Dist.CLIENT) return;
        // Any exception in the queued work is logged by NetworkHandler.logFailure instead of being
        // lost.
        context.enqueueWork(() -> ClientGameEvents.setKickModeLocal(packet.kickMode()))
                .exceptionally(NetworkHandler::logFailure);
    }
}
