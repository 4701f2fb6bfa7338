/*
 * Turns the data-driven pools into ready quests. generate filters the quest types, picks one by
 * pool weight and calls build, retrying with the remaining types when a build returns null. build
 * fills the type-specific fields through buildTravel, buildHunt or a weighted pool entry, then
 * calls fillReward and applyTimeLimit. A Context with no player marks a board quest; that changes
 * the quest's rank requirement, how travel coordinates are stored and whether the world border is
 * checked. lead builds a travel quest to a fixed destination without using the pools.
 */
package com.alvovik.quest;

import com.alvovik.AlvovikConfig;
import com.alvovik.data.PlayerProfile;
import com.alvovik.data.AlvovikData;
import com.alvovik.data.AlvovikJsonConfigs;
import com.alvovik.util.WeightedPicker;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.border.WorldBorder;

/**
 * Builds quests of every type from the data-driven pools.
 */
public final class QuestGenerator {

    /**
     * Static helpers only; never instantiated.
     */
    private QuestGenerator() {
    }

    /**
     * Everything generation needs to know about who the quest is for. A board
     * context has no player.
     */
    public record Context(
            MinecraftServer server,
            ServerLevel level,
            BlockPos origin,
            @Nullable ServerPlayer player,
            int rank,
            QuestSource source
    ) {
        /**
         * Board quests are built without an asker, so minRank comes from the tier and entry,
         * travel offsets stay relative, and the border check is skipped.
         */
        boolean forBoard() {
            return player == null;
        }

        public static Context forPlayer(ServerPlayer player, QuestSource source) {
            // The rank is looked up from the renown stored in the player's profile.
            int rank = Ranks.rankFor(AlvovikData.get(player.level().getServer()).profile(player.getUUID()).renown);
            return new Context(player.serverLevel().getServer(), player.serverLevel(), player.blockPosition(), player, rank, source);
        }

        public static Context forBoard(MinecraftServer server) {
            // A board context uses the overworld, a zero origin and the maximum rank, so every
            // entry passes the rank filter and each quest's own minRank decides who may take it.
            return new Context(server, server.overworld(), BlockPos.ZERO, null, Ranks.maxRank(), QuestSource.BOARD);
        }
    }

    /**
     * Generate a quest of a random allowed type. {@link QuestType#HELP_TRAVELER} is
     * never picked here.
     */
    @Nullable
    public static Quest generate(Context ctx, QuestTier tier, Predicate<QuestType> allowed, RandomSource random) {
        QuestPools pools = AlvovikJsonConfigs.pools();
        List<QuestType> types = new ArrayList<>();
        for (QuestType type : QuestType.values()) {
            // Types with zero or negative pool weight are left out before the weighted pick.
            if (type == QuestType.HELP_TRAVELER || pools.weight(type) <= 0) {
                continue;
            }
            if (!allowed.test(type)) {
                continue;
            }
            // Single-visit types are dropped for ELITE, because build would demote them to HARD
            // anyway.
            if (tier == QuestTier.ELITE && sameAtEveryTier(type)) {
                continue;
            }
            types.add(type);
        }
        // At most eight tries. A type whose build fails is removed, so the next pick comes from
        // the rest; for example, if the hunt fails, KILL_PLAYER leaves the list and another type
        // is drawn.
        for (int attempt = 0; attempt < 8 && !types.isEmpty(); attempt++) {
            QuestType type = WeightedPicker.pick(types, pools::weight, random);
            if (type == null) {
                break;
            }
            Quest quest = build(ctx, tier, type, random);
            if (quest != null) {
                return quest;
            }
            types.remove(type);
        }
        return null;
    }

    /**
     * Tier for a board quest. Higher ranks make harder work more likely.
     */
    public static QuestTier randomTier(int rank, RandomSource random, boolean hardOnly) {
        List<QuestTier> tiers = new ArrayList<>();
        for (QuestTier tier : QuestTier.values()) {
            if (tier.minRank > rank) {
                continue;
            }
            // Tiers are compared by enum order, so hardOnly keeps HARD and anything declared after
            // it.
            if (hardOnly && tier.ordinal() < QuestTier.HARD.ordinal()) {
                continue;
            }
            tiers.add(tier);
        }
        if (tiers.isEmpty()) {
            // This fallback is used when the rank unlocks no tier.
            return hardOnly ? QuestTier.HARD : QuestTier.EASY;
        }
        // For example, at rank 2 the weights are EASY 40, NORMAL 40, HARD 21 and ELITE 11 (when
        // unlocked), so ELITE comes up about 11 times in 112.
        return WeightedPicker.pick(tiers, t -> switch (t) {
            case EASY, NORMAL -> 40;
            case HARD -> 15 + rank * 3;
            case ELITE -> 5 + rank * 3;
        }, random);
    }

    /**
     * Exploration and landmark quests have no harder variants, so an "Elite" roll
     * there would hand out exactly the same quest as "Hard".
     */
    public static boolean sameAtEveryTier(QuestType type) {
        return type == QuestType.EXPLORE_BIOME || type == QuestType.VISIT_STRUCTURE;
    }

