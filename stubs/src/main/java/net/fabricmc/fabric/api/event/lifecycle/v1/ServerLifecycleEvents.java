// Stand-in for the Fabric API (not served by a registry here): the server stopping.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleEvents {
    public static final Event<ServerStopping> SERVER_STOPPING = new Event<>();

    public interface ServerStopping {
        void onServerStopping(MinecraftServer server);
    }
}
