/*
 * Checks the mod without LuckPerms by what the server prints and by config.json and data.json. It
 * covers the default config, stored data, backfill from the vanilla stat on first join, tick
 * counting and saving, grants through the command template, the playtime subcommands, refresh and
 * reload. A stat value becomes seconds at 20 per second, as 72000 giving 1h 0m 0s shows.
 */
package com.dalratec.playtimerewards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import java.nio.file.Files;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;

/** The mod's jobs on the stand-in server, without LuckPerms. */
class PlaytimeRewardsModTest extends StandInServerTest {
    @Test
    void startWritesDefaultsAndLoadsStoredData() throws Exception {
        run();
        JsonObject config = read("config.json");
        assertEquals("[{\"seconds\":3600,\"group\":\"nomad\",\"prefix\":\"\",\"prefix_priority\":0},"
                + "{\"seconds\":21600,\"group\":\"noble\",\"prefix\":\"\",\"prefix_priority\":0},"
                + "{\"seconds\":86400,\"group\":\"veteran\",\"prefix\":\"\",\"prefix_priority\":0}]",
                config.get("thresholds").toString());

        // Written between two starts, so the second start loads it: Alex's 7200 s appears in top
        // as 2h 0m 0s.
        Files.writeString(DIR.resolve("data.json"),
                "{\"playtimeSeconds\":{\"" + ALEX + "\":7200},\"lastKnownName\":{\"" + ALEX + "\":\"Alex\"}}");
        assertTrue(run("playtime top").contains(" 1. Alex              2h 0m 0s"));

        // A data file cut off mid-object must not stop the next start from answering a command.
        Files.writeString(DIR.resolve("data.json"), "{\"playtimeSeconds\":{\"" + ALEX.substring(0, 9));
        assertTrue(run("playtime ranks").contains("[to Console] Playtime Ranks:"));
    }

    @Test
    void firstJoinBackfillsFromVanillaStatOnly() throws Exception {
        // 72019 / 20 = 3600.95 s, shown as 1h 0m 0s; both lines must read the same, so Alex's
        // later join with 144000 adds nothing.
        String out = run("join Alex 72019", "as Alex /playtime", "join Alex 144000", "as Alex playtime me");
        assertEquals(2, count(out, "[to Alex] Playtime: 1h 0m 0s"));
    }

    @Test
    void ticksCountPlaytimeAndDataIsSavedAtIntervalAndStop() throws Exception {
        config(c -> c.addProperty("save_interval_seconds", 2));
        String seconds = "playtimeSeconds";
        // 39 ticks is just under 2 s, so there is no save yet; the 40th tick makes the first
        // interval save with Alex at 2 s.
        run("join Alex", "join Steve 200", "tick 39",
                (Check) () -> assertFalse(Files.exists(DIR.resolve("data.json"))),
                "tick",
                (Check) () -> assertEquals(2, read("data.json").getAsJsonObject(seconds).get(ALEX).getAsLong()),
                "tick 20");
        assertEquals(3, read("data.json").getAsJsonObject(seconds).get(ALEX).getAsLong());
        // Steve has 200 / 20 = 10 s of backfill plus the same 3 s, which gives 13.
        assertEquals(13, read("data.json").getAsJsonObject(seconds).get(MinecraftServer.uuidOf("Steve").toString()).getAsLong());
    }

    @Test
    void rankCheckGrantsEachReachedGroupOnceThroughTheCommandTemplate() throws Exception {
        config(c -> {
            c.addProperty("command_template", "grant {player} {uuid} {group}");
            c.addProperty("rankup_message", "{player} {group} {hours}:{minutes}:{seconds} {total_seconds}");
        });
        // Alex starts at 3600 s, enough for nomad, yet no grant is expected within these 199
        // ticks.
        assertFalse(run("join Alex 72000", "tick 199").contains("grant"));

        String out = run("join Alex", "tick 400");
        assertEquals(1, count(out, "[to Console] Cannot run 'grant Alex " + ALEX + " nomad'"));
        // The template splits 3619 s as 1:0:19, since 3619 = 3600 + 19.
        assertEquals(1, count(out, "[broadcast] Alex nomad 1:0:19 3619"));
        // No lp command exists on this server, so the refresh the mod issues shows as a Cannot run
        // line, once.
        assertEquals(1, count(out, "[to Console] Cannot run 'lp user " + ALEX + " refresh'"));
        assertEquals(1, count(out, "[to Alex] §7[PlaytimeRewards] Progress saved."));
        assertEquals("[\"nomad\"]", read("data.json").getAsJsonObject("awarded").get(ALEX).toString());

        config(c -> c.addProperty("once_per_group", false));
        // With once_per_group off, the already awarded nomad is granted twice in 400 ticks.
        assertEquals(2, count(run("join Alex", "tick 400"), "nomad 1:0:"));
    }

