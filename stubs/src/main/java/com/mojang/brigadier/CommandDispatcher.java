// Stand-in for Brigadier (not served by a registry here): the command tree and its parser.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S>> roots = new ArrayList<>();

    public void register(ArgumentBuilder<S> command) {
        roots.add(command);
    }

    /**
     * Walks the tree one word at a time. A node whose requirement fails for the source is skipped
     * as if it were absent; an argument that does not parse gives its own error.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        CommandContext<S> context = new CommandContext<>(source);
        List<ArgumentBuilder<S>> candidates = roots;
        ArgumentBuilder<S> node = null;
        for (String word : input.trim().split("\\s+")) {
            ArgumentBuilder<S> matched = null;
            CommandSyntaxException failure = new CommandSyntaxException("Unknown command or argument: " + word);
            for (ArgumentBuilder<S> child : candidates) {
                if (!child.requirement.test(source)) continue;
                try {
                    if (child.parse(word, context)) {
                        matched = child;
                        break;
                    }
                } catch (CommandSyntaxException e) {
                    failure = e;
                }
            }
            if (matched == null) throw failure;
            node = matched;
            candidates = node.children;
        }
        if (node.command == null) throw new CommandSyntaxException("Incomplete command: " + input.trim());
        return node.command.run(context);
    }
}
