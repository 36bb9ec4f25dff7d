// Stand-in for Minecraft's FriendlyByteBuf: a netty ByteBuf wrapper with Minecraft's string/VarInt/NBT helpers.
package net.minecraft.network;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteOrder;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.buffer.SwappedByteBuf;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.codec.ByteBufCodecs;

/**
 * Wraps source: reads and writes go to source and move its indices. (netty's WrappedByteBuf is package-private, so this
 * delegates through SwappedByteBuf over source's little-endian view: the two swaps cancel, leaving big-endian access to source.)
 */
@SuppressWarnings("deprecation")
public class FriendlyByteBuf extends SwappedByteBuf {
    public FriendlyByteBuf(ByteBuf source) {
        super(source.order(ByteOrder.LITTLE_ENDIAN));
    }

    public String readUtf() { return ByteBufCodecs.STRING_UTF8.decode(this); }

    public FriendlyByteBuf writeUtf(String value) {
        ByteBufCodecs.STRING_UTF8.encode(this, value);
        return this;
    }

    public int readVarInt() { return ByteBufCodecs.VAR_INT.decode(this); }

    public FriendlyByteBuf writeVarInt(int value) {
        ByteBufCodecs.VAR_INT.encode(this, value);
        return this;
    }

    /** Writes a CompoundTag, or a single 0 byte for null. */
    public FriendlyByteBuf writeNbt(Tag tag) {
        if (tag == null) {
            writeByte(0);
            return this;
        }
        // Only CompoundTag is accepted, and the root is written with an empty name; the game's
        // network NBT takes any tag and omits the root name.
        if (!(tag instanceof CompoundTag compound)) throw new IllegalArgumentException("Unsupported tag: " + tag);
        try {
            NbtIo.write(compound, new ByteBufOutputStream(this));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    /** Reads what writeNbt wrote: a CompoundTag, or null. */
    public CompoundTag readNbt() {
        if (getByte(readerIndex()) == 0) {
            readByte();
            return null;
        }
        try {
            return NbtIo.read(new ByteBufInputStream(this), NbtAccounter.create(2_097_152L));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
