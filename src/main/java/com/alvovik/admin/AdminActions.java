/*
 * Carries out the admin panel's requests on the server. Each public method checks and clamps its
 * arguments, then either edits a JSON config through an AlvovikJsonConfigs edit callback or
 * changes live server state such as the board, community goals or mod config, and finishes by
 * calling report. An edit callback returns null to accept the change or a reason string, and that
 * string becomes report's error. Pool and reward-item entries are addressed by list index plus a
 * confirming string, so an edit made after the file changed is refused rather than landing on the
 * wrong entry. Values worked out inside a callback reach the caller through one-element arrays.
 */
package com.alvovik.admin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.alvovik.AlvovikConfig;
import com.alvovik.data.PlayerProfile;
import com.alvovik.data.AlvovikData;
import com.alvovik.data.AlvovikJsonConfigs;
import com.alvovik.economy.Bank;
import com.alvovik.economy.Coins;
import com.alvovik.quest.BountyBoard;
import com.alvovik.quest.CommunityGoal;
import com.alvovik.quest.CommunityGoals;
import com.alvovik.quest.GoalType;
import com.alvovik.quest.Quest;
import com.alvovik.quest.QuestReward;
import com.alvovik.quest.QuestSource;
import com.alvovik.quest.QuestTier;
import com.alvovik.quest.QuestType;
import com.alvovik.quest.Ranks;
import com.alvovik.quest.RewardPools;
import com.alvovik.quest.Targets;
import com.alvovik.util.ItemSpecs;
import com.alvovik.util.Json;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The admin panel's actions. Edits to quest pools, rewards and community goals are written back to
 * their JSON files; each edit step returns null on success or a human-readable reason for refusing.
 */
public final class AdminActions {

    private AdminActions() {}

    /**
     * True for players at operator permission level 2 or higher.
     */
    public static boolean isAdmin(ServerPlayer player) {
        return player.hasPermissions(2);
    }

    /** Feature names accepted by {@link #toggleFeature}. */
    public static final String FEATURE_ENCOUNTERS = "encounters";
    public static final String FEATURE_HUNTS = "hunts";
    public static final String FEATURE_PLAYER_BOUNTIES = "player_bounties";

    /**
     * Refusal text shared by the reward-item edits. The pool-entry edits return their own wording
     * instead.
     */
    private static final String STALE = "That entry changed in the file. Reopen the panel.";

    // ----- quest types and entries ---------------------------------------------------------

    public static void toggleType(ServerPlayer admin, QuestType type) {
        // HELP_TRAVELER is never toggled, weighted or posted by these actions.
        if (type == null || type == QuestType.HELP_TRAVELER) return;
        // The new state is decided from the loaded pools before the edit. Inside the edit every
        // matching id is dropped and, when disabling, added back once, so duplicates in the file
        // collapse to a single entry.
        boolean nowDisabled = !AlvovikJsonConfigs.pools().disabledTypes.contains(type);
        String error = AlvovikJsonConfigs.editPools(root -> {
            JsonArray out = new JsonArray();
            // A missing or non-array disabled_types is treated as empty and replaced by the
            // rebuilt array.
            if (root.has("disabled_types") && root.get("disabled_types").isJsonArray()) {
                for (JsonElement e : root.getAsJsonArray("disabled_types")) {
                    if (e.isJsonPrimitive() && e.getAsString().equals(type.id)) continue;
                    out.add(e);
                }
            }
            if (nowDisabled) out.add(type.id);
            root.add("disabled_types", out);
            return null;
        });
        report(admin, error,
                Component.translatable(nowDisabled ? "alvovik.admin.type_off" : "alvovik.admin.type_on",
                        Component.translatable("alvovik.quest." + type.id)));
    }

