// Stand-in for the game server with the Fabric loader (not served by a registry here): it loads the
// mods named by fabric.mod.json, fires their events, and takes console lines from standard input.
// Started with --luckperms, it loads the LuckPerms stand-in before the mods.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.luckperms.api.StandInLuckPerms;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

public class MinecraftServer {
    private final PlayerList players = new PlayerList();
    private final class_2170 commands = new class_2170();
    private final class_2168 console = new class_2168(this, null, 4);

    public PlayerList method_3760() {
        return players;
    }

    public class_2170 method_3734() {
        return commands;
    }

    public class_2168 method_3739() {
        return console;
    }

    /**
     * Console lines: {@code join NAME [PLAY_TIME_TICKS [PERMISSION_LEVEL]]}, {@code tick [N]},
     * {@code as NAME COMMAND}, {@code stop}; any other line is a command run by the console.
     */
    public static void main(String[] args) throws Exception {
        run(args, new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    }

    public static void run(String[] args, BufferedReader input) throws Exception {
        Event.clearAll();
        if (List.of(args).contains("--luckperms")) StandInLuckPerms.load();
        else StandInLuckPerms.unload();
        MinecraftServer server = new MinecraftServer();
        try (Reader manifest = new InputStreamReader(
                MinecraftServer.class.getClassLoader().getResource("fabric.mod.json").openStream(), StandardCharsets.UTF_8)) {
            for (JsonElement entrypoint : JsonParser.parseReader(manifest).getAsJsonObject()
                    .getAsJsonObject("entrypoints").getAsJsonArray("main")) {
                ((ModInitializer) Class.forName(entrypoint.getAsString()).getDeclaredConstructor().newInstance()).onInitialize();
            }
        }
        // Registry access and environment are passed as null here, while the game hands both to
        // each command callback.
        CommandRegistrationCallback.EVENT.fire(callback -> callback.register(server.commands.dispatcher, null, null));
        ServerLifecycleEvents.SERVER_STARTED.fire(listener -> listener.onServerStarted(server));
        String line;
        while ((line = input.readLine()) != null && !line.trim().equals("stop")) {
            if (!line.isBlank()) server.handle(line.trim());
        }
        // Only SERVER_STOPPING fires at shutdown, unlike the game, which also fires
        // SERVER_STOPPED; SERVER_STARTING never fires here either.
        ServerLifecycleEvents.SERVER_STOPPING.fire(listener -> listener.onServerStopping(server));
    }

    /** The UUID a player name gets here, the same at each join. */
    public static UUID uuidOf(String name) {
        return UUID.nameUUIDFromBytes(("player:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private void handle(String line) {
        String[] words = line.split("\\s+", 3);
        switch (words[0]) {
            case "join" -> {
                String[] numbers = line.split("\\s+");
                class_3222 player = new class_3222(uuidOf(words[1]), words[1],
                        numbers.length > 2 ? Integer.parseInt(numbers[2]) : 0,
                        numbers.length > 3 ? Integer.parseInt(numbers[3]) : 0);
                players.online.removeIf(p -> p.method_5667().equals(player.method_5667()));
                players.online.add(player);
                ServerPlayConnectionEvents.JOIN.fire(listener -> listener.onPlayReady(new Connection(player), null, this));
            }
            case "tick" -> {
                for (int i = words.length > 1 ? Integer.parseInt(words[1]) : 1; i > 0; i--) {
                    // Ticks run only when a tick line asks for them and fire just END_SERVER_TICK,
                    // while the game ticks on its own about twenty times a second and fires
                    // START_SERVER_TICK too.
                    ServerTickEvents.END_SERVER_TICK.fire(listener -> listener.onEndTick(this));
                }
            }
            case "as" -> {
                class_3222 player = words.length > 2 ? players.byName(words[1]) : null;
                if (player == null) console.send(class_2561.method_43470("No online player for: " + line));
                else commands.method_44252(new class_2168(this, player, player.permissionLevel), words[2]);
            }
            default -> commands.method_44252(console, line);
        }
    }

    public static final class PlayerList {
        private final List<class_3222> online = new ArrayList<>();

        public List<class_3222> method_14571() {
            return online;
        }

        public void method_43514(class_2561 message, boolean overlay) {
            // The overlay flag is ignored and no player receives the message, whereas the game
            // sends it to each online player.
            System.out.println("[broadcast] " + message.getString());
        }

        public class_3222 byName(String name) {
            return online.stream().filter(p -> p.method_5477().getString().equals(name)).findFirst().orElse(null);
        }
    }

    /** A player's connection, as the JOIN event hands it on. */
    public record Connection(class_3222 player) {
        public class_3222 method_32311() {
            return player;
        }
    }
}
