// Stand-in for Minecraft's Component: chat text, literal or translatable, with appended siblings.
package net.minecraft.network.chat;

public interface Component extends FormattedText {
    /** A mutable copy of this component (same content, same siblings). */
    MutableComponent copy();

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    /** Text translated through net.minecraft.locale.Language when read. */
    static MutableComponent translatable(String key) {
        return new MutableComponent(null, key, new Object[0]);
    }

    /** Translated text with %s / %1$s replaced by args (Components are read with getString()). */
    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }
}
