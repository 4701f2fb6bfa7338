/*
 * Declares the mod's common configuration as one ModConfigSpec, built once in the static
 * initializer from a shared builder and passed to the mod container at startup. Each public field
 * is a handle that the rest of the mod reads for its current value. The spec itself only records
 * keys, defaults, allowed ranges and the comments written into the file. Keys are grouped into
 * sections by pairing push and pop, so the same key name can appear in more than one section
 * without clashing.
 */
package com.alvovik;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * All of Alvovik's gameplay knobs. The comments are what operators see in the generated common config file.
 *
 * Event graphs are held per player to the {@code GRAPH_MAX_*} caps.
 */
public final class AlvovikConfig {
    /**
     * Used only while the static block runs. It is declared above that block because static
     * initializers run in text order; if it were placed below, B would still be null when the
     * first push is called.
     */
    private static final ModConfigSpec.Builder B = new ModConfigSpec.Builder();

    // ---- general ----
    public static final ModConfigSpec.BooleanValue GIVE_JOURNAL_ON_FIRST_JOIN;
    /**
     * Held to 0.0 through 100.0 with 1.0 as default, so a file value of 1.5 asks for coin rewards
     * half again as large, and 0 asks for none.
     */
    public static final ModConfigSpec.DoubleValue REWARD_MULTIPLIER;

    // ---- quests ----
    public static final ModConfigSpec.IntValue BASE_QUEST_SLOTS;
    public static final ModConfigSpec.IntValue MAX_QUEST_SLOTS;
    public static final ModConfigSpec.DoubleValue TIME_LIMIT_SCALE;
    public static final ModConfigSpec.ConfigValue<List<? extends Integer>> RANK_THRESHOLDS;
    public static final ModConfigSpec.IntValue RANK_REWARD_BONUS_PERCENT;
    public static final ModConfigSpec.IntValue RANK_SHOP_DISCOUNT_PERCENT;

    // ---- daily quests ----
    public static final ModConfigSpec.IntValue DAILY_QUEST_COUNT;
    public static final ModConfigSpec.IntValue DAILY_RESET_HOUR;
    public static final ModConfigSpec.IntValue DAILY_BONUS_COINS;
    public static final ModConfigSpec.IntValue DAILY_BONUS_RENOWN;
    /**
     * The streak percent grows with each streak day and the next field caps it; with the defaults
     * of 10 and 100, the cap is reached on the tenth day of a streak.
     */
    public static final ModConfigSpec.IntValue STREAK_BONUS_PERCENT;
    public static final ModConfigSpec.IntValue MAX_STREAK_BONUS_PERCENT;
    public static final ModConfigSpec.IntValue DAILY_REROLL_COST;

    // ---- bounty board ----
    public static final ModConfigSpec.IntValue BOARD_SIZE;
    public static final ModConfigSpec.IntValue BOARD_REFRESH_MINUTES;

    // ---- PvP ----
    public static final ModConfigSpec.BooleanValue PLAYER_KILL_QUESTS;
    public static final ModConfigSpec.IntValue PVP_TARGET_COOLDOWN_MINUTES;
    public static final ModConfigSpec.BooleanValue PLAYER_POSTED_BOUNTIES;
    public static final ModConfigSpec.IntValue MIN_PLAYER_BOUNTY;
    public static final ModConfigSpec.IntValue PLAYER_BOUNTY_EXPIRY_HOURS;

    // ---- economy ----
    public static final ModConfigSpec.DoubleValue COIN_DROP_CHANCE;
    public static final ModConfigSpec.DoubleValue COIN_DROP_MULTIPLIER;
    /** The most coins one player gets from mobs per day (the daily quests' day). Past that,
     *  every coin drop is a single copper. */
    public static final ModConfigSpec.IntValue MOB_COINS_PER_DAY;
    public static final ModConfigSpec.IntValue STARTING_BALANCE;
    public static final ModConfigSpec.BooleanValue SHOP_USES_BANK;
    /**
     * A percent, not a fraction. By the keys' comments, with the defaults a balance of 10,000
     * earns 50 a day, while 100,000 would earn 500 and is held to the 250 cap. A balance of 99
     * earns nothing because it is below the 100 minimum.
     */
    public static final ModConfigSpec.DoubleValue INTEREST_PERCENT;
    /** The most interest one account earns per day. */
    public static final ModConfigSpec.IntValue MAX_INTEREST;
    public static final ModConfigSpec.IntValue MIN_BALANCE_FOR_INTEREST;

