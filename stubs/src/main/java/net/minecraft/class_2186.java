// Stand-in for the game (not served by a registry here): the player argument, by name.
package net.minecraft;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class class_2186 {
    public static ArgumentType<String> method_9305() {
        return name -> name;
    }

    /** The online player named by the argument. */
    public static class_3222 method_9315(CommandContext<class_2168> context, String argument) throws CommandSyntaxException {
        String name = context.getArgument(argument, String.class);
        class_3222 player = context.getSource().method_9211().method_3760().byName(name);
        if (player == null) throw new CommandSyntaxException("No online player is named " + name);
        return player;
    }
}
