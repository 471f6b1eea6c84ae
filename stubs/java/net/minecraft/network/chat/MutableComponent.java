// Stand-in for Minecraft's MutableComponent: literal or translatable text with a style and siblings; equal by value.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text, key, fallback;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text, String key, String fallback, Object[] args) {
        this.text = text;
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    @Override
    public String getString() {
        StringBuilder b = new StringBuilder();
        if (text != null) b.append(text);
        else if (fallback != null) {
            String s = fallback;
            for (Object a : args) s = s.replaceFirst("%s", java.util.regex.Matcher.quoteReplacement(str(a)));
            b.append(s);
        } else {
            // With no fallback, the key is printed with each argument after a space; Minecraft
            // looks the key up in the loaded language and, where none has it, shows the key alone.
            b.append(key);
            for (Object a : args) b.append(' ').append(str(a));
        }
        siblings.forEach(c -> b.append(c.getString()));
        return b.toString();
    }

    private static String str(Object o) {
        return o instanceof Component c ? c.getString() : String.valueOf(o);
    }

    @Override
    public List<Component> getSiblings() {
        return siblings;
    }

    @Override
    public MutableComponent copy() {
        MutableComponent c = new MutableComponent(text, key, fallback, args);
        c.style = style;
        c.siblings.addAll(siblings);
        return c;
    }

    public MutableComponent append(Component c) {
        siblings.add(c);
        return this;
    }

    public MutableComponent append(String s) {
        return append(Component.literal(s));
    }

    public MutableComponent withStyle(UnaryOperator<Style> f) {
        style = f.apply(style);
        return this;
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        for (ChatFormatting f : formats) style = style.applyFormat(f);
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent c && java.util.Objects.equals(text, c.text) && java.util.Objects.equals(key, c.key)
                && java.util.Objects.equals(fallback, c.fallback) && java.util.Arrays.equals(args, c.args)
                && siblings.equals(c.siblings) && style.equals(c.style);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(text, key, siblings);
    }

    @Override
    public String toString() {
        return getString();
    }
}