    /** The entry the panel saw, found by position and confirmed by target. Looked up inside the edit,
     *  against the file as it is read then. */
    private static JsonObject entryAt(JsonObject root, QuestType type, int index, String target) {
        // Each missing or wrongly typed level returns null, and callers report that as a changed
        // file.
        if (!root.has("pools") || !root.get("pools").isJsonObject()) return null;
        JsonObject pools = root.getAsJsonObject("pools");
        if (!pools.has(type.id) || !pools.get(type.id).isJsonArray()) return null;
        JsonArray list = pools.getAsJsonArray(type.id);
        if (index < 0 || index >= list.size() || !list.get(index).isJsonObject()) return null;
        JsonObject entry = list.get(index).getAsJsonObject();
        // Even when the index is in range, an entry whose target differs from what the panel
        // showed is rejected, for example after another entry was removed above it.
        return entry.has("target") && entry.get("target").getAsString().equals(target) ? entry : null;
    }

    public static void toggleEntry(ServerPlayer admin, QuestType type, int index, String target) {
        // Only pool-based types have list entries. Other types return silently here, while
        // addEntry tells the admin why.
        if (type == null || !type.usesPool()) return;
        // A one-element array lets the lambda pass the new state out, since it cannot assign a
        // local variable.
        boolean[] nowEnabled = new boolean[1];
        String error = AlvovikJsonConfigs.editPools(root -> {
            JsonObject entry = entryAt(root, type, index, target);
            if (entry == null) return "That quest changed in the file. Reopen the panel.";
            // An entry with no enabled field counts as enabled.
            boolean enabled = !entry.has("enabled") || entry.get("enabled").getAsBoolean();
            // Disabling writes enabled: false. Re-enabling removes the field, so the file holds
            // only entries that differ from the default.
            if (enabled) entry.addProperty("enabled", false);
            else entry.remove("enabled"); // back to the default
            nowEnabled[0] = !enabled;
            return null;
        });
        // nowEnabled is set inside the edit, so it is only read after the edit ran.
        report(admin, error,
                Component.translatable(nowEnabled[0] ? "alvovik.admin.entry_on" : "alvovik.admin.entry_off", target));
    }

    public static void setTypeWeight(ServerPlayer admin, QuestType type, int weight) {
        if (type == null || type == QuestType.HELP_TRAVELER) return;
        // Type weights are clamped to 0..9999, so a type can be weighted to zero. For example, -5
        // becomes 0 and 20000 becomes 9999.
        int w = Math.max(0, Math.min(weight, 9999));
        String error = AlvovikJsonConfigs.editPools(root -> {
            // A missing or malformed type_weights object is replaced with an empty one before the
            // weight is written.
            if (!root.has("type_weights") || !root.get("type_weights").isJsonObject())
                root.add("type_weights", new JsonObject());
            root.getAsJsonObject("type_weights").addProperty(type.id, w);
            return null;
        });
        report(admin, error,
                Component.translatable("alvovik.admin.weight_set",
                        Component.translatable("alvovik.quest." + type.id), w));
    }

    public static void setEntryWeight(ServerPlayer admin, QuestType type, int index, String target, int weight) {
        if (type == null || !type.usesPool()) return;
        // Entry weights have a floor of 1 rather than 0, so switching an entry off goes through
        // toggleEntry instead.
        int w = Math.max(1, Math.min(weight, 9999));
        String error = AlvovikJsonConfigs.editPools(root -> {
            JsonObject entry = entryAt(root, type, index, target);
            if (entry == null) return "That quest changed in the file. Reopen the panel.";
            entry.addProperty("weight", w);
            return null;
        });
        report(admin, error, Component.translatable("alvovik.admin.weight_set", target, w));
    }

    /** Only entries marked as added in-game can be deleted. */
    public static void deleteEntry(ServerPlayer admin, QuestType type, int index, String target) {
        if (type == null || !type.usesPool()) return;
        String error = AlvovikJsonConfigs.editPools(root -> {
            JsonObject entry = entryAt(root, type, index, target);
            if (entry == null) return "That quest changed in the file. Reopen the panel.";
            // A missing custom flag counts as not custom, so entries written by hand in the file
            // are protected.
            if (!(entry.has("custom") && entry.get("custom").getAsBoolean()))
                return "Only quests added in-game can be deleted here. Switch it off instead.";
            // Removing by index is sound here because entryAt has just confirmed both the index
            // and the target.
            root.getAsJsonObject("pools").getAsJsonArray(type.id).remove(index);
            return null;
        });
        report(admin, error, Component.translatable("alvovik.admin.entry_deleted", target));
    }

