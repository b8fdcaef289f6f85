/*
 * Counts each online player's playtime in seconds, grants permission groups as configured
 * thresholds are reached, and keeps its state as JSON under config/playtime-rewards. onInitialize
 * loads config and data, hooks LuckPerms by reflection, then registers join, tick, lifecycle and
 * command callbacks, and all later work runs from those callbacks. The join handler and the tick
 * counter feed playtimeSeconds. Periodic checks and the refresh commands call ensureThresholds,
 * which grants through LuckPerms or a console command. syncRank hands only the highest reached
 * group to rankIntegration. The dirty flag ties counting and granting to saveData, so the data
 * file is written after changes.
 */
package com.dalratec.playtimerewards;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3468;
import net.minecraft.server.MinecraftServer;

/**
 * Instance state is shared by the join, tick, lifecycle and command callbacks; the maps are
 * concurrent, while config and tickCounter are plain fields.
 */
public class PlaytimeRewardsMod implements ModInitializer {
    /**
     * Also names the config directory, so config and data live in config/playtime-rewards.
     */
    public static final String MOD_ID = "playtime-rewards";

    // ----- Config model -----
    static class Config {
        /**
         * One reward tier: seconds is compared with accumulated playtime using >=, group is both
         * the granted name and the key stored in awarded, and prefix and prefix_priority only
         * reach LuckPermsGroupSettings through managedGroups.
         */
        static class Threshold {
            public long seconds;   // e.g., 3600 = 1 hour
            public String group;   // e.g., "nomad"
            public String prefix = "";   // LuckPerms prefix of the group; empty for none
            public int prefix_priority;
        }

        /**
         * Converted to ticks as seconds * 20 and clamped to at least 20 ticks, so 60 saves every
         * 1200 ticks and 0 or a negative value every 20 ticks.
         */
        public int save_interval_seconds = 60;
        /**
         * Same tick conversion as the save interval: 10 gives a reward check every 200 ticks.
         */
        public int check_interval_seconds = 10;
        /**
         * Used when /playtime top has no count; unlike the count argument it is not bounded to
         * 1..50.
         */
        public int leaderboard_default = 10;
        /**
         * {player}, {uuid} and {group} are substituted; it runs only when the LuckPerms grant is
         * unavailable or returns false.
         */
        public String command_template = "lp user {uuid} parent add {group}";
        /**
         * Run after every successful grant with the same three placeholders; an exception from one
         * command is ignored and the rest still run.
         */
        public List<String> post_grant_commands = new ArrayList<>();
        /**
         * Gates both the immediate save after a grant and the player progress message.
         */
        public boolean save_on_award = true;
        /**
         * When true, periodic checks skip groups already in awarded; refresh mode ignores this and
         * grants every reached threshold again.
         */
        public boolean once_per_group = true;
        public boolean broadcast_rankup = true;
        /**
         * {hours} and {minutes} come from total playtime at grant time, so 3725 seconds prints 1h
         * 2m.
         */
        public String rankup_message = "§a{player} ranked up to §6{group}§a! ({hours}h {minutes}m)";
        public boolean player_progress_message_enabled = true; // toggle the player’s progress note
        public String player_progress_message = "§7[PlaytimeRewards] Progress saved.";

        // refresh-specific toggles
        public boolean refresh_suppress_broadcast = true;   // suppress public message on refresh/refreshall
        /**
         * Has effect only while refresh_suppress_broadcast is false.
         */
        public boolean refresh_broadcast_rankup = false;    // if true, allow public message for refresh too
        public boolean refresh_player_progress_message = true; // allow player note on refresh
        /**
         * Passed to rankIntegration both when groups are prepared at server start and on every
         * sync.
         */
        public boolean luckperms_create_missing_groups = true;

        /**
         * syncRank picks the largest reached seconds regardless of order, but ensureThresholds
         * grants, broadcasts and saves in list order.
         */
        public List<Threshold> thresholds = new ArrayList<>();

