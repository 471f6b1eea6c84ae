// Stand-in for Brigadier's CommandNode: a literal or argument node of the command tree with its children.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

public class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> type;
    private final Predicate<S> requirement;
    private final SuggestionProvider<S> suggestions;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private Command<S> command;

    public CommandNode(String name, ArgumentType<?> type, Command<S> command, Predicate<S> requirement, SuggestionProvider<S> suggestions) {
        this.name = name;
        this.type = type;
        this.command = command;
        this.requirement = requirement;
        this.suggestions = suggestions;
    }

    public String getName() { return name; }
    public Command<S> getCommand() { return command; }
    public Collection<CommandNode<S>> getChildren() { return children.values(); }
    public CommandNode<S> getChild(String name) { return children.get(name); }
    public boolean isLiteral() { return type == null; }
    public boolean canUse(S source) { return requirement.test(source); }

    public void addChild(CommandNode<S> node) {
        CommandNode<S> old = children.get(node.name);
        if (old == null) {
            children.put(node.name, node);
            return;
        }
        if (node.command != null) old.command = node.command;
        node.children.values().forEach(old::addChild);
    }

    public void parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException {
        if (type != null) {
            arguments.put(name, type.parse(reader));
            return;
        }
        String input = reader.getString();
        int end = reader.getCursor() + name.length();
        if (!input.startsWith(name, reader.getCursor()) || end < input.length() && input.charAt(end) != ' ') {
            // Fails with this fixed text, whereas Brigadier reports an unmatched literal as
            // "Expected literal" followed by the expected word.
            throw new CommandSyntaxException("Incorrect argument for command", reader);
        }
        reader.setCursor(end);
    }

    public void listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) throws CommandSyntaxException {
        // An argument node without a provider offers nothing, while Brigadier falls back to the
        // argument type's own suggestions, and this ArgumentType has no such method.
        if (type == null && name.toLowerCase().startsWith(builder.getRemaining().toLowerCase())) builder.suggest(name);
        else if (suggestions != null) suggestions.getSuggestions(context, builder);
    }
}