    public static void addEntry(ServerPlayer admin, QuestType type, String rawTarget, String name, int min, int max,
            double coinsEach, int weight, int minRank) {
        if (type == null || !type.usesPool()) {
            report(admin, "Travel and hunt quests aren't built from lists. Post them as a special bounty instead.", null);
            return;
        }
        // The raw text is normalized first, and the normalized form is what gets checked against
        // the server registries and stored.
        String target = Targets.normalize(rawTarget);
        if (target.isEmpty() || !Targets.exists(type, target, admin.level().getServer().registryAccess())) {
            report(admin, "'" + rawTarget + "' isn't a valid target for " + type.id + ".", null);
            return;
        }
        // The two bounds are sorted and floored at 1. For example, min 5 and max 2 give lo 2 and
        // hi 5, while 0 and 0 give 1 and 1.
        int lo = Math.max(1, Math.min(min, max));
        int hi = Math.max(lo, Math.max(min, max));
        String error = AlvovikJsonConfigs.editPools(root -> {
            // Missing pools or type lists are created, so adding works even on an empty file.
            if (!root.has("pools") || !root.get("pools").isJsonObject()) root.add("pools", new JsonObject());
            JsonObject pools = root.getAsJsonObject("pools");
            if (!pools.has(type.id) || !pools.get(type.id).isJsonArray())
                pools.add(type.id, new JsonArray());

            JsonObject entry = new JsonObject();
            entry.addProperty("target", target);
            if (name != null && !name.isBlank()) entry.addProperty("name", name.trim());
            // Biome and structure quests are done once, so their entries get no amount range.
            if (type != QuestType.EXPLORE_BIOME && type != QuestType.VISIT_STRUCTURE) {
                JsonArray amount = new JsonArray();
                amount.add(lo);
                amount.add(hi);
                entry.add("amount", amount);
            }
            // Negative coin values are stored as 0, and a weight below 1 is stored as 1.
            entry.addProperty("coins_each", Math.max(0.0, coinsEach));
            entry.addProperty("weight", Math.max(1, weight));
            // min_rank is written only when positive and is capped at the highest rank.
            if (minRank > 0) entry.addProperty("min_rank", Math.min(minRank, Ranks.maxRank()));
            // Marks entries added in-game; only these can be deleted from the panel.
            entry.addProperty("custom", true);
            pools.getAsJsonArray(type.id).add(entry);
            return null;
        });
        report(admin, error,
                Component.translatable("alvovik.admin.entry_added", target, Component.translatable("alvovik.quest." + type.id)));
    }

    // ----- special bounties ----------------------------------------------------------------

