// Stand-in for Minecraft's MutableComponent: a Component whose siblings can be appended.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.locale.Language;

/**
 * Holds either literal text or a translation key with arguments, plus appended siblings, and
 * rebuilds the plain string on each getString call. Unlike Minecraft, it carries no style.
 */
public class MutableComponent implements Component {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%])");

    private final String text;      // literal text, or null for a translatable component
    private final String key;       // translation key, or null for a literal
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(text, key, args);
        copy.siblings.addAll(siblings);
        return copy;
    }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(text != null ? text : format(Language.getInstance().getOrDefault(key), args));
        for (Component sibling : siblings) sb.append(sibling.getString());
        return sb.toString();
    }

    private static String format(String pattern, Object[] args) {
        StringBuilder sb = new StringBuilder();
        Matcher m = FORMAT.matcher(pattern);
        int last = 0;
        int next = 0;
        while (m.find()) {
            sb.append(pattern, last, m.start());
            last = m.end();
            String conversion = m.group(2);
            if (conversion.equals("%")) {
                sb.append('%');
            } else if (conversion.equals("s")) {
                int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                sb.append(index >= 0 && index < args.length ? argString(args[index]) : m.group());
            } else {
                sb.append(m.group());
            }
        }
        return sb.append(pattern.substring(last)).toString();
    }

    private static String argString(Object arg) {
        return arg instanceof Component c ? c.getString() : String.valueOf(arg);
    }

    @Override
    public String toString() { return getString(); }
}
