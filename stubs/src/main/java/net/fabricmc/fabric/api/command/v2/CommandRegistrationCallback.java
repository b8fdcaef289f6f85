// Stand-in for the Fabric API (not served by a registry here): the time to register commands.
package net.fabricmc.fabric.api.command.v2;

import com.mojang.brigadier.CommandDispatcher;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_2168;

public interface CommandRegistrationCallback {
    Event<CommandRegistrationCallback> EVENT = new Event<>();

    /** The stand-in server has no registries or environments to hand on: both are null. */
    void register(CommandDispatcher<class_2168> dispatcher, Object registryAccess, Object environment);
}
