// Stand-in for Brigadier (not served by a registry here): a node matched by its literal name.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.context.CommandContext;

public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S> {
    public LiteralArgumentBuilder(String literal) {
        super(literal);
    }

    @Override
    public boolean parse(String word, CommandContext<S> context) {
        return word.equals(name);
    }
}
