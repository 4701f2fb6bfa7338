package com.alvovik.quest;

import java.util.Locale;

/** Where an active quest came from. */
public enum QuestSource {
    DAILY,
    BOARD,
    SCROLL,
    ENCOUNTER,
    CONTRACT,
    ADMIN,
    INTRO,
    CARTOGRAPHER;

    /** Whether quests from this source occupy a quest slot. */
    public boolean usesSlot() {
        // DAILY, ENCOUNTER and INTRO quests run outside the rank-limited slot count.
        return this == BOARD || this == SCROLL || this == CONTRACT || this == ADMIN || this == CARTOGRAPHER;
    }

    public String langKey() {
        return "alvovik.source." + name().toLowerCase(Locale.ROOT);
    }

    /** Falls back to {@link #BOARD} for unknown names. */
    public static QuestSource byName(String name) {
        // An unknown or renamed constant in saved data loads as BOARD instead of throwing. A null
        // name still throws NullPointerException, since valueOf rejects null.
        try {
            return valueOf(name);
        } catch (IllegalArgumentException e) {
            return BOARD;
        }
    }
}
