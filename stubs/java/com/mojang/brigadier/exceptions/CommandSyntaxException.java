// Stand-in for Brigadier's CommandSyntaxException: a parse or command error with the input position it arose at.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.StringReader;

/**
 * Keeps the reader's text and cursor; getMessage then appends the position and up to ten
 * characters before the cursor, as Brigadier does.
 */
public class CommandSyntaxException extends Exception {
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) {
        this(message, null);
    }

    public CommandSyntaxException(String message, StringReader reader) {
        super(message, null, false, false);
        this.input = reader == null ? null : reader.getString();
        this.cursor = reader == null ? -1 : reader.getCursor();
    }

    @Override
    public String getMessage() {
        if (input == null) return super.getMessage();
        int start = Math.max(0, cursor - 10);
        return super.getMessage() + " at position " + cursor + ": " + (start > 0 ? "..." : "") + input.substring(start, cursor) + "<--[HERE]";
    }
}
