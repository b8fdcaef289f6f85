/*
 * Mirrors playtime ranks into LuckPerms through its asynchronous API, without blocking the caller.
 * prepareGroups makes sure every configured group exists and carries exactly the configured
 * prefix. sync first prepares the player's target group the same way, then removes every managed
 * group from the user and adds the target. Failures are logged to the console instead of being
 * thrown. If the provider is unavailable, both methods return without doing anything.
 */
package com.dalratec.playtimerewards;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.node.NodeType;
import net.luckperms.api.node.types.InheritanceNode;
import net.luckperms.api.node.types.PrefixNode;

public final class LuckPermsRankIntegration implements RankIntegration {
    @Override
    public void prepareGroups(Map<String, LuckPermsGroupSettings> managedGroups, boolean createMissingGroups) {
        // With no managed groups the provider is not even looked up.
        if (managedGroups.isEmpty()) {
            return;
        }

        LuckPerms luckPerms = getLuckPerms();
        if (luckPerms == null) {
            return;
        }

        // One future is started per group, so a failure in one group does not stop the others from
        // being saved.
        CompletableFuture<?>[] groupUpdates = managedGroups.values().stream()
            .map(settings -> prepareGroup(luckPerms, settings, createMissingGroups))
            .toArray(CompletableFuture[]::new);

        // allOf fails if any group failed, so all failures produce a single error line. Nothing
        // waits on this chain.
        CompletableFuture.allOf(groupUpdates)
            .thenRun(() -> System.out.println("[PlaytimeRewards] Prepared all configured LuckPerms groups and prefixes."))
            .exceptionally(error -> {
                System.err.println("[PlaytimeRewards] Could not prepare LuckPerms groups: " + rootMessage(error));
                return null;
            });
    }

    @Override
    public void sync(
        UUID uuid,
        String targetGroup,
        Map<String, LuckPermsGroupSettings> managedGroups,
        boolean createMissingGroups
    ) {
        LuckPerms luckPerms = getLuckPerms();
        if (luckPerms == null) {
            return;
        }

        // A null or blank target means no playtime group, so the user only loses the managed
        // groups they had.
        String normalizedTarget = normalize(targetGroup);
        CompletableFuture<?> preparedTarget;
        if (normalizedTarget == null) {
            preparedTarget = CompletableFuture.completedFuture(null);
        } else {
            // The lookup uses the normalized name, so map keys must be trimmed and lowercase; for
            // example, " VIP " finds "vip".
            LuckPermsGroupSettings targetSettings = managedGroups.get(normalizedTarget);
            // An unknown target aborts before the user is touched, so their current groups stay as
            // they are.
            if (targetSettings == null) {
                System.err.println("[PlaytimeRewards] No LuckPerms settings exist for group: " + normalizedTarget);
                return;
            }

            // The target group has to exist and have its prefix before the user is made to inherit
            // it.
            preparedTarget = prepareGroup(luckPerms, targetSettings, createMissingGroups);
        }

        preparedTarget
            .thenCompose(ignored -> luckPerms.getUserManager().modifyUser(uuid, user -> {
                // Drop every managed group before assigning the target one.
                for (InheritanceNode node : user.getNodes(NodeType.INHERITANCE)) {
                    // Inherited groups that are not managed, such as "admin", are kept. Only
                    // playtime groups are swapped.
                    if (managedGroups.containsKey(node.getGroupName().toLowerCase(Locale.ROOT))) {
                        user.data().remove(node);
                    }
                }

                if (normalizedTarget != null) {
                    user.data().add(InheritanceNode.builder(normalizedTarget).build());
                }
            }))
            .thenRun(() -> System.out.println(
                "[PlaytimeRewards] Synced LuckPerms playtime group for " + uuid + " -> "
                    + (normalizedTarget == null ? "none" : normalizedTarget)
            ))
            .exceptionally(error -> {
                // This catches failures from group preparation and from the user change alike, so
                // sync never throws asynchronously.
                System.err.println(
                    "[PlaytimeRewards] Could not sync LuckPerms rank for " + uuid + ": " + rootMessage(error)
                );
                return null;
            });
    }

    private static CompletableFuture<Group> prepareGroup(
        LuckPerms luckPerms,
        LuckPermsGroupSettings settings,
        boolean createMissingGroup
    ) {
        String groupName = normalize(settings.groupName());
        if (groupName == null) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("Blank LuckPerms group name"));
        }

        // A missing group is created only when createMissingGroup is true. Otherwise the returned
        // future fails and names the group.
        Group existingGroup = luckPerms.getGroupManager().getGroup(groupName);
        CompletableFuture<Group> groupFuture = existingGroup != null
            ? CompletableFuture.completedFuture(existingGroup)
            : createMissingGroup
                ? luckPerms.getGroupManager().createAndLoadGroup(groupName)
                : CompletableFuture.failedFuture(
                    new IllegalStateException("LuckPerms group does not exist: " + groupName)
                );

        return groupFuture.thenCompose(group -> {
            // All existing prefixes are cleared so the configured one ends up as the only prefix.
            // This makes repeated preparation give the same result.
            for (PrefixNode prefixNode : group.getNodes(NodeType.PREFIX)) {
                group.data().remove(prefixNode);
            }

            // A null or empty prefix leaves the group with no prefix at all.
            if (settings.prefix() != null && !settings.prefix().isEmpty()) {
                group.data().add(PrefixNode.builder(settings.prefix(), settings.prefixPriority()).build());
            }

            // The future completes with the group only after the save has finished.
            return luckPerms.getGroupManager().saveGroup(group).thenApply(ignored -> group);
        });
    }

    private static LuckPerms getLuckPerms() {
        try {
            // LuckPermsProvider.get throws IllegalStateException while the plugin is not loaded.
            // Returning null makes the callers skip their work.
            return LuckPermsProvider.get();
        } catch (IllegalStateException error) {
            System.err.println(
                "[PlaytimeRewards] LuckPerms API is not ready yet; sync will retry on join or /playtime refresh."
            );
            return null;
        }
    }

    private static String normalize(String value) {
        return value == null || value.isBlank() ? null : value.trim().toLowerCase(Locale.ROOT);
    }

    private static String rootMessage(Throwable error) {
        Throwable root = error;
        // Follows the cause chain to its end. For example, a CompletionException that wraps
        // "LuckPerms group does not exist: vip" is reported with that inner message.
        while (root.getCause() != null) {
            root = root.getCause();
        }

        // Exceptions without a message fall back to toString, so the log never shows "null".
        return root.getMessage() == null ? root.toString() : root.getMessage();
    }
}
