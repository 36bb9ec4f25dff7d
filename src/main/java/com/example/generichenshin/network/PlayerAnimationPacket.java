/*
 * Carries an entity id and an animation name from the server to clients, where the named animation
 * is started on that entity. The codec writes the id as a VarInt, then the name as UTF-8. handle
 * calls PlayerAnimationClient.play only for a clientbound packet on the client dist, as queued
 * work.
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

/** Server -> Client: play the named player animation on the player with this entity id. */
public record PlayerAnimationPacket(int entityId, String animationName) implements CustomPacketPayload {

    public static final Type<PlayerAnimationPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("generic_henshin", "player_animation"));

    /**
     * Fields are written and read in the listed order; the constructor receives them in that same
     * order.
     */
    public static final StreamCodec<ByteBuf, PlayerAnimationPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, PlayerAnimationPacket::entityId,
                    ByteBufCodecs.STRING_UTF8, PlayerAnimationPacket::animationName,
                    PlayerAnimationPacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(PlayerAnimationPacket packet, IPayloadContext context) {
        // On a serverbound flow or a non-client dist the packet is dropped, so
        // PlayerAnimationClient is only called on a client.
        if (context.flow() != PacketFlow.CLIENTBOUND || FMLEnvironment.dist != Dist.CLIENT) return;
        // Any exception from the queued work is passed to NetworkHandler.logFailure.
        context.enqueueWork(() -> PlayerAnimationClient.play(packet.entityId(), packet.animationName()))
                .exceptionally(NetworkHandler::logFailure);
    }
}