    /** Posts a pinned quest at the top of the board and announces it to the server. */
    public static void postBounty(ServerPlayer admin, QuestType type, String rawTarget, String name,
            String title, int amount, double coins, QuestTier tier, boolean withItem) {
        // Every quest built here starts as a pinned board quest. The type-specific branches below
        // then fix amount, target and total coins.
        if (type == null || type == QuestType.HELP_TRAVELER) return;
        Quest q = new Quest();
        q.type = type;
        q.tier = tier;
        q.source = QuestSource.BOARD;
        q.pinned = true;
        // A null title becomes empty. Otherwise it is trimmed and cut to its first 40 characters.
        q.customTitle = title == null ? "" : title.trim().substring(0, Math.min(40, title.trim().length()));
        q.amount = Math.max(1, amount);

        long totalCoins;
        switch (type) {
            // Travel bounties point at the admin's current block column and dimension. An unnamed
            // spot stores a translation key as its place name.
            case TRAVEL -> {
                q.amount = 1;
                q.x = admin.getBlockX();
                q.z = admin.getBlockZ();
                q.dimension = admin.level().dimension().location().toString();
                q.placeName = (name == null || name.isBlank()) ? "alvovik.admin.marked_spot" : name.trim();
                totalCoins = Math.round(coins);
            }
            // The target must be a known player profile found by the trimmed name, and that
            // profile's stored name replaces what was typed.
            case KILL_PLAYER -> {
                Optional<PlayerProfile> target = Bank.findPlayer(admin.level().getServer(), rawTarget.trim());
                if (target.isEmpty()) {
                    report(admin, "No player called '" + rawTarget + "' has played here.", null);
                    return;
                }
                q.amount = 1;
                q.targetPlayer = target.get().uuid;
                q.target = target.get().name;
                q.targetName = Component.literal(target.get().name);
                totalCoins = Math.round(coins);
            }
            default -> {
                String target = Targets.normalize(rawTarget);
                if (target.isEmpty() || !Targets.exists(type, target, admin.level().getServer().registryAccess())) {
                    report(admin, "'" + rawTarget + "' isn't a valid target for " + type.id + ".", null);
                    return;
                }
                q.target = target;
                q.targetName = Targets.displayName(type, target, name);
                // For single-visit types the coins are the total. For counted types they are per
                // unit, so 2.5 coins with amount 10 gives 25.
                boolean single = type == QuestType.EXPLORE_BIOME || type == QuestType.VISIT_STRUCTURE;
                if (single) q.amount = 1;
                totalCoins = Math.round(single ? coins : coins * q.amount);
            }
        }

        q.reward = new QuestReward();
        // Every posted bounty pays at least 1 coin, even when the coins entered round to 0.
        q.reward.coins = Math.max(1L, totalCoins);
        // Renown and XP come from the tier's reward settings when that tier exists. Otherwise they
        // keep QuestReward's own defaults.
        RewardPools.Tier rewards = AlvovikJsonConfigs.rewards().tier(tier);
        if (rewards != null) {
            q.reward.renown = rewards.renown;
            q.reward.xp = rewards.xp;
        }
        // The item check runs before anything is added to the board, so a refusal here posts
        // nothing.
        if (withItem) {
            ItemStack held = admin.getMainHandItem();
            if (held.isEmpty()) {
                report(admin, "Hold the reward item in your main hand, or switch the item reward off.", null);
                return;
            }
            // The stack is copied before the hand is cleared. Players with infinite materials keep
            // the held item.
            q.reward.items.add(held.copy());
            if (!admin.hasInfiniteMaterials()) admin.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        }

        // A scale of 0 or below stores -1 ticks. Otherwise the tier's minutes are doubled for
        // travel and multiplied by 1200 ticks per minute, so 10 minutes of travel at scale 1.0
        // gives 24000 ticks.
        double scale = AlvovikConfig.TIME_LIMIT_SCALE.get();
        q.ticksLeft = scale <= 0 ? -1
                : (int) Math.round(tier.minutes * (type == QuestType.TRAVEL ? 2 : 1) * scale * 1200.0);

        // Index 0 puts the bounty ahead of every existing quest on the board.
        AlvovikData.get(admin.level().getServer()).board.add(0, q);
        admin.level().getServer().getPlayerList().broadcastSystemMessage(
                Component.translatable("alvovik.admin.special_posted",
                        q.title().withStyle(tier.color), q.reward.describe()).withStyle(ChatFormatting.GOLD), false);
        report(admin, null, Component.translatable("alvovik.admin.special_done", Coins.text(q.reward.coins)));
    }

    public static void clearSpecial(ServerPlayer admin) {
        List<Quest> board = AlvovikData.get(admin.level().getServer()).board;
        int before = board.size();
        board.removeIf(q -> q.pinned); // only pinned quests
        // The reported count is the board size before removal minus the size after it.
        report(admin, null, Component.translatable("alvovik.admin.special_cleared", before - board.size()));
    }

