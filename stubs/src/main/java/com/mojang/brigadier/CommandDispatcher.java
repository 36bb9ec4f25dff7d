// Stand-in for Brigadier's CommandDispatcher: holds the command tree, parses a command line against it and runs the command.
package com.mojang.brigadier;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Parsing walks the tree word by word: at each node the children the source may use (requires) are tried, literals
 * first; words are separated by single spaces. The node reached at the end of the line must have a command.
 */
public class CommandDispatcher<S> {
    private final LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("");

    /** Adds a top-level command (merged with an existing one of the same name). */
    public void register(LiteralArgumentBuilder<S> command) {
        root.then(command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new LinkedHashMap<>();
        ArgumentBuilder<S, ?> node = root;
        while (reader.canRead()) {
            if (node != root) {
                if (reader.peek() != ' ') {
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data");
                }
                reader.skip();
            }
            ArgumentBuilder<S, ?> next = parseChild(node, reader, source, arguments);
            if (next == null) {
                throw new CommandSyntaxException(node == root
                        ? "Unknown or incomplete command, see below for error" : "Incorrect argument for command");
            }
            node = next;
        }
        Command<S> command = node.getCommand();
        if (node == root || command == null) {
            throw new CommandSyntaxException("Unknown or incomplete command, see below for error");
        }
        return command.run(new CommandContext<>(source, arguments));
    }

    /** The child matching the text at the cursor (cursor moved past it), or null; rethrows an argument's parse error if nothing matched. */
    private ArgumentBuilder<S, ?> parseChild(ArgumentBuilder<S, ?> node, StringReader reader, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        int start = reader.getCursor();
        for (ArgumentBuilder<S, ?> child : node.getArguments()) {
            if (child instanceof LiteralArgumentBuilder<?> literal && child.getRequirement().test(source)) {
                String word = literal.getLiteral();
                String rest = reader.getRemaining();
                if (rest.startsWith(word) && (rest.length() == word.length() || rest.charAt(word.length()) == ' ')) {
                    reader.setCursor(start + word.length());
                    return child;
                }
            }
        }
        CommandSyntaxException error = null;
        // The first argument child whose parse ends at a space or at the end of the line wins;
        // Brigadier tries every relevant child and keeps the best parse.
        for (ArgumentBuilder<S, ?> child : node.getArguments()) {
            if (child instanceof RequiredArgumentBuilder<?, ?> argument && child.getRequirement().test(source)) {
                try {
                    Object value = argument.getType().parse(reader);
                    if (reader.getCursor() > start && (!reader.canRead() || reader.peek() == ' ')) {
                        arguments.put(argument.getName(), value);
                        return child;
                    }
                } catch (CommandSyntaxException e) {
                    if (error == null) error = e;
                }
                reader.setCursor(start);
            }
        }
        if (error != null) throw error;
        return null;
    }
}
