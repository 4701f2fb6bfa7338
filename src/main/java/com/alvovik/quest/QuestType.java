package com.alvovik.quest;

/** All built-in quest types. */
public enum QuestType {
    KILL_MOB("kill_mob"),
    KILL_PLAYER("kill_player"),
    TRAVEL("travel"),
    TRADE("trade"),
    MINE("mine"),
    GATHER("gather"),
    CRAFT("craft"),
    SMELT("smelt"),
    FISH("fish"),
    BREED("breed"),
    TAME("tame"),
    EXPLORE_BIOME("explore_biome"),
    VISIT_STRUCTURE("visit_structure"),
    HELP_TRAVELER("help_traveler");

    public final String id;

    QuestType(String id) {
        this.id = id;
    }

    /** Whether this type draws its targets from the quest pools. */
    public boolean usesPool() {
        // These three types have no target pool and are left out of QuestPools.pools.
        return this != KILL_PLAYER && this != TRAVEL && this != HELP_TRAVELER;
    }

    /** Quests that are completed by handing items in (rather than events alone). */
    public boolean needsHandIn() {
        return this == GATHER;
    }

    /** Returns {@code null} for unknown ids. */
    public static QuestType byId(String id) {
        for (QuestType type : values()) {
            if (type.id.equals(id)) return type;
        }
        return null;
    }
}
