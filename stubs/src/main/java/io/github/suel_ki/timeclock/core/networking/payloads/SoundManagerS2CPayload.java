// Stand-in for the time mod's SoundManagerS2CPayload: turns the clients' time sounds on or off.
package io.github.suel_ki.timeclock.core.networking.payloads;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SoundManagerS2CPayload(boolean play) implements CustomPacketPayload {
    public static final Type<SoundManagerS2CPayload> ID =
            new Type<>(ResourceLocation.fromNamespaceAndPath("timeclock", "sound_manager"));

    public static final StreamCodec<ByteBuf, SoundManagerS2CPayload> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.BOOL, SoundManagerS2CPayload::play, SoundManagerS2CPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
