// Stand-in for Minecraft's TagParser: a small SNBT reader.
package net.minecraft.nbt;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class TagParser {
    private final String s;
    private int i;

    private TagParser(String s) {
        this.s = s;
    }

    public static CompoundTag parseCompoundFully(String text) throws CommandSyntaxException {
        TagParser p = new TagParser(text);
        if (!(p.value() instanceof CompoundTag tag)) throw p.error("Expected compound");
        p.skip();
        if (p.i < text.length()) throw p.error("Trailing data");
        return tag;
    }

    private CommandSyntaxException error(String message) {
        return new CommandSyntaxException(message + " at position " + i + ": " + s);
    }

    private void skip() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
    }

    private boolean eat(char c) {
        skip();
        if (i < s.length() && s.charAt(i) == c) {
            i++;
            return true;
        }
        return false;
    }

    private void expect(char c) throws CommandSyntaxException {
        if (!eat(c)) throw error("Expected '" + c + "'");
    }

    private Tag value() throws CommandSyntaxException {
        skip();
        if (eat('{')) {
            CompoundTag tag = new CompoundTag();
            if (!eat('}')) {
                do {
                    String key = string();
                    expect(':');
                    tag.put(key, value());
                } while (eat(','));
                expect('}');
            }
            return tag;
        }
        if (eat('[')) {
            ListTag list = new ListTag();
            // The B;, I; and L; array prefixes are only skipped, so an SNBT array comes out as a
            // plain list tag of its elements, while Minecraft gives byte, int and long array tags.
            if (s.startsWith(";", i + 1) && "BIL".indexOf(s.charAt(i)) >= 0) i += 2;
            if (!eat(']')) {
                do list.add(value()); while (eat(','));
                expect(']');
            }
            return list;
        }
        skip();
        boolean quoted = i < s.length() && (s.charAt(i) == '"' || s.charAt(i) == '\'');
        String text = string();
        return quoted ? new StringTag(text) : scalar(text);
    }

    private String string() throws CommandSyntaxException {
        skip();
        if (i >= s.length()) throw error("Expected value");
        char q = s.charAt(i);
        StringBuilder b = new StringBuilder();
        if (q == '"' || q == '\'') {
            for (i++; i < s.length() && s.charAt(i) != q; i++) b.append(s.charAt(i) == '\\' ? s.charAt(++i) : s.charAt(i));
            if (i++ >= s.length()) throw error("Unclosed string");
            return b.toString();
        }
        while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || "_-.+".indexOf(s.charAt(i)) >= 0)) b.append(s.charAt(i++));
        if (b.isEmpty()) throw error("Expected value");
        return b.toString();
    }

    private static Tag scalar(String t) {
        if (t.equals("true") || t.equals("false")) return new NumericTag((byte) (t.equals("true") ? 1 : 0));
        try {
            String n = t.substring(0, t.length() - 1);
            return new NumericTag(switch (Character.toLowerCase(t.charAt(t.length() - 1))) {
                case 'b' -> Byte.parseByte(n);
                case 's' -> Short.parseShort(n);
                case 'l' -> Long.parseLong(n);
                case 'f' -> Float.parseFloat(n);
                case 'd' -> Double.parseDouble(n);
                default -> t.matches("-?\\d+") ? (Number) Integer.parseInt(t) : Double.parseDouble(t);
            });
        } catch (NumberFormatException e) {
            return new StringTag(t);
        }
    }
}
