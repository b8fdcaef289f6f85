// Stand-in for Brigadier (not served by a registry here): a node that parses a named argument.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class RequiredArgumentBuilder<S, T> extends ArgumentBuilder<S> {
    private final ArgumentType<T> type;

    public RequiredArgumentBuilder(String name, ArgumentType<T> type) {
        super(name);
        this.type = type;
    }

    @Override
    public boolean parse(String word, CommandContext<S> context) throws CommandSyntaxException {
        context.putArgument(name, type.parse(word));
        return true;
    }
}
