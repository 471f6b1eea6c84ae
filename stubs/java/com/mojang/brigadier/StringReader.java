// Stand-in for Brigadier's StringReader: a cursor over a command line with word, string and number readers.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public StringReader(StringReader other) {
        this.string = other.string;
        this.cursor = other.cursor;
    }

    public String getString() { return string; }
    public int getCursor() { return cursor; }
    public void setCursor(int cursor) { this.cursor = cursor; }
    public String getRemaining() { return string.substring(cursor); }
    public boolean canRead() { return cursor < string.length(); }
    public char peek() { return string.charAt(cursor); }
    public char read() { return string.charAt(cursor++); }
    public void skip() { cursor++; }

    private static boolean isAllowedInUnquotedString(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
                || c == '_' || c == '-' || c == '.' || c == '+';
    }

    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && isAllowedInUnquotedString(peek())) cursor++;
        return string.substring(start, cursor);
    }

    public String readString() throws CommandSyntaxException {
        if (!canRead() || peek() != '"' && peek() != '\'') return readUnquotedString();
        char quote = read();
        StringBuilder out = new StringBuilder();
        while (canRead()) {
            char c = read();
            if (c == quote) return out.toString();
            // Any character after a backslash is kept; Brigadier accepts only an escaped quote or
            // backslash.
            if (c == '\\' && canRead()) c = read();
            out.append(c);
        }
        throw new CommandSyntaxException("Unclosed quoted string", this);
    }

    private String readNumber() {
        int start = cursor;
        while (canRead() && (Character.isDigit(peek()) || peek() == '.' || peek() == '-' || peek() == '+')) cursor++;
        return string.substring(start, cursor);
    }

    public int readInt() throws CommandSyntaxException {
        int start = cursor;
        String number = readNumber();
        try {
            return Integer.parseInt(number);
        } catch (NumberFormatException e) {
            cursor = start;
            throw new CommandSyntaxException(number.isEmpty() ? "Expected integer" : "Invalid integer '" + number + "'", this);
        }
    }

    public double readDouble() throws CommandSyntaxException {
        int start = cursor;
        String number = readNumber();
        try {
            return Double.parseDouble(number);
        } catch (NumberFormatException e) {
            cursor = start;
            throw new CommandSyntaxException(number.isEmpty() ? "Expected double" : "Invalid double '" + number + "'", this);
        }
    }
}
