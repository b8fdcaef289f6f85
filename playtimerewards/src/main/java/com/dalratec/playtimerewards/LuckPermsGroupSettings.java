/*
 * Immutable settings for one managed group's name and prefix.
 */
package com.dalratec.playtimerewards;

record LuckPermsGroupSettings(String groupName, String prefix, int prefixPriority) {
}