    // ----- rewards -------------------------------------------------------------------------

    private static JsonObject tierObject(JsonObject root, QuestTier tier) {
        // Creates the tier object when it is missing, so a write always has a parent. This is used
        // only by edits that add values.
        if (!root.has(tier.id) || !root.get(tier.id).isJsonObject()) root.add(tier.id, new JsonObject());
        return root.getAsJsonObject(tier.id);
    }

    public static void setRewardValue(ServerPlayer admin, QuestTier tier, String field, double value) {
        if (tier == null) return;
        // Holds the formatted value for the success message, because it is set inside the edit
        // callback.
        String[] shown = new String[1];
        String error = AlvovikJsonConfigs.editRewards(root -> {
            JsonObject t = tierObject(root, tier);
            switch (field) {
                case "coin_multiplier" -> {
                    // The multiplier is clamped to 0..100 and rounded to two decimals. For
                    // example, 1.234 is stored as 1.23 and shown as ×1.23.
                    double v = Math.round(Math.max(0, Math.min(value, 100)) * 100.0) / 100.0;
                    t.addProperty(field, v);
                    shown[0] = "\u00d7" + v;
                }
                case "item_chance" -> {
                    // The chance is clamped to 0..1, kept to two decimals and shown as a percent,
                    // so 0.456 is stored as 0.46 and shown as 46%.
                    double v = Math.round(Math.max(0, Math.min(value, 1)) * 100.0) / 100.0;
                    t.addProperty(field, v);
                    shown[0] = (Math.round(v * 100)) + "%";
                }
                case "renown", "xp" -> {
                    // Renown and XP are clamped to 0..100000 and then truncated by the cast, so
                    // 12.9 becomes 12.
                    int v = (int) Math.max(0, Math.min(value, 100000));
                    t.addProperty(field, v);
                    shown[0] = String.valueOf(v);
                }
                // An unknown field name refuses the edit, so nothing is written for it.
                default -> {
                    return "Unknown reward setting: " + field;
                }
            }
            return null;
        });
        // shown[0] is filled only when the edit succeeds, so the success component is built only
        // when there is no error.
        report(admin, error,
                error != null ? null
                        : Component.translatable("alvovik.admin.reward_set", Component.translatable(tier.langKey()),
                                Component.translatable("alvovik.admin.reward." + field), shown[0]));
    }

    /** The item entry the panel saw, confirmed by item string for the same reason as a list entry. */
    private static JsonObject rewardItemAt(JsonObject root, QuestTier tier, int index, String item) {
        // Unlike tierObject, this creates nothing. Any missing piece means the panel's view is out
        // of date.
        if (!root.has(tier.id) || !root.get(tier.id).isJsonObject()) return null;
        JsonObject t = root.getAsJsonObject(tier.id);
        if (!t.has("items") || !t.get("items").isJsonArray()) return null;
        JsonArray items = t.getAsJsonArray("items");
        if (index < 0 || index >= items.size() || !items.get(index).isJsonObject()) return null;
        JsonObject entry = items.get(index).getAsJsonObject();
        return item.equals(Json.str(entry, "item", "")) ? entry : null;
    }

    /** Separate {@code min}/{@code max} fields are merged into {@code count}. */
    public static void setRewardItem(ServerPlayer admin, QuestTier tier, int index, String item,
            String field, int value) {
        if (tier == null) return;
        // Counts and weights alike are clamped to 1..9999 before the edit.
        int v = Math.max(1, Math.min(value, 9999));
        String error = AlvovikJsonConfigs.editRewards(root -> {
            JsonObject entry = rewardItemAt(root, tier, index, item);
            if (entry == null) return STALE;
            switch (field) {
                case "min", "max" -> {
                    // The current range is read from count, falling back to the separate min and
                    // max fields, and afterwards only count remains.
                    int[] count = Json.range(entry, "count",
                            Json.i(entry, "min", 1), Json.i(entry, "max", Json.i(entry, "min", 1)));
                    // The edited bound is taken as given and the other bound moves to keep the
                    // range ordered. Setting min to 5 on 1..3 gives 5..5, and setting max to 2 on
                    // 4..6 gives 2..2.
                    int lo = field.equals("min") ? v : Math.min(count[0], v);
                    int hi = field.equals("max") ? v : Math.max(count[1], v);
                    JsonArray range = new JsonArray();
                    range.add(lo);
                    range.add(hi);
                    entry.remove("min");
                    entry.remove("max");
                    entry.add("count", range);
                }
                case "weight" -> entry.addProperty("weight", v);
                default -> {
                    return "Unknown reward item setting: " + field;
                }
            }
            return null;
        });
        report(admin, error, Component.translatable("alvovik.admin.weight_set", item, v));
    }

