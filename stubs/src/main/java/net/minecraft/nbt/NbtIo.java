// Stand-in for Minecraft's NbtIo: binary NBT for CompoundTag (tag ids as in the game: 1 byte, 3 int, 8 string, 10 compound, 11 int array for UUIDs), plain or gzip.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Writes and reads CompoundTag as binary NBT with an empty root name, recursing into nested
 * compounds. Unlike Minecraft, it handles only byte, int, string and compound tags and four-int
 * arrays holding a UUID, and reading any other tag type throws IOException.
 */
public final class NbtIo {
    private static final int END = 0, BYTE = 1, INT = 3, STRING = 8, COMPOUND = 10, INT_ARRAY = 11;

    private NbtIo() {
    }

    public static void writeCompressed(CompoundTag tag, OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(out)));
        write(tag, data);
        data.close();
    }

    /**
     * Unlike Minecraft's readCompressed, this leaves the decompressing stream, and so in,
     * unclosed.
     */
    public static CompoundTag readCompressed(InputStream in, NbtAccounter accounter) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)));
        return read(data, accounter);
    }

    /** Writes tag as an unnamed root compound. */
    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(COMPOUND);
        out.writeUTF("");
        writeCompound(tag, out);
    }

    /** Reads a root compound written by write(CompoundTag, DataOutput). */
    public static CompoundTag read(DataInput in, NbtAccounter accounter) throws IOException {
        int type = in.readByte();
        if (type != COMPOUND) throw new IOException("Root tag must be a named compound tag, was type " + type);
        in.readUTF();
        return readCompound(in, accounter, 0);
    }

    private static void writeCompound(CompoundTag tag, DataOutput out) throws IOException {
        for (Map.Entry<String, Object> e : tag.values.entrySet()) {
            Object v = e.getValue();
            int type = v instanceof Byte ? BYTE : v instanceof Integer ? INT : v instanceof String ? STRING
                    : v instanceof UUID ? INT_ARRAY : COMPOUND;
            out.writeByte(type);
            out.writeUTF(e.getKey());
            switch (type) {
                case BYTE -> out.writeByte((Byte) v);
                case INT -> out.writeInt((Integer) v);
                case STRING -> out.writeUTF((String) v);
                case INT_ARRAY -> {
                    UUID u = (UUID) v;
                    out.writeInt(4);
                    out.writeLong(u.getMostSignificantBits());
                    out.writeLong(u.getLeastSignificantBits());
                }
                default -> writeCompound((CompoundTag) v, out);
            }
        }
        out.writeByte(END);
    }

    private static CompoundTag readCompound(DataInput in, NbtAccounter accounter, int depth) throws IOException {
        if (depth > 512) throw new IOException("Tried to read NBT tag with too high complexity, depth > 512");
        accountBytes(accounter, 48);
        CompoundTag tag = new CompoundTag();
        int type;
        while ((type = in.readByte()) != END) {
            String key = in.readUTF();
            accountBytes(accounter, 28 + 2L * key.length());
            Object value = switch (type) {
                case BYTE -> { accountBytes(accounter, 9); yield in.readByte(); }
                case INT -> { accountBytes(accounter, 12); yield in.readInt(); }
                case STRING -> { String s = in.readUTF(); accountBytes(accounter, 36 + 2L * s.length()); yield s; }
                case INT_ARRAY -> {
                    int length = in.readInt();
                    // Minecraft reads int arrays of any length; here only length 4, a UUID, is
                    // accepted.
                    if (length != 4) throw new IOException("Expected UUID-Array to be of length 4, but found " + length);
                    accountBytes(accounter, 24 + 16);
                    yield new UUID(in.readLong(), in.readLong());
                }
                case COMPOUND -> readCompound(in, accounter, depth + 1);
                default -> throw new IOException("Unknown NBT tag type " + type);
            };
            tag.values.put(key, value);
        }
        return tag;
    }

    private static void accountBytes(NbtAccounter accounter, long bytes) {
        accounter.accountBytes(bytes);
    }
}