    @Nullable
    public static Quest build(Context ctx, QuestTier tier, QuestType type, RandomSource random) {
        // This demotion also covers callers that request ELITE directly.
        if (tier == QuestTier.ELITE && sameAtEveryTier(type)) {
            tier = QuestTier.HARD;
        }
        Quest q = new Quest();
        q.type = type;
        q.tier = tier;
        q.source = ctx.source();
        // Player quests carry no rank requirement; board quests take the tier's requirement, which
        // the entry's minRank may raise.
        q.minRank = ctx.forBoard() ? tier.minRank : 0;

        double baseCoins;
        double extraMinutes = 0;
        switch (type) {
            case TRAVEL -> {
                int distance = buildTravel(ctx, tier, q, random);
                // For example, 500 blocks with travelCoinsPer100 of 4 gives 20 base coins and adds
                // 5 minutes to the time limit.
                baseCoins = distance / 100D * AlvovikJsonConfigs.pools().travelCoinsPer100;
                extraMinutes = distance / 100D;
            }
            case KILL_PLAYER -> {
                // A null result lets generate move on to another type.
                if (!buildHunt(ctx, q, random)) {
                    return null;
                }
                baseCoins = AlvovikJsonConfigs.pools().huntBaseCoins;
            }
            default -> {
                QuestPools.Entry entry = pickEntry(ctx, type, random);
                if (entry == null) {
                    return null;
                }
                q.target = Targets.normalize(entry.target());
                q.targetName = Targets.displayName(type, q.target, entry.name());
                // Exploration and landmark quests ask for a single visit.
                boolean single = type == QuestType.EXPLORE_BIOME || type == QuestType.VISIT_STRUCTURE;
                // For example, with min 4 and max 8, a roll of 6 and a tier multiplier of 1.5 give
                // 9; the result is never below 1.
                q.amount = single ? 1
                        : Math.max(1, (int) Math.round(WeightedPicker.between(random, entry.min(), entry.max()) * tier.amountMultiplier));
                baseCoins = q.amount * entry.coinsEach();
                if (ctx.forBoard()) {
                    q.minRank = Math.max(q.minRank, entry.minRank());
                }
            }
        }
        // fillReward replaces q.reward, and applyTimeLimit reads q.source, so both run after the
        // fields above are set.
        fillReward(ctx, q, baseCoins, random);
        applyTimeLimit(q, tier, extraMinutes);
        return q;
    }

    /**
     * Pick one of the usable pool entries by weight.
     */
    @Nullable
    private static QuestPools.Entry pickEntry(Context ctx, QuestType type, RandomSource random) {
        return WeightedPicker.pick(usableEntries(ctx, type), QuestPools.Entry::weight, random);
    }

    /**
     * Pool entries that are enabled, weighted, have a target, are within the
     * context's rank and whose target exists on this server.
     */
    public static List<QuestPools.Entry> usableEntries(Context ctx, QuestType type) {
        List<QuestPools.Entry> candidates = new ArrayList<>();
        for (QuestPools.Entry entry : AlvovikJsonConfigs.pools().entries(type)) {
            if (!entry.enabled() || entry.weight() <= 0 || entry.target().isEmpty()) {
                continue;
            }
            if (entry.minRank() > ctx.rank()) {
                continue;
            }
            // Entries whose normalized target Targets.exists cannot find in the server's
            // registries are skipped.
            if (!Targets.exists(type, Targets.normalize(entry.target()), ctx.server().registryAccess())) {
                continue;
            }
            candidates.add(entry);
        }
        return candidates;
    }

    /**
     * Build a travel lead to a given destination.
     */
    public static Quest lead(Context ctx, QuestTier tier, Component placeName, BlockPos target, double placeCoins, RandomSource random) {
        Quest q = new Quest();
        q.type = QuestType.TRAVEL;
        q.tier = tier;
        q.source = ctx.source();
        q.titleKey = "alvovik.guild.lead.title";
        // The component is flattened to a string, which Quest.place shows literally unless it
        // begins with "alvovik.".
        q.placeName = placeName.getString();
        q.target = "";
        q.amount = 1;
        q.radius = 24;
        q.x = target.getX();
        q.z = target.getZ();
        q.dimension = ctx.level().dimension().location().toString();
        // Only the horizontal distance counts, because the target is moved to the origin's Y. For
        // example, origin (0, 0) and target (300, 400) give 500.
        double distance = Math.sqrt(ctx.origin().distSqr(new BlockPos(target.getX(), ctx.origin().getY(), target.getZ())));
        fillReward(ctx, q, placeCoins + distance / 100D * AlvovikJsonConfigs.pools().travelCoinsPer100, random);
        // Leads pay coins and XP but no renown, overriding what fillReward set from the tier.
        q.reward.renown = 0;
        applyTimeLimit(q, tier, distance / 100D);
        return q;
    }