    public static void deleteRewardItem(ServerPlayer admin, QuestTier tier, int index, String item) {
        if (tier == null) return;
        String error = AlvovikJsonConfigs.editRewards(root -> {
            if (rewardItemAt(root, tier, index, item) == null) return STALE;
            // The index has just been confirmed by rewardItemAt, so the item removed is the one
            // the panel showed.
            root.getAsJsonObject(tier.id).getAsJsonArray("items").remove(index);
            return null;
        });
        report(admin, error, Component.translatable("alvovik.admin.entry_deleted", item));
    }

    /** Adds the item in the admin's main hand to the tier's reward items. */
    public static void addRewardItem(ServerPlayer admin, QuestTier tier) {
        if (tier == null) return;
        ItemStack held = admin.getMainHandItem();
        if (held.isEmpty()) {
            report(admin, "Hold the item you want to add in your main hand.", null);
            return;
        }
        // The item spec is worked out from the held stack before the edit. The held item stays in
        // the admin's hand.
        String spec = ItemSpecs.toSpec(held, admin.registryAccess());
        String error = AlvovikJsonConfigs.editRewards(root -> {
            JsonObject t = tierObject(root, tier);
            if (!t.has("items") || !t.get("items").isJsonArray()) t.add("items", new JsonArray());
            JsonObject entry = new JsonObject();
            entry.addProperty("item", spec);
            JsonArray count = new JsonArray();
            // The count range is fixed at the held stack size, for example 16..16 for a stack of
            // 16, and new items start at weight 10.
            count.add(held.getCount());
            count.add(held.getCount());
            entry.add("count", count);
            entry.addProperty("weight", 10);
            t.getAsJsonArray("items").add(entry);
            return null;
        });
        report(admin, error,
                Component.translatable("alvovik.admin.reward_added",
                        ItemSpecs.displayName(held), Component.translatable(tier.langKey())));
    }

    // ----- community goals -----------------------------------------------------------------

    public static void toggleWeeklyGoals(ServerPlayer admin) {
        // The new value is the opposite of the loaded config and is written as an absolute value,
        // not flipped inside the file.
        boolean on = !AlvovikJsonConfigs.community().enabled;
        String error = AlvovikJsonConfigs.editCommunity(root -> {
            root.addProperty("enabled", on);
            return null;
        });
        report(admin, error,
                Component.translatable(on ? "alvovik.admin.feature_on" : "alvovik.admin.feature_off",
                        Component.translatable("alvovik.admin.goal.weekly_name")));
    }

    public static void newWeeklyGoal(ServerPlayer admin) {
        CommunityGoal g = CommunityGoals.newWeekly(admin.level().getServer());
        // Only a failure is reported here. A successful new goal produces no message from this
        // method.
        if (g == null) {
            report(admin, "No goal in community_goals.json can be used right now.", null);
        }
    }

    public static void endGoal(ServerPlayer admin, UUID id) {
        if (CommunityGoals.end(admin.level().getServer(), id))
            report(admin, null, Component.translatable("alvovik.admin.goal.ended"));
    }

