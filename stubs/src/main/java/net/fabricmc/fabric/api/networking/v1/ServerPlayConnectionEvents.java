// Stand-in for the Fabric API (not served by a registry here): a player has joined.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

public final class ServerPlayConnectionEvents {
    public static final Event<Join> JOIN = new Event<>();

    public interface Join {
        void onPlayReady(MinecraftServer.Connection handler, PacketSender sender, MinecraftServer server);
    }
}