    /**
     * Returns the approximate distance so the time limit can scale with it.
     */
    private static int buildTravel(Context ctx, QuestTier tier, Quest q, RandomSource random) {
        QuestPools pools = AlvovikJsonConfigs.pools();
        // If the pool has no range for this tier, 300 to 800 blocks is used.
        int[] range = pools.travelDistance.getOrDefault(tier, new int[]{300, 800});
        // nextInt needs a positive bound, so travelPlaces must hold at least one name.
        q.placeName = pools.travelPlaces.get(random.nextInt(pools.travelPlaces.size()));
        q.target = "";
        q.amount = 1;
        q.radius = 8;
        int distance = WeightedPicker.between(random, range[0], range[1]);

        int dx = 0;
        int dz = 0;
        WorldBorder border = ctx.level().getWorldBorder();
        // Up to ten random angles are tried to find a point inside the world border. A board quest
        // accepts the first one, and if none fits the last try is kept.
        for (int attempt = 0; attempt < 10; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2;
            dx = (int) Math.round(Math.cos(angle) * distance);
            dz = (int) Math.round(Math.sin(angle) * distance);
            if (ctx.forBoard() || border.isWithinBounds(ctx.origin().getX() + dx, ctx.origin().getZ() + dz)) {
                break;
            }
        }
        // Board quests store the offset itself with no dimension, so the objective reads as a
        // distance and a compass direction from wherever the player asks. Player quests store
        // absolute coordinates in the player's dimension.
        if (ctx.forBoard()) {
            q.relative = true;
            q.x = dx;
            q.z = dz;
        } else {
            q.x = ctx.origin().getX() + dx;
            q.z = ctx.origin().getZ() + dz;
            q.dimension = ctx.level().dimension().location().toString();
        }
        return distance;
    }

    private static boolean buildHunt(Context ctx, Quest q, RandomSource random) {
        // Hunts need both the config switch and server PvP.
        if (!AlvovikConfig.PLAYER_KILL_QUESTS.get() || !ctx.server().isPvpAllowed()) {
            return false;
        }
        long now = System.currentTimeMillis();
        AlvovikData data = AlvovikData.get(ctx.server());
        List<ServerPlayer> targets = new ArrayList<>();
        for (ServerPlayer p : ctx.server().getPlayerList().getPlayers()) {
            // The asking player is skipped, as are players in creative or spectator mode and
            // players whose hunt cooldown (epoch millis) has not yet passed.
            if (ctx.player() != null && p.getUUID().equals(ctx.player().getUUID())) {
                continue;
            }
            if (p.isCreative() || p.isSpectator()) {
                continue;
            }
            PlayerProfile profile = data.profile(p.getUUID());
            if (profile.huntCooldownUntil > now) {
                continue;
            }
            targets.add(p);
        }
        // At least two players must be online, even when another candidate exists.
        if (targets.isEmpty() || ctx.server().getPlayerList().getPlayerCount() < 2) {
            return false;
        }
        ServerPlayer target = targets.get(random.nextInt(targets.size()));
        q.targetPlayer = target.getUUID();
        q.target = target.getGameProfile().getName();
        q.targetName = Component.literal(target.getGameProfile().getName());
        q.amount = 1;
        return true;
    }

    private static void fillReward(Context ctx, Quest q, double baseCoins, RandomSource random) {
        RewardPools.Tier tier = AlvovikJsonConfigs.rewards().tier(q.tier);
        q.reward = new QuestReward();
        // The reward pool's multiplier comes first, with the tier enum's rewardMultiplier as the
        // fallback. For example, 20 base coins × 1.5 × config 1.0 gives 30, and the result is
        // never below 1.
        double tierCoins = tier != null ? tier.coinMultiplier : q.tier.rewardMultiplier;
        q.reward.coins = Math.max(1, Math.round(baseCoins * tierCoins * AlvovikConfig.REWARD_MULTIPLIER.get()));
        // Without a reward-pool tier the quest pays coins only, with no renown, XP or items.
        if (tier == null) {
            return;
        }
        q.reward.renown = tier.renown;
        q.reward.xp = tier.xp;
        // The item drop is a chance of itemChance, and the rolled entry may still produce no
        // stack.
        if (!tier.items.isEmpty() && random.nextDouble() < tier.itemChance) {
            RewardPools.Entry entry = WeightedPicker.pick(tier.items, RewardPools.Entry::weight, random);
            if (entry != null) {
                entry.roll(random, ctx.server().registryAccess()).ifPresent(q.reward.items::add);
            }
        }
    }

    private static void applyTimeLimit(Quest q, QuestTier tier, double extraMinutes) {
        double scale = AlvovikConfig.TIME_LIMIT_SCALE.get();
        // Sources without a slot, or a scale of zero or less, give no limit (-1), which
        // hasTimeLimit reports as false.
        if (!q.source.usesSlot() || scale <= 0) {
            q.ticksLeft = -1;
            return;
        }
        // Minutes are converted at 20 ticks per second. For example, a 20-minute tier plus 5 extra
        // minutes at scale 1 gives 30000 ticks.
        q.ticksLeft = (int) Math.round((tier.minutes + extraMinutes) * scale * 60D * 20D);
    }
}