        /**
         * Used when the config file is missing, parses to null or cannot be read; the three
         * defaults are 1, 6 and 24 hours.
         */
        static Config defaultConfig() {
            Config c = new Config();
            c.post_grant_commands.add("lp user {uuid} refresh");
            c.thresholds.add(th(3600,  "nomad"));
            c.thresholds.add(th(21600, "noble"));
            c.thresholds.add(th(86400, "veteran"));
            return c;
        }
        /**
         * Leaves prefix empty and prefix_priority at 0.
         */
        private static Threshold th(long s, String g){ Threshold t=new Threshold(); t.seconds=s; t.group=g; return t; }
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    // ----- Paths / state -----
    private Path cfgDir, cfgFile, dataFile;
    /**
     * Replaced wholesale by reload; callbacks read config fields on each use, so new values apply
     * from the next tick or command.
     */
    private Config config;
    /**
     * Seconds per UUID, kept for offline players too, which is why the leaderboard can list them.
     */
    private final Map<UUID, Long> playtimeSeconds = new ConcurrentHashMap<>();
    /**
     * Groups granted per UUID, compared by exact config spelling; once_per_group reads this set.
     */
    private final Map<UUID, Set<String>> awarded = new ConcurrentHashMap<>();
    private final Map<UUID, String> lastKnownName = new ConcurrentHashMap<>(); // for leaderboard
    /**
     * Persisted, so the vanilla backfill runs once per UUID across restarts.
     */
    private final Set<UUID> backfilled = ConcurrentHashMap.newKeySet(); // players we've backfilled once
    /**
     * Server ticks since initialization; counting, checks and saves all fire on multiples of it.
     */
    private long tickCounter = 0L;
    /**
     * Cleared only when saveData returns true, so a failed write is retried at the next save
     * interval.
     */
    private volatile boolean dirty = false;   // track unsaved changes
    /**
     * Null means grants fall back to command_template.
     */
    private Object luckPermsApi = null;
    /**
     * Stays NOOP unless tryHookLuckPerms finds the LuckPerms provider class.
     */
    private RankIntegration rankIntegration = RankIntegration.NOOP;

    @Override
    public void onInitialize() {
        // Relative to the working directory.
        cfgDir = Path.of("config", MOD_ID);
        cfgFile = cfgDir.resolve("config.json");
        dataFile = cfgDir.resolve("data.json");
        // A failure here is ignored because saveConfig and saveData create the directory again
        // before writing.
        try { Files.createDirectories(cfgDir); } catch (IOException ignored) {}
        // Config must be loaded before the callbacks run, since the tick, join and command
        // handlers read it directly.
        loadOrCreateConfig();
        loadData();
        tryHookLuckPerms();

        // Track logins: backfill once from vanilla stats
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            class_3222 p = handler.method_32311();
            UUID id = p.method_5667();
            lastKnownName.put(id, p.method_5477().getString());
            // Backfill keeps the larger of stored and vanilla seconds: stored 500 and vanilla 7200
            // give 7200, stored 9000 and vanilla 7200 keep 9000.
            if (!backfilled.contains(id)) {
                long base = readVanillaPlaytimeSeconds(p);
                long current = playtimeSeconds.getOrDefault(id, 0L);
                playtimeSeconds.put(id, Math.max(current, base)); // ensure never lower than vanilla
                backfilled.add(id);
                dirty = true; // mark dirty since we added new data
            }
            // Runs on every join, not only the first, so the rank integration matches current
            // playtime; it does not record anything in awarded.
            syncRank(id);
        });

        // Each tick: count +1 sec per online player every 20 ticks. Also periodic rank checks & saves.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // The server runs 20 ticks per second, so every 20th tick counts as one second of
            // playtime.
            tickCounter++;

            if (tickCounter % 20L == 0L) {
                for (class_3222 p : server.method_3760().method_14571()) {
                    // merge starts an unseen UUID at 1 or adds 1 to its total.
                    playtimeSeconds.merge(p.method_5667(), 1L, Long::sum);
                    lastKnownName.put(p.method_5667(), p.method_5477().getString());
                }
                // Set on every counted second, even with nobody online, so saves follow the save
                // interval.
                dirty = true; // mark dirty because playtime changed
            }

            // Recomputed each tick so a reloaded interval applies at once.
            long checkTicks = Math.max(20L, config.check_interval_seconds * 20L);
            // Non-refresh mode: once_per_group and broadcast_rankup govern these grants.
            if (tickCounter % checkTicks == 0L) checkRewards(server, false);

