// Stand-in for the time mod's ShaderSetupS2CPayload: tells clients which post shader to show.
package io.github.suel_ki.timeclock.core.networking.payloads;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ShaderSetupS2CPayload(String shader) implements CustomPacketPayload {
    public static final Type<ShaderSetupS2CPayload> ID =
            new Type<>(ResourceLocation.fromNamespaceAndPath("timeclock", "shader_setup"));

    public static final StreamCodec<ByteBuf, ShaderSetupS2CPayload> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.STRING_UTF8, ShaderSetupS2CPayload::shader, ShaderSetupS2CPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
