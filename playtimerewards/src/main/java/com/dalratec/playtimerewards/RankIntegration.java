/*
 * Contract for mirroring playtime ranks into a permissions system. It includes NOOP, whose methods
 * ignore every argument and do nothing.
 */
package com.dalratec.playtimerewards;

import java.util.Map;
import java.util.UUID;

interface RankIntegration {
    RankIntegration NOOP = new RankIntegration() {
        @Override
        public void prepareGroups(Map<String, LuckPermsGroupSettings> managedGroups, boolean createMissingGroups) {
        }

        @Override
        public void sync(
            UUID uuid,
            String targetGroup,
            Map<String, LuckPermsGroupSettings> managedGroups,
            boolean createMissingGroups
        ) {
        }
    };

    void prepareGroups(Map<String, LuckPermsGroupSettings> managedGroups, boolean createMissingGroups);

    /**
     * In the LuckPerms implementation, a null or blank targetGroup strips every managed group from
     * the player.
     */
    void sync(
        UUID uuid,
        String targetGroup,
        Map<String, LuckPermsGroupSettings> managedGroups,
        boolean createMissingGroups
    );
}