            long saveTicks = Math.max(20L, config.save_interval_seconds * 20L);
            // Assigning the negated result keeps dirty true when the write fails.
            if (dirty && (tickCounter % saveTicks == 0L)) { dirty = !saveData(); } // only save when dirty
        });

        // Prepares every threshold group once the server has started.
        ServerLifecycleEvents.SERVER_STARTED.register(s ->
                rankIntegration.prepareGroups(managedGroups(), config.luckperms_create_missing_groups));

        // Save on shutdown
        ServerLifecycleEvents.SERVER_STOPPING.register(s -> saveData());

        // ---------- Commands ----------
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            // The player form of refresh, refreshall and reload are guarded by requires(src ->
            // src.method_9259(2)); the bare command, me, ranks, top and self refresh have no such
            // check.
            dispatcher.register(
                    class_2170.method_9247("playtime")
                            .executes(ctx -> showSelf(ctx.getSource()))
                            .then(class_2170.method_9247("me").executes(ctx -> showSelf(ctx.getSource())))
                            .then(class_2170.method_9247("ranks").executes(ctx -> {
                                StringBuilder sb = new StringBuilder("Playtime Ranks:\n");
                                for (Config.Threshold t : config.thresholds) {
                                    // Config order is kept; 21600 seconds prints as "6h 0m 0s →
                                    // noble".
                                    sb.append(" • ").append(formatDuration(t.seconds)).append(" → ").append(t.group).append("\n");
                                }
                                ctx.getSource().method_9226(() -> class_2561.method_43470(sb.toString()), false);
                                return 1;
                            }))
                            .then(class_2170.method_9247("top")
                                    .executes(ctx -> { sendTop(ctx.getSource(), config.leaderboard_default); return 1; })
                                    .then(class_2170.method_9244("count", IntegerArgumentType.integer(1, 50))
                                            .executes(ctx -> {
                                                // Already bounded to 1..50 by the argument type.
                                                int count = IntegerArgumentType.getInteger(ctx, "count");
                                                sendTop(ctx.getSource(), count);
                                                return 1;
                                            })
                                    )
                            )
                            .then(class_2170.method_9247("refresh")
                                    .executes(ctx -> {
                                        class_3222 me = ctx.getSource().method_44023();
                                        // Returns 0 when the source has no player.
                                        if (me == null) return 0;
                                        int applied = refreshForPlayer(ctx.getSource().method_9211(), me, config.refresh_suppress_broadcast);
                                        me.method_7353(class_2561.method_43470("§7[PlaytimeRewards] Refreshed. Applied " + applied + " group(s)."), false);
                                        return 1;
                                    })
                                    .then(class_2170.method_9244("player", class_2186.method_9305())
                                            .requires(src -> src.method_9259(2))
                                            .executes(ctx -> {
                                                class_3222 target = class_2186.method_9315(ctx, "player");
                                                int applied = refreshForPlayer(ctx.getSource().method_9211(), target, config.refresh_suppress_broadcast);
                                                ctx.getSource().method_9226(() -> class_2561.method_43470("[PlaytimeRewards] Refreshed " + target.method_5477().getString() + ". Applied " + applied + " group(s)."), false);
                                                target.method_7353(class_2561.method_43470("§7[PlaytimeRewards] Your ranks were refreshed. Applied " + applied + " group(s)."), false);
                                                return 1;
                                            })
                                    )
                            )
                            .then(class_2170.method_9247("refreshall")
                                    .requires(src -> src.method_9259(2))
                                    .executes(ctx -> {
                                        // Counts players visited and sums the groups each refresh
                                        // applied.
                                        int total = 0; int players = 0;
                                        for (class_3222 p : ctx.getSource().method_9211().method_3760().method_14571()) {
                                            players++;
                                            total += refreshForPlayer(ctx.getSource().method_9211(), p, config.refresh_suppress_broadcast);
                                        }
                                        // Effectively final copies so the feedback lambda can
                                        // capture them.
                                        int pFinal = players; int tFinal = total;
                                        ctx.getSource().method_9226(() -> class_2561.method_43470("[PlaytimeRewards] Refreshed " + pFinal + " players. Applied " + tFinal + " group(s)."), false);
                                        // The same summary also goes to every player on the
                                        // server.
                                        ctx.getSource().method_9211().method_3760().method_43514(
                                                class_2561.method_43470("§7[PlaytimeRewards] Refreshed " + pFinal + " players. Applied " + tFinal + " group(s)."), false);
                                        return 1;
                                    })
                            )
                            .then(class_2170.method_9247("reload")
                                    .requires(src -> src.method_9259(2))
                                    .executes(ctx -> {
                                        // Only the config is reread; playtime, awarded and the
                                        // other stored data stay as they are.
                                        loadOrCreateConfig();
                                        ctx.getSource().method_9226(() -> class_2561.method_43470("Playtime Rewards config reloaded."), false);
                                        return 1;
                                    })
                            )
            );
        });
    }

    // ---------- Vanilla stat backfill ----------
    private long readVanillaPlaytimeSeconds(class_3222 player) {
        try {
            // Vanilla play-time stat, counted in ticks
            var stats = player.method_14248();
            int ticks = stats.method_15025(class_3468.field_15419.method_14956(class_3468.field_15417)); // 1 tick = 1/20s
            // Integer division truncates, so 72030 ticks give 3601 seconds; Math.max keeps a
            // negative stat at 0.
            return Math.max(0, ticks / 20L);
        } catch (Exception e) {
            // Any failure yields 0, and the Math.max in the join handler then keeps the stored
            // value.
            return 0L;
        }
    }

    // ---------- Rank checks ----------
    private void checkRewards(MinecraftServer server, boolean refreshMode) {
        // Only online players are checked, and they are the only ones whose playtime grows.
        for (class_3222 p : server.method_3760().method_14571()) {
            ensureThresholds(server, p, refreshMode);
        }
    }

    /**
     * Refresh mode ignores once_per_group, then syncRank aligns the integration; returns the
     * number of grants that succeeded.
     */
    private int refreshForPlayer(MinecraftServer server, class_3222 p, boolean suppressBroadcast) {
        int applied = ensureThresholds(server, p, true, suppressBroadcast);
        syncRank(p.method_5667());
        return applied;
    }

    // Managed groups keyed by trimmed lowercase name, as the rank integration requires.
    private Map<String, LuckPermsGroupSettings> managedGroups() {
        Map<String, LuckPermsGroupSettings> groups = new HashMap<>();
        for (Config.Threshold t : config.thresholds) {
            // Two thresholds whose names match after trim and lowercasing collapse into one entry,
            // the later one winning.
            groups.put(t.group.trim().toLowerCase(Locale.ROOT), new LuckPermsGroupSettings(t.group, t.prefix, t.prefix_priority));
        }
        return groups;
    }

    // The group of the highest reached threshold, or null when none is reached.
    private void syncRank(UUID id) {
        long seconds = playtimeSeconds.getOrDefault(id, 0L);
        Config.Threshold target = null;
        for (Config.Threshold t : config.thresholds) {
            // Strict > keeps the first of equal thresholds; with the defaults, 25000 seconds
            // selects noble and anything under 3600 leaves target null.
            if (seconds >= t.seconds && (target == null || t.seconds > target.seconds)) target = t;
        }
        rankIntegration.sync(id, target == null ? null : target.group, managedGroups(), config.luckperms_create_missing_groups);
    }

    private int ensureThresholds(MinecraftServer server, class_3222 p, boolean refreshMode) {
        // Broadcasts are then decided by config flags alone.
        return ensureThresholds(server, p, refreshMode, false);
    }

    private int ensureThresholds(MinecraftServer server, class_3222 p, boolean refreshMode, boolean suppressBroadcast) {
        UUID id = p.method_5667();
        long seconds = playtimeSeconds.getOrDefault(id, 0L);
        // Creates the awarded set on first use even if nothing is granted.
        Set<String> got = awarded.computeIfAbsent(id, k -> ConcurrentHashMap.newKeySet());
        int applied = 0;

        for (Config.Threshold t : config.thresholds) {
            if (seconds < t.seconds) continue;
            // Refresh mode skips this check, so already awarded groups are granted again.
            if (!refreshMode && config.once_per_group && got.contains(t.group)) continue;

            boolean success = false;
            // LuckPerms is tried first; a false result or missing API falls through to the console
            // command.
            if (luckPermsApi != null) success = grantGroupViaLuckPerms(id, t.group);
            if (!success) {
                String cmd = config.command_template
                        .replace("{player}", p.method_5477().getString())
                        .replace("{uuid}", id.toString())
                        .replace("{group}", t.group);
                // Success here means only that dispatching threw no exception.
                try { server.method_3734().method_44252(server.method_3739(), cmd); success = true; }
                catch (Exception ignored) {}
            }

            if (success) {
                applied++;
                got.add(t.group);
                dirty = true; // mark dirty—we added to 'awarded'

                // --- Broadcast gating ---
                if (( !refreshMode && config.broadcast_rankup ) || ( refreshMode && config.refresh_broadcast_rankup )) {
                    if (!suppressBroadcast) {
                        server.method_3760().method_43514(
                                class_2561.method_43470(formatPlaceholders(config.rankup_message, p, id, t.group, seconds)),
                                false
                        );
                    }
                }

                // Post-grant hooks (non-fatal)
                if (config.post_grant_commands != null) {
                    for (String pg : config.post_grant_commands) {
                        String hook = pg
                                .replace("{player}", p.method_5477().getString())
                                .replace("{uuid}", id.toString())
                                .replace("{group}", t.group);
                        try { server.method_3734().method_44252(server.method_3739(), hook); } catch (Exception ignored) {}
                    }
                }

                // Autosave + player feedback
                if (config.save_on_award) {
                    // Saves once per granted threshold, so a player reaching two thresholds in one
                    // check triggers two writes.
                    dirty = !saveData(); // saved immediately
                    // The note needs save_on_award, and in refresh mode also
                    // refresh_player_progress_message.
                    if (config.player_progress_message_enabled && (!refreshMode || config.refresh_player_progress_message)) {
                        String msg = formatPlaceholders(config.player_progress_message, p, id, t.group, seconds);
                        p.method_7353(class_2561.method_43470(msg), false);
                    }
                }
            }
        }
        return applied;
    }

    // ---------- Command helpers ----------
    private int showSelf(class_2168 src) {
        class_3222 player = src.method_44023();
        // Returns 0 when the source has no player.
        if (player == null) return 0;
        long seconds = playtimeSeconds.getOrDefault(player.method_5667(), 0L);
        src.method_9226(() -> class_2561.method_43470("Playtime: " + formatDuration(seconds)), false);
        return 1;
    }

    private void sendTop(class_2168 src, int count) {
        // Copying the entries gives a stable snapshot to sort while ticks keep updating the map.
        List<Map.Entry<UUID,Long>> entries = new ArrayList<>(playtimeSeconds.entrySet());
        entries.sort((a,b) -> Long.compare(b.getValue(), a.getValue()));
        int n = Math.min(count, entries.size());
        StringBuilder sb = new StringBuilder("Leaderboard:\n");
        for (int i = 0; i < n; i++) {
            UUID id = entries.get(i).getKey();
            long seconds = entries.get(i).getValue();
            // Falls back to the first 8 characters of the UUID when no name was recorded.
            String name = lastKnownName.getOrDefault(id, id.toString().substring(0,8));
            // Rank is padded to 2 characters and name to 16, as in " 1. Alex              2h 5m
            // 0s".
            sb.append(String.format("%2d. %-16s  %s%n", i+1, name, formatDuration(seconds)));
        }
        src.method_9226(() -> class_2561.method_43470(sb.toString()), false);
    }

    private static String formatDuration(long seconds) {
        // 3725 gives "1h 2m 5s", 125 gives "2m 5s" and 0 gives "0s".
        long h = seconds / 3600; long m = (seconds % 3600) / 60; long s = seconds % 60;
        if (h > 0) return String.format("%dh %dm %ds", h, m, s);
        if (m > 0) return String.format("%dm %ds", m, s);
        return String.format("%ds", s);
    }

    private static String formatPlaceholders(String template, class_3222 p, UUID id, String group, long totalSeconds) {
        // Same split as formatDuration, but every part is always available; hours are not capped
        // at 24.
        long h = totalSeconds / 3600; long m = (totalSeconds % 3600) / 60; long s = totalSeconds % 60;
        return template
                .replace("{player}", p.method_5477().getString())
                .replace("{uuid}", id.toString())
                .replace("{group}", group)
                .replace("{hours}", Long.toString(h))
                .replace("{minutes}", Long.toString(m))
                .replace("{seconds}", Long.toString(s))
                .replace("{total_seconds}", Long.toString(totalSeconds));
    }

    // ---------- LuckPerms hooks (reflection) ----------
    private void tryHookLuckPerms() {
        try {
            // Throws when LuckPerms is absent, leaving both fields at their defaults.
            Class<?> provider = Class.forName("net.luckperms.api.LuckPermsProvider");
            // The integration asks the provider on each call, so it also reaches a LuckPerms that
            // is ready only later.
            this.rankIntegration = new LuckPermsRankIntegration();
            // If this throws, rankIntegration stays the LuckPerms one while luckPermsApi becomes
            // null, so grants use the command fallback.
            this.luckPermsApi = provider.getMethod("get").invoke(null);
        } catch (Throwable ignored) { this.luckPermsApi = null; }
    }

    // reflectively grant a group via LuckPerms
    private boolean grantGroupViaLuckPerms(UUID uuid, String group) {
        if (luckPermsApi == null) return false;
        try {
            Class<?> luckPermsClass = Class.forName("net.luckperms.api.LuckPerms");
            Class<?> userManagerClass = Class.forName("net.luckperms.api.model.user.UserManager");
            Class<?> userClass = Class.forName("net.luckperms.api.model.user.User");
            Class<?> nodeClass = Class.forName("net.luckperms.api.node.Node");
            Class<?> inheritanceClass = Class.forName("net.luckperms.api.node.types.InheritanceNode");
            Class<?> inheritanceBuilderClass = Class.forName("net.luckperms.api.node.types.InheritanceNode$Builder");
            Object userMgr = luckPermsClass.getMethod("getUserManager").invoke(luckPermsApi);
            Object futureUser = userManagerClass.getMethod("loadUser", UUID.class).invoke(userMgr, uuid);
            // loadUser returns a CompletableFuture; join blocks until the user is loaded.
            Object user = CompletableFuture.class.getMethod("join").invoke(futureUser);
            if (user == null) return false;
            Object builder = inheritanceClass.getMethod("builder", String.class).invoke(null, group);
            Object node = inheritanceBuilderClass.getMethod("build").invoke(builder);
            Object dataMut = userClass.getMethod("data").invoke(user);
            // add is looked up on the runtime class of the data object returned by data().
            dataMut.getClass().getMethod("add", nodeClass).invoke(dataMut, node);
            // saveUser persists the added inheritance node.
            userManagerClass.getMethod("saveUser", userClass).invoke(userMgr, user);
            return true;
        } catch (Throwable t) { return false; }
    }

    // ---------- IO ----------
    private void loadOrCreateConfig() {
        try {
            if (!Files.exists(cfgFile)) {
                config = Config.defaultConfig();
                // Writes the defaults so a config file exists to edit.
                saveConfig();
            } else {
                try (Reader r = Files.newBufferedReader(cfgFile)) {
                    config = GSON.fromJson(r, Config.class);
                    // An empty file parses to null and gets defaults, which are not written back.
                    if (config == null) config = Config.defaultConfig();
                }
            }
        } catch (IOException e) {
            // On a read failure defaults are used and an attempt is made to write them over the
            // file.
            config = Config.defaultConfig();
            try { saveConfig(); } catch (IOException ignored) {}
        }
    }
    private void saveConfig() throws IOException {
        Files.createDirectories(cfgDir);
        try (Writer w = Files.newBufferedWriter(cfgFile)) {
            GSON.toJson(config, w);
        }
    }

    /**
     * Mirrors the four state collections so Gson can read and write them as one JSON object.
     */
    static class StoredData {
        public Map<UUID, Long> playtimeSeconds;
        public Map<UUID, Set<String>> awarded;
        public Map<UUID, String> lastKnownName;
        public Set<UUID> backfilled;
    }
    private void loadData() {
        try {
            if (Files.exists(dataFile)) {
                try (Reader r = Files.newBufferedReader(dataFile)) {
                    StoredData sd = GSON.fromJson(r, StoredData.class);
                    if (sd != null) {
                        // Maps are cleared only after a successful parse. A missing file, an
                        // IOException or unreadable JSON leaves them as they were.
                        playtimeSeconds.clear(); awarded.clear(); lastKnownName.clear(); backfilled.clear();
                        // Null fields, for example from an older file, leave that collection
                        // empty.
                        if (sd.playtimeSeconds != null) playtimeSeconds.putAll(sd.playtimeSeconds);
                        if (sd.awarded         != null) awarded.putAll(sd.awarded);
                        if (sd.lastKnownName   != null) lastKnownName.putAll(sd.lastKnownName);
                        if (sd.backfilled      != null) backfilled.addAll(sd.backfilled);
                    }
                }
            }
        } catch (IOException | JsonParseException ignored) {}
    }
    private boolean saveData() {
        try {
            Files.createDirectories(cfgDir);
            StoredData sd = new StoredData();
            // Snapshots are taken before writing so Gson serializes stable copies while ticks keep
            // updating the live maps.
            sd.playtimeSeconds = new HashMap<>(playtimeSeconds);
            sd.awarded         = new HashMap<>(awarded);
            sd.lastKnownName   = new HashMap<>(lastKnownName);
            sd.backfilled      = new HashSet<>(backfilled);
            // newBufferedWriter truncates an existing file before writing.
            try (Writer w = Files.newBufferedWriter(dataFile)) {
                GSON.toJson(sd, w);
            }
            // Reached only after the writer closes without an exception.
            return true;
        } catch (IOException ignored) { return false; }
    }
}
