// Stand-in for Brigadier's ParseResults: how far a command line parsed, the context reached and the first error.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

public class ParseResults<S> {
    private final CommandContext<S> context;
    final CommandNode<S> node;
    private final StringReader reader;
    final CommandSyntaxException exception;

    ParseResults(CommandContext<S> context, CommandNode<S> node, StringReader reader, CommandSyntaxException exception) {
        this.context = context;
        this.node = node;
        this.reader = reader;
        this.exception = exception;
    }

    public CommandContext<S> getContext() { return context; }
    public StringReader getReader() { return reader; }
}
