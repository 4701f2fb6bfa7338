/*
 * Builds the client config through one shared builder. Each define call adds a value in
 * declaration order, and build() freezes them into SPEC, which AlvovikClient registers as the
 * CLIENT config. QuestHud reads all three values.
 */
package com.alvovik.client;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Client-only display settings. */
public final class AlvovikClientConfig {
    private static final ModConfigSpec.Builder B = new ModConfigSpec.Builder();

    public static final ModConfigSpec.BooleanValue SHOW_TRACKER =
            B.comment("Show tracked quests on screen.").define("showTracker", true);

    public static final ModConfigSpec.EnumValue<Corner> TRACKER_POSITION =
            B.comment("Where the quest tracker is drawn.")
                    .defineEnum("trackerPosition", Corner.TOP_LEFT);

    /**
     * Defaults to 4 and is limited to the range 1 to 8. QuestHud passes it to ClientData.tracked
     * as the row limit.
     */
    public static final ModConfigSpec.IntValue TRACKER_MAX =
            B.comment("Most quests shown in the tracker at once.")
                    .defineInRange("trackerMaxQuests", 4, 1, 8);

    /**
     * Must stay after every define call, since static fields initialize in text order and later
     * defines would miss the built spec.
     */
    public static final ModConfigSpec SPEC = B.build();

    private AlvovikClientConfig() {}

    /**
     * QuestHud maps TOP_RIGHT and MIDDLE_RIGHT to the right edge, and MIDDLE_LEFT and MIDDLE_RIGHT
     * to vertical centering.
     */
    public enum Corner { TOP_LEFT, TOP_RIGHT, MIDDLE_LEFT, MIDDLE_RIGHT }
}