    // ---- player shops ----
    public static final ModConfigSpec.IntValue SHOP_LINK_RANGE;
    public static final ModConfigSpec.IntValue MAX_CASES_PER_REGISTER;
    public static final ModConfigSpec.BooleanValue PROTECT_SHOPS;

    // ---- encounters ----
    public static final ModConfigSpec.BooleanValue ENCOUNTERS_ENABLED;

    // ---- event graphs ----
    public static final ModConfigSpec.BooleanValue GRAPHS_ENABLED;
    /** Most entities one Spawn Entity node can spawn per player — bigger amounts are clamped. */
    public static final ModConfigSpec.IntValue GRAPH_MAX_ENTITIES;
    /** Most entities graphs can spawn around one player per minute. */
    public static final ModConfigSpec.IntValue GRAPH_MAX_ENTITIES_PER_MINUTE;
    /** Most items one Give Item node can give per player. */
    public static final ModConfigSpec.IntValue GRAPH_MAX_ITEMS;
    /** Most coins one Coins node can pay per player. The same cap is what a community goal
     *  started by a graph is held to. */
    public static final ModConfigSpec.LongValue GRAPH_MAX_COINS;
    /** Most renown one Renown node can give per player. */
    public static final ModConfigSpec.IntValue GRAPH_MAX_RENOWN;
    /** Most experience points one XP node can give per player. */
    public static final ModConfigSpec.IntValue GRAPH_MAX_XP;

    /**
     * Alvovik passes this to registerConfig as the COMMON config; the handles above get their
     * values through it once the file has loaded.
     */
    public static final ModConfigSpec SPEC;