    public static void startGoal(ServerPlayer admin, GoalType type, String rawTarget, String title,
            int amount, int days, long coins, int renown, boolean withItem) {
        if (type == null) return;
        // The goal type normalizes and validates its own targets, separately from the quest
        // Targets helper.
        String target = type.normalize(rawTarget);
        if (!type.validTarget(target, admin.level().getServer().registryAccess())) {
            report(admin, "'" + rawTarget + "' isn't a valid target for " + type.id + ".", null);
            return;
        }
        // The title is cut to its first 40 characters, the amount is capped at 1,000,000 and the
        // duration at 365 days. No lower bounds are applied here.
        CommunityGoal g = CommunityGoals.create(type, target, title.substring(0, Math.min(40, title.length())),
                Math.min(amount, 1_000_000), Math.min(days, 365));
        // Coins are clamped to 0..10,000,000 and renown to 0..100000.
        g.reward.coins = Math.max(0L, Math.min(coins, 10_000_000L));
        g.reward.renown = Math.max(0, Math.min(renown, 100000));
        // The item check comes before start, so a refused item leaves no goal running.
        if (withItem) {
            ItemStack held = admin.getMainHandItem();
            if (held.isEmpty()) {
                report(admin, "Hold the reward item in your main hand, or switch the item reward off.", null);
                return;
            }
            g.reward.items.add(held.copy());
            if (!admin.hasInfiniteMaterials()) admin.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        }
        CommunityGoals.start(admin.level().getServer(), g);
    }

    // ----- server-wide switches --------------------------------------------------------------

    /** Flips one of the boolean feature flags in the mod config and saves it. */
    public static void toggleFeature(ServerPlayer admin, String feature) {
        // Only the three FEATURE_ names map to config values. Any other name does nothing and
        // reports nothing.
        ModConfigSpec.BooleanValue value = switch (feature) {
            case FEATURE_ENCOUNTERS -> AlvovikConfig.ENCOUNTERS_ENABLED;
            case FEATURE_HUNTS -> AlvovikConfig.PLAYER_KILL_QUESTS;
            case FEATURE_PLAYER_BOUNTIES -> AlvovikConfig.PLAYER_POSTED_BOUNTIES;
            default -> null;
        };
        if (value == null) return;
        // The flag is flipped in memory and then saved to disk, so the change lasts after a
        // restart.
        value.set(!value.get());
        AlvovikConfig.SPEC.save();
        report(admin, null,
                Component.translatable(value.get() ? "alvovik.admin.feature_on" : "alvovik.admin.feature_off",
                        Component.translatable("alvovik.admin.feature." + feature)));
    }

    // ----- the rest of the panel's buttons -------------------------------------------------

    public static void refreshBoard(ServerPlayer admin) {
        BountyBoard.refresh(admin.level().getServer());
        report(admin, null, Component.translatable("alvovik.cmd.board_refreshed"));
    }

    public static void reload(ServerPlayer admin) {
        // Loading returns a list of problems, and an empty list counts as a clean reload.
        List<String> problems = AlvovikJsonConfigs.load(admin.level().getServer());
        if (problems.isEmpty()) {
            report(admin, null, Component.translatable("alvovik.cmd.reloaded"));
        } else {
            // The message gives the full problem count, but only the first ten problems are
            // listed.
            admin.sendSystemMessage(Component.translatable("alvovik.cmd.problems", problems.size())
                    .withStyle(ChatFormatting.YELLOW));
            for (String p : problems.subList(0, Math.min(10, problems.size())))
                admin.sendSystemMessage(Component.literal(" - " + p).withStyle(ChatFormatting.GRAY));
        }
    }

    /** Errors go to chat in red; successes go to the action bar in green. */
    private static void report(ServerPlayer admin, String error, Component success) {
        // An error always wins over a success. If both are null, nothing is shown, which is how
        // error-only calls and quiet paths behave.
        if (error != null) admin.sendSystemMessage(Component.literal(error).withStyle(ChatFormatting.RED));
        else if (success != null) admin.displayClientMessage(success.copy().withStyle(ChatFormatting.GREEN), true);
    }
}
