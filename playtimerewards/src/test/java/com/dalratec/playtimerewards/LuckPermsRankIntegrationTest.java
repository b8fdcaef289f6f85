/*
 * Checks the LuckPerms path by searching the save lines that LuckPerms prints: each threshold
 * group is prepared with its prefix, players get their groups through LuckPerms with no parent add
 * command, and with group creation off nothing is saved. Each run passes LUCKPERMS as the server
 * arguments.
 */
package com.dalratec.playtimerewards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import java.util.List;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;

/** The rank integration, with the LuckPerms stand-in loaded at start. */
class LuckPermsRankIntegrationTest extends StandInServerTest {
    static final String[] LUCKPERMS = {"--luckperms"};

    /**
     * Sets prefix and prefix_priority on the threshold at that index of the thresholds array; an
     * index past its end makes get throw.
     */
    static void prefix(JsonObject config, int threshold, String prefix, int priority) {
        JsonObject t = config.getAsJsonArray("thresholds").get(threshold).getAsJsonObject();
        t.addProperty("prefix", prefix);
        t.addProperty("prefix_priority", priority);
    }

    @Test
    void groupsArePreparedWithTheirPrefixes() throws Exception {
        config(c -> prefix(c, 0, "[Nomad] ", 10));
        String out = run(LUCKPERMS,
                (Check) () -> config(c -> prefix(c, 0, "[N2]", 5)), "playtime reload", "join Alex 72000");
        assertTrue(out.contains("[LuckPerms] Saved group nomad: [prefix.10.[Nomad] ]"));
        assertTrue(out.contains("[LuckPerms] Saved group noble: []"));
        assertTrue(out.contains("[LuckPerms] Saved group veteran: []"));
        assertTrue(out.contains("[LuckPerms] Saved group nomad: [prefix.5.[N2]]"));
        assertTrue(out.contains("[LuckPerms] Saved user " + ALEX + ": [group.default, group.nomad]"));
    }

    @Test
    void joinAndRefreshKeepTheHighestReachedGroupAlone() throws Exception {
        String out = run(LUCKPERMS, "join Alex 504000", "join Steve", "tick 200", "join Alex", "as Alex /playtime refresh");
        assertFalse(out.contains("parent add"));
        // 504000 / 20 = 25200 s = 7 h, which is past noble (6 h) but short of veteran (24 h). In
        // the expected order, synced lists hold noble alone beside default, granted lists add
        // nomad, and the last save is synced.
        String synced = "[group.default, group.noble]", granted = "[group.default, group.noble, group.nomad]";
        assertEquals(List.of(synced, granted, granted, synced, granted, granted, synced), out.lines()
                .filter(line -> line.startsWith("[LuckPerms] Saved user " + ALEX))
                .map(line -> line.substring(line.indexOf(": ") + 2)).toList());
        assertTrue(out.contains("Synced LuckPerms playtime group for " + ALEX + " -> noble"));
        assertTrue(out.contains("Saved user " + MinecraftServer.uuidOf("Steve") + ": [group.default]"));
    }

    @Test
    void missingGroupsAreNotCreatedWhenTurnedOff() throws Exception {
        config(c -> c.addProperty("luckperms_create_missing_groups", false));
        String out = run(LUCKPERMS, "join Alex 504000");
        assertTrue(out.contains("Could not prepare LuckPerms groups: LuckPerms group does not exist: "));
        assertTrue(out.contains("Could not sync LuckPerms rank for " + ALEX + ": LuckPerms group does not exist: noble"));
        assertFalse(out.contains("[LuckPerms] Saved"));
    }
}
