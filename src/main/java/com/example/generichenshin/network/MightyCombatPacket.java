/*
 * Defines the payload for an empty-hand combo swing. The record has no handler of its own, because
 * MightyCombatService registers and handles it using the type and codec declared here.
 */
package com.example.generichenshin.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Client -> Server: an empty-hand combo swing, 0 light, 1 heavy. Registered and handled by
 * MightyCombatService, not by NetworkHandler.
 */
public record MightyCombatPacket(int action) implements CustomPacketPayload {

    public static final Type<MightyCombatPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("generic_henshin", "mighty_combat"));

    /**
     * The action travels as a var-int, so 0 and 1 each take one byte; other values still decode.
     */
    public static final StreamCodec<ByteBuf, MightyCombatPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, MightyCombatPacket::action,
                    MightyCombatPacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
