// Stand-in for the game (not served by a registry here): an online player.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class class_3222 {
    private final UUID id;
    private final String name;
    public final int permissionLevel;
    private final Stats stats = new Stats();

    public class_3222(UUID id, String name, int playTimeTicks, int permissionLevel) {
        this.id = id;
        this.name = name;
        this.permissionLevel = permissionLevel;
        stats.values.put(class_3468.field_15419.method_14956(class_3468.field_15417), playTimeTicks);
    }

    public UUID method_5667() {
        return id;
    }

    public class_2561 method_5477() {
        return class_2561.method_43470(name);
    }

    /**
     * The overlay flag is ignored and the text only goes to standard output, whereas the game
     * shows an overlay message above the hotbar.
     */
    public void method_7353(class_2561 message, boolean overlay) {
        System.out.println("[to " + name + "] " + message.getString());
    }

    public Stats method_14248() {
        return stats;
    }

    /** The player's statistics, by the keys class_3468 gives. */
    public static final class Stats {
        private final Map<String, Integer> values = new HashMap<>();

        public int method_15025(String stat) {
            return values.getOrDefault(stat, 0);
        }
    }
}
