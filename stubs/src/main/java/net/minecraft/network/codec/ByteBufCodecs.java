// Stand-in for Minecraft's ByteBufCodecs: stream codecs for plain values on a netty ByteBuf.
package net.minecraft.network.codec;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import io.netty.buffer.ByteBuf;

public interface ByteBufCodecs {
    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);

    /** An int in 1..5 bytes, 7 bits per byte, high bit set when more bytes follow. */
    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of((buffer, value) -> {
        int v = value;
        while ((v & ~0x7F) != 0) {
            buffer.writeByte((v & 0x7F) | 0x80);
            v >>>= 7;
        }
        buffer.writeByte(v);
    }, buffer -> {
        int result = 0;
        for (int i = 0; i < 5; i++) {
            byte b = buffer.readByte();
            result |= (b & 0x7F) << (7 * i);
            if ((b & 0x80) == 0) return result;
        }
        throw new IllegalStateException("VarInt too big");
    });

    /** A VarInt byte length followed by UTF-8 bytes; at most 32767 characters. */
    StreamCodec<ByteBuf, String> STRING_UTF8 = StreamCodec.of((buffer, value) -> {
        // Minecraft throws netty's EncoderException for an over-long string, and DecoderException
        // for a bad length when reading; this stub throws IllegalStateException in both places.
        if (value.length() > 32767) throw new IllegalStateException("String too big (was " + value.length() + " characters, max 32767)");
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        VAR_INT.encode(buffer, bytes.length);
        buffer.writeBytes(bytes);
    }, buffer -> {
        int length = VAR_INT.decode(buffer);
        if (length < 0 || length > 32767 * 3 || length > buffer.readableBytes()) {
            throw new IllegalStateException("Bad string length " + length + " (readable " + buffer.readableBytes() + ")");
        }
        byte[] bytes = new byte[length];
        buffer.readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    });

    /** A VarInt count followed by the elements. */
    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list() {
        return codec -> StreamCodec.of((buffer, list) -> {
            VAR_INT.encode(buffer, list.size());
            for (V element : list) codec.encode(buffer, element);
        }, buffer -> {
            int size = VAR_INT.decode(buffer);
            if (size < 0 || size > buffer.readableBytes() + 1_000_000) throw new IllegalStateException("Bad list size " + size);
            List<V> list = new ArrayList<>(Math.min(size, 65536));
            for (int i = 0; i < size; i++) list.add(codec.decode(buffer));
            return list;
        });
    }
}
