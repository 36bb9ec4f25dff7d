/*
 * Tells clients to stop the animation on one entity, identified only by its VarInt entity id.
 * handle checks that the packet arrived clientbound on a client dist. It then queues
 * PlayerAnimationClient.stop and sends any failure of that work to NetworkHandler.logFailure.
 */
package com.example.generichenshin.network;

import com.example.generichenshin.client.PlayerAnimationClient;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server -> Client: stop the animation PlayerAnimationPacket started on this player. */
public record StopPlayerAnimationPacket(int entityId) implements CustomPacketPayload {

    public static final Type<StopPlayerAnimationPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("generic_henshin", "stop_player_animation"));

    /**
     * One field, so the encoded form is just the VarInt id.
     */
    public static final StreamCodec<ByteBuf, StopPlayerAnimationPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, StopPlayerAnimationPacket::entityId,
                    StopPlayerAnimationPacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(StopPlayerAnimationPacket packet, IPayloadContext context) {
        // Ignored unless it arrives clientbound on a client dist, so the client class is only
        // touched there.
        if (context.flow() != PacketFlow.CLIENTBOUND || FMLEnvironment.dist != Dist.CLIENT) return;
        // The stop runs as queued work, not inside the handler itself.
        context.enqueueWork(() -> PlayerAnimationClient.stop(packet.entityId()))
                .exceptionally(NetworkHandler::logFailure);
    }
}