    @Test
    void playtimeShowsOwnTimeRanksAndLeaderboard() throws Exception {
        config(c -> c.addProperty("leaderboard_default", 2));
        String out = run("join Alex 72000", "join Steve 144000", "join Zoe 20",
                "as Alex /playtime", "as Alex playtime me", "playtime", "as Zoe /playtime ranks",
                "as Zoe /playtime top", "playtime top 3", "as Alex playtime top 0", "as Alex playtime top 51");
        assertEquals(2, count(out, "[to Alex] Playtime: 1h 0m 0s"));
        // The console's bare playtime prints no Playtime: line, so only Alex's two lines count.
        assertEquals(2, count(out, "Playtime: "));
        assertTrue(out.contains("[to Zoe] Playtime Ranks:\n • 1h 0m 0s → nomad\n • 6h 0m 0s → noble\n • 24h 0m 0s → veteran\n"));
        assertTrue(out.contains("[to Zoe] Leaderboard:\n 1. Steve             2h 0m 0s\n 2. Alex              1h 0m 0s\n\n"));
        // join Zoe 20 is 20 / 20 = 1 s; top 3 lists Zoe, while top without a number stops at
        // leaderboard_default, 2.
        assertTrue(out.contains("[to Console] Leaderboard:\n 1. Steve             2h 0m 0s\n 2. Alex              1h 0m 0s\n 3. Zoe               1s\n"));
        // top 0 and top 51 are both rejected by the count argument.
        assertEquals(2, count(out, "[to Alex] Cannot run 'playtime top "));
    }

    @Test
    void refreshGrantsReachedGroupsAgainForPlayersAndOperators() throws Exception {
        String out = run("join Alex 72000", "join Steve", "join Op 0 2", "as Alex /playtime refresh", "playtime refresh",
                "as Steve playtime refresh Alex", "as Steve playtime refreshall",
                "as Op playtime refresh Alex", "as Op playtime refreshall");
        // Only Alex, at 3600 s, reaches nomad; Steve's two tries are refused, and three grants are
        // expected from the other refreshes.
        assertEquals(3, count(out, "parent add nomad"));
        assertEquals(3, count(out, "[to Alex] §7[PlaytimeRewards] Progress saved."));
        assertTrue(out.contains("[to Alex] §7[PlaytimeRewards] Refreshed. Applied 1 group(s)."));
        assertEquals(2, count(out, "[to Steve] Cannot run 'playtime refresh"));
        assertTrue(out.contains("[to Op] [PlaytimeRewards] Refreshed Alex. Applied 1 group(s)."));
        assertTrue(out.contains("[to Alex] §7[PlaytimeRewards] Your ranks were refreshed. Applied 1 group(s)."));
        assertTrue(out.contains("[to Op] [PlaytimeRewards] Refreshed 3 players. Applied 1 group(s)."));
        assertTrue(out.contains("[broadcast] §7[PlaytimeRewards] Refreshed 3 players. Applied 1 group(s)."));
        assertFalse(out.contains("ranked up"));

        config(c -> {
            c.addProperty("refresh_suppress_broadcast", false);
            c.addProperty("refresh_broadcast_rankup", true);
        });
        assertTrue(run("join Alex", "as Alex playtime refresh").contains("[broadcast] §aAlex ranked up to §6nomad§a! (1h 0m)"));
    }

    @Test
    void reloadUsesEditedThresholds() throws Exception {
        // Zoe has 1200 / 20 = 60 s, under nomad's 3600 s until the check lowers the threshold to
        // 60 and the reload applies it, so only the later 200 ticks grant.
        String out = run("join Zoe 1200", "tick 200",
                (Check) () -> config(c -> c.getAsJsonArray("thresholds").get(0).getAsJsonObject().addProperty("seconds", 60)),
                "playtime reload", "playtime ranks", "tick 200");
        assertTrue(out.contains("[to Console] Playtime Rewards config reloaded."));
        assertTrue(out.contains(" • 1m 0s → nomad"));
        assertEquals(1, count(out, "parent add nomad"));
    }
}
