// Stand-in for the game (not served by a registry here): the statistics the mod reads.
package net.minecraft;

public final class class_3468 {
    /** The id of the play-time statistic, counted in ticks. */
    public static final String field_15417 = "play_time";
    /** The custom statistics, whose method_14956 gives the key a player's stat handler keeps. */
    public static final Custom field_15419 = new Custom();

    public static final class Custom {
        public String method_14956(String id) {
            return "custom:" + id;
        }
    }
}
