/*
 * Tells a client to play a named skill animation on one mob, found by its network entity id. After
 * the direction and side checks pass, handle passes the packet and context to
 * MobSkillAnimationClient.
 */
package com.example.generichenshin.network;

import com.example.generichenshin.client.MobSkillAnimationClient;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server -> Client: play the named skill animation on the mob with this entity id. */
public record MobSkillAnimationPacket(int entityId, String animationName) implements CustomPacketPayload {

    public static final Type<MobSkillAnimationPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("generic_henshin", "mob_skill_animation"));

    /**
     * Writes the entity id as a var-int and then the animation name as UTF-8, matching the order
     * of the record's components.
     */
    public static final StreamCodec<ByteBuf, MobSkillAnimationPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, MobSkillAnimationPacket::entityId,
                    ByteBufCodecs.STRING_UTF8, MobSkillAnimationPacket::animationName,
                    MobSkillAnimationPacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(MobSkillAnimationPacket packet, IPayloadContext context) {
        // Rejects serverbound traffic and dedicated servers, so MobSkillAnimationClient is only
        // loaded on a client.
        if (context.flow() != PacketFlow.CLIENTBOUND || FMLEnvironment.dist != Dist.CLIENT) return;
        // The client class queues its own work onto the client thread.
        MobSkillAnimationClient.handle(packet, context);
    }
}