    static {
        // Each push opens a section and the matching pop closes it. A missing pop would nest every
        // later key under this section and change that key's path in the file.
        B.push("general");
        GIVE_JOURNAL_ON_FIRST_JOIN = B
                .comment("Give every player a Quest Journal the first time they join.")
                .define("giveJournalOnFirstJoin", true);
        REWARD_MULTIPLIER = B
                .comment("Multiplies every coin reward from quests, dailies and encounters.")
                .defineInRange("rewardMultiplier", 1.0, 0.0, 100.0);
        B.pop();

        B.push("quests");
        BASE_QUEST_SLOTS = B
                .comment("How many bounty/scroll quests a Novice can have active at once. Daily and encounter quests don't count.")
                .defineInRange("baseQuestSlots", 3, 1, 20);
        // Held to 1 through 30. With the defaults, 3 base slots plus one per rank reach 8 only
        // after five rank-ups, which is the last of the six ranks listed below.
        MAX_QUEST_SLOTS = B
                .comment("Maximum quest slots after rank bonuses (+1 slot per rank).")
                .defineInRange("maxQuestSlots", 8, 1, 30);
        TIME_LIMIT_SCALE = B
                .comment("Scales quest time limits. Time only counts down while the player is online. 0 disables time limits on bounty quests.")
                .defineInRange("timeLimitScale", 1.0, 0.0, 20.0);
        // A list rather than one number. defineList takes the six default entries, a supplier
        // giving 0 for newly added entries, and a check that passes only Integer values of zero or
        // more, so a negative entry fails validation. The listed order matches the rank names in
        // the comment, so the Apprentice threshold defaults to 60.
        RANK_THRESHOLDS = B
                .comment("Renown needed for each rank: Novice, Apprentice, Adventurer, Veteran, Hero, Legend.")
                .defineList("rankThresholds", List.of(0, 60, 200, 500, 1100, 2400), () -> 0,
                        o -> o instanceof Integer i && i >= 0);
        RANK_REWARD_BONUS_PERCENT = B
                .comment("Extra coin reward per rank, in percent.")
                .defineInRange("rankRewardBonusPercent", 5, 0, 100);
        RANK_SHOP_DISCOUNT_PERCENT = B
                .comment("Shop discount per rank, in percent (capped at 50%).")
                .defineInRange("rankShopDiscountPercent", 2, 0, 50);
        B.pop();

        B.push("daily");
        DAILY_QUEST_COUNT = B
                .comment("Daily quests each player gets per day.")
                .defineInRange("dailyQuestCount", 3, 0, 8);
        // 0 through 23; the default 0 puts the reset at midnight server time.
        DAILY_RESET_HOUR = B
                .comment("Hour of the day (server local time, 0-23) when daily quests reset.")
                .defineInRange("dailyResetHour", 0, 0, 23);
        DAILY_BONUS_COINS = B
                .comment("Bonus coins for finishing every daily quest in a day (before the streak bonus).")
                .defineInRange("dailyBonusCoins", 100, 0, 1_000_000);
        DAILY_BONUS_RENOWN = B
                .comment("Bonus renown for finishing every daily quest in a day.")
                .defineInRange("dailyBonusRenown", 15, 0, 10000);
        STREAK_BONUS_PERCENT = B
                .comment("Extra daily bonus per day of streak, in percent.")
                .defineInRange("streakBonusPercent", 10, 0, 1000);
        MAX_STREAK_BONUS_PERCENT = B
                .comment("Cap for the streak bonus, in percent.")
                .defineInRange("maxStreakBonusPercent", 100, 0, 10000);
        DAILY_REROLL_COST = B
                .comment("Coins it costs to reroll one daily quest. 0 = free.")
                .defineInRange("dailyRerollCost", 50, 0, 1_000_000);
        B.pop();

        B.push("bountyBoard");
        BOARD_SIZE = B
                .comment("How many bounties the board offers at once (shared by all players and all boards).")
                .defineInRange("boardSize", 6, 1, 12);
        // From 1 up to 24 * 60 = 1440 minutes, so the longest allowed interval between refreshes
        // is one real-time day.
        BOARD_REFRESH_MINUTES = B
                .comment("Real-time minutes between bounty board refreshes.")
                .defineInRange("boardRefreshMinutes", 30, 1, 24 * 60);
        B.pop();

        B.push("pvp");
        PLAYER_KILL_QUESTS = B
                .comment("Allow 'hunt player X' bounties on the board (needs pvp=true and 2+ players online).")
                .define("playerKillQuests", true);
        // 0 through 1440 minutes; the default of 30 is half an hour.
        PVP_TARGET_COOLDOWN_MINUTES = B
                .comment("After being hunted down, a player can't be picked as a bounty target for this many minutes.")
                .defineInRange("pvpTargetCooldownMinutes", 30, 0, 24 * 60);
        PLAYER_POSTED_BOUNTIES = B
                .comment("Allow players to put coin bounties on other players with /bounty or the bounty board.")
                .define("playerPostedBounties", true);
        MIN_PLAYER_BOUNTY = B
                .comment("Smallest bounty a player can post.")
                .defineInRange("minPlayerBounty", 50, 1, 1_000_000);
        // 1 through 24 * 365 = 8760 hours, so the longest expiry is one year; the default of 72 is
        // three days.
        PLAYER_BOUNTY_EXPIRY_HOURS = B
                .comment("Unclaimed player-posted bounties are refunded to the poster's bank after this many real hours.")
                .defineInRange("playerBountyExpiryHours", 72, 1, 24 * 365);
        B.pop();

        B.push("economy");
        // A probability from 0.0 to 1.0; the default 0.12 is a 12 percent chance per kill.
        COIN_DROP_CHANCE = B
                .comment("Chance that a hostile mob killed by a player drops coins.")
                .defineInRange("coinDropChance", 0.12, 0.0, 1.0);
        COIN_DROP_MULTIPLIER = B
                .comment("Multiplies the amount of coins mobs drop.")
                .defineInRange("coinDropMultiplier", 1.0, 0.0, 100.0);
        // Here 0 turns the cap off instead of allowing nothing, unlike most zero lower bounds in
        // this file.
        MOB_COINS_PER_DAY = B
                .comment("Most coins one player gets from mobs per day (the daily quests' day). After that every coin drop is a single copper. 0 = no limit.")
                .defineInRange("mobCoinsPerDay", 150, 0, 1_000_000);
        STARTING_BALANCE = B
                .comment("Coins every new player starts with in the bank.")
                .defineInRange("startingBalance", 0, 0, 1_000_000);
        SHOP_USES_BANK = B
                .comment("If coins in your inventory aren't enough, the shop takes the rest from your bank account.")
                .define("shopUsesBank", true);
        INTEREST_PERCENT = B
                .comment("Bank interest in percent of the balance, paid once a day (the daily quests' day) to players who are on that day.")
                .defineInRange("interestPercentPerDay", 0.5, 0.0, 100.0);
        MAX_INTEREST = B
                .comment("Most interest an account can earn per day.")
                .defineInRange("maxInterestPerDay", 250, 0, 1_000_000);
        MIN_BALANCE_FOR_INTEREST = B
                .comment("Accounts below this balance earn no interest.")
                .defineInRange("minBalanceForInterest", 100, 0, 1_000_000);
        B.pop();

        B.push("playerShops");
        // 0 means no distance limit, only the same dimension; any other value is a distance in
        // blocks, up to 1,000,000.
        SHOP_LINK_RANGE = B
                .comment("How far (in blocks) a display case can be from the cash register it's linked to. 0 = no limit (same dimension).")
                .defineInRange("linkRange", 0, 0, 1_000_000);
        MAX_CASES_PER_REGISTER = B
                .comment("Most display cases one cash register can sell from.")
                .defineInRange("maxCasesPerRegister", 32, 1, 256);
        PROTECT_SHOPS = B
                .comment("Only the owner (or an operator) can break someone's display cases and cash registers.")
                .define("protectShops", true);
        B.pop();

        B.push("encounters");
        // The two strings become two comment lines in the file. The key is enabled under the
        // encounters section, so its path differs from the enabled key under graphs.
        ENCOUNTERS_ENABLED = B
                .comment("Enable encounters (ambushes, elites, treasure, merchants, travellers, strangers).",
                        "When and how often they happen is set by the 'encounters' graph in config/alvovik/graphs/.")
                .define("enabled", true);
        B.pop();

        B.push("graphs");
        GRAPHS_ENABLED = B
                .comment("Run event graphs (config/alvovik/graphs/). Also switched by /alvovik admin graphs on|off.")
                .define("enabled", true);
        GRAPH_MAX_ENTITIES = B
                .comment("Most entities one Spawn Entity node can spawn per player. Bigger amounts are clamped.")
                .defineInRange("maxEntitiesPerAction", 20, 0, 500);
        // This per-minute limit is separate from the per-node cap, so with defaults of 20 and 60,
        // three full-size spawns use up a player's allowance for the minute.
        GRAPH_MAX_ENTITIES_PER_MINUTE = B
                .comment("Most entities graphs can spawn around one player per minute.")
                .defineInRange("maxEntitiesPerMinute", 60, 0, 5000);
        GRAPH_MAX_ITEMS = B
                .comment("Most items one Give Item node can give per player.")
                .defineInRange("maxItemsPerAction", 64, 0, 6400);
        // The L suffixes pick the long overload of defineInRange, which returns the LongValue this
        // field is typed as; int literals would return an IntValue and the assignment would not
        // compile.
        GRAPH_MAX_COINS = B
                .comment("Most coins one Coins node can pay per player (and the most a graph-started community goal can pay).")
                .defineInRange("maxCoinsPerAction", 10_000L, 0L, 10_000_000L);
        GRAPH_MAX_RENOWN = B
                .comment("Most renown one Renown node can give per player.")
                .defineInRange("maxRenownPerAction", 500, 0, 100_000);
        GRAPH_MAX_XP = B
                .comment("Most experience points one XP node can give per player.")
                .defineInRange("maxXpPerAction", 1000, 0, 100_000);
        B.pop();

        // Must stay the last statement; a key defined after build would not be part of the spec.
        SPEC = B.build();
    }

    /**
     * The class only holds static handles and the spec, and is not meant to be instantiated.
     */
    private AlvovikConfig() {
    }
}
