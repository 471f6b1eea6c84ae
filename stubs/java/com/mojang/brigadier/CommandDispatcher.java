// Stand-in for Brigadier's CommandDispatcher: holds the command tree, parses a typed line, runs it and completes it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, source -> true, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public CommandNode<S> getRoot() { return root; }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = parse.getReader();
        if (reader.canRead()) {
            // Brigadier throws a stored error only when exactly one child failed; here the first
            // recorded error is thrown whenever parsing stopped below the root.
            if (parse.exception != null && parse.node != root) throw parse.exception;
            throw new CommandSyntaxException(parse.node == root ? "Unknown command" : "Incorrect argument for command", reader);
        }
        Command<S> command = parse.getContext().getCommand();
        if (command == null) throw new CommandSyntaxException("Unknown or incomplete command", reader);
        return command.run(parse.getContext());
    }

    public ParseResults<S> parse(String command, S source) {
        StringReader reader = new StringReader(command);
        return parseNodes(root, reader, new CommandContext<>(source, command, Map.of(), null));
    }

    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader reader, CommandContext<S> context) {
        if (!reader.canRead()) return new ParseResults<>(context, node, reader, null);
        StringReader start = new StringReader(reader);
        if (node != root) start.skip();
        ParseResults<S> best = null;
        CommandSyntaxException error = null;
        for (CommandNode<S> child : node.getChildren().stream().sorted(Comparator.comparing(c -> !c.isLiteral())).toList()) {
            if (!child.canUse(context.getSource())) continue;
            StringReader next = new StringReader(start);
            Map<String, Object> arguments = new LinkedHashMap<>(context.getArguments());
            try {
                child.parse(next, arguments);
                if (next.canRead() && next.peek() != ' ') {
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data", next);
                }
            } catch (CommandSyntaxException e) {
                if (error == null) error = e;
                continue;
            }
            ParseResults<S> result = parseNodes(child, next, new CommandContext<>(context.getSource(), context.getInput(), arguments, child.getCommand()));
            // Returns the first child that consumes the whole line; Brigadier tries arguments only
            // when no literal matches, and ranks all candidates.
            if (!result.getReader().canRead()) return result;
            if (best == null || result.getReader().getCursor() > best.getReader().getCursor()) best = result;
        }
        return best != null ? best : new ParseResults<>(context, node, reader, error);
    }

    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        String input = parse.getReader().getString();
        // Completions start after the last space, so a quoted argument containing spaces splits
        // there, unlike Brigadier.
        int split = input.lastIndexOf(' ') + 1;
        ParseResults<S> prefix = parse(input.substring(0, Math.max(0, split - 1)), parse.getContext().getSource());
        SuggestionsBuilder builder = new SuggestionsBuilder(input, split);
        if (prefix.getReader().canRead()) return builder.buildFuture();
        for (CommandNode<S> child : prefix.node.getChildren()) {
            try {
                if (child.canUse(prefix.getContext().getSource())) child.listSuggestions(prefix.getContext(), builder);
            } catch (CommandSyntaxException ignored) {
            }
        }
        return builder.buildFuture();
    }
}
