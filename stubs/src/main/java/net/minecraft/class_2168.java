// Stand-in for the game (not served by a registry here): who runs a command, a player or the console.
package net.minecraft;

import java.util.function.Supplier;
import net.minecraft.server.MinecraftServer;

public class class_2168 {
    private final MinecraftServer server;
    private final class_3222 player;
    private final int permissionLevel;

    public class_2168(MinecraftServer server, class_3222 player, int permissionLevel) {
        this.server = server;
        this.player = player;
        this.permissionLevel = permissionLevel;
    }

    public MinecraftServer method_9211() {
        return server;
    }

    /** The player behind this source, or null for the console. */
    public class_3222 method_44023() {
        return player;
    }

    public boolean method_9259(int level) {
        return permissionLevel >= level;
    }

    public void method_9226(Supplier<class_2561> message, boolean broadcastToOps) {
        send(message.get());
    }

    public void send(class_2561 message) {
        if (player != null) player.method_7353(message, false);
        else System.out.println("[to Console] " + message.getString());
    }
}
