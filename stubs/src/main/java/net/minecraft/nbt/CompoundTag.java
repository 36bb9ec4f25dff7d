// Stand-in for Minecraft's CompoundTag: named NBT values (byte/boolean, int, string, UUID, nested compounds).
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Values are kept as Byte, Integer, String, UUID or CompoundTag. Getters follow the game: a missing key or one of
 * another type reads as 0 / false / "" (numbers convert between byte and int); getUUID throws if the key holds no UUID.
 */
public class CompoundTag implements Tag {
    final Map<String, Object> values = new LinkedHashMap<>();

    public CompoundTag() {
    }

    public boolean contains(String key) { return values.containsKey(key); }

    public void putBoolean(String key, boolean value) { values.put(key, (byte) (value ? 1 : 0)); }

    public boolean getBoolean(String key) { return values.get(key) instanceof Number n && n.byteValue() != 0; }

    public void putInt(String key, int value) { values.put(key, value); }

    public int getInt(String key) { return values.get(key) instanceof Number n ? n.intValue() : 0; }

    public void putString(String key, String value) { values.put(key, value); }

    public String getString(String key) { return values.get(key) instanceof String s ? s : ""; }

    public void putUUID(String key, UUID value) { values.put(key, value); }

    public boolean hasUUID(String key) { return values.get(key) instanceof UUID; }

    public UUID getUUID(String key) {
        if (values.get(key) instanceof UUID u) return u;
        throw new IllegalArgumentException("Expected UUID-Array to be of length 4, but found nothing at " + key);
    }

    /** Stores a nested tag (a CompoundTag). */
    public void put(String key, Tag tag) {
        // Only CompoundTag is accepted here; the game's put stores any tag type.
        if (!(tag instanceof CompoundTag)) throw new IllegalArgumentException("Unsupported tag type: " + tag);
        values.put(key, tag);
    }

    /** The nested compound under key, or a new empty one (not attached) if there is none. */
    public CompoundTag getCompound(String key) {
        return values.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        values.forEach((k, v) -> copy.values.put(k, v instanceof CompoundTag c ? c.copy() : v));
        return copy;
    }

    @Override public boolean equals(Object o) { return o instanceof CompoundTag c && c.values.equals(values); }

    @Override public int hashCode() { return values.hashCode(); }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        values.forEach((k, v) -> {
            if (sb.length() > 1) sb.append(',');
            sb.append(k).append(':');
            // A UUID prints in its string form; the game prints four ints.
            if (v instanceof String s) sb.append('"').append(s.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
            else if (v instanceof Byte b) sb.append(b).append('b');
            else if (v instanceof UUID u) sb.append("[I;").append(u).append(']');
            else sb.append(v);
        });
        return sb.append('}').toString();
    }
}
