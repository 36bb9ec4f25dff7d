// Stand-in for Brigadier's ArgumentBuilder: a node of the command tree (here the builders are the tree nodes themselves).
package com.mojang.brigadier.builder;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import com.mojang.brigadier.Command;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final Map<String, ArgumentBuilder<S, ?>> arguments = new LinkedHashMap<>();
    private Command<S> command;
    /**
     * Always true here: there is no requires() to change it, unlike Brigadier's builders.
     */
    private Predicate<S> requirement = s -> true;

    protected abstract T getThis();

    /** Adds a child; a child with the same name as an existing one is merged into it (its command and children added). */
    public T then(ArgumentBuilder<S, ?> argument) {
        ArgumentBuilder<S, ?> existing = arguments.get(nameOf(argument));
        if (existing == null) {
            arguments.put(nameOf(argument), argument);
        } else if (existing != argument) {
            if (argument.command != null) existing.command = argument.command;
            for (ArgumentBuilder<S, ?> child : argument.arguments.values()) existing.then(child);
        }
        return getThis();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    public Collection<ArgumentBuilder<S, ?>> getArguments() { return Collections.unmodifiableCollection(arguments.values()); }

    public Command<S> getCommand() { return command; }

    public Predicate<S> getRequirement() { return requirement; }

    private static String nameOf(ArgumentBuilder<?, ?> node) {
        return node instanceof LiteralArgumentBuilder<?> l ? l.getLiteral() : ((RequiredArgumentBuilder<?, ?>) node).getName();
    }
}
