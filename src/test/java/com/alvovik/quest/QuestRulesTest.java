/*
 * Checks the quest rules against a running host server with one player, Dev, whose profile every
 * test shares. The class keeps one instance for all tests, so start logs in once. fresh then
 * resets active and daily quests, renown, balance, carried coins and captured output before each
 * test, so no test depends on another's leftovers. Tests build quests with quest or through
 * QuestGenerator, drive QuestManager, DailyQuests, Ranks and BountyBoard, and check profile
 * fields, the inventory and the chat lines collected in out.
 */
package com.alvovik.quest;

import static com.alvovik.TestRuns.printed;
import static org.junit.jupiter.api.Assertions.*;

import com.alvovik.TestRuns;
import com.alvovik.data.AlvovikData;
import com.alvovik.data.AlvovikJsonConfigs;
import com.alvovik.data.PlayerProfile;
import com.alvovik.economy.Coins;
import com.google.gson.JsonParser;

import host.Host;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/** The rules under the quest jobs: generation by tier and pool, progress matching, rewards, dailies, slots. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class QuestRulesTest {
    /**
     * Every line the host reports lands here; the printed helper searches it, and fresh empties it
     * so a test only sees its own messages.
     */
    final List<String> out = new ArrayList<>();
    /**
     * The fixed seed makes generator draws repeat from run to run, but the one source is shared by
     * every test, so the draws a test sees depend on the draws made before it.
     */
    final RandomSource random = RandomSource.create(7);
    Host host;
    ServerPlayer player;
    PlayerProfile profile;

    @BeforeAll
    void start() throws Exception {
        // The host runs in a folder of its own under the test runs and hands each output line to
        // out.
        host = new Host(TestRuns.folder("quest-rules"), out::add);
        host.start();
        player = host.login("Dev", 4);
        profile = QuestManager.profile(player);
        profile.introBoard = true;
    }

    @AfterAll
    void stop() {
        host.stop();
    }

    @BeforeEach
    void fresh() {
        // Renown goes back to 0, so each test starts at the lowest rank unless it sets one. Both
        // balance and carried coins are cleared because rewards and reroll fees are checked
        // against each of them separately.
        profile.active.clear();
        profile.daily.clear();
        profile.renown = 0;
        profile.balance = 0;
        Coins.removeAll(player);
        out.clear();
    }

    /**
     * Only type, target, amount and source are set; every other field, such as the reward and
     * minRank, keeps the value a new Quest starts with, and tests fill in what they need.
     */
    static Quest quest(QuestType type, String target, int amount, QuestSource source) {
        Quest q = new Quest();
        q.type = type;
        q.target = target;
        q.amount = amount;
        q.source = source;
        return q;
    }

    QuestPools.Entry entry(QuestType type, String target) {
        // Matches on the normalized pool target because generated quests carry normalized targets;
        // orElseThrow fails the test if the generator ever picks a target that is not in the pool.
        return AlvovikJsonConfigs.pools().entries(type).stream().filter(e -> Targets.normalize(e.target()).equals(target)).findFirst().orElseThrow();
    }

    @Test
    void generationFollowsTierPoolRankAndSource() {
        // The ADMIN context is built for Dev, whose renown fresh has just set to 0, the lowest
        // rank.
        QuestGenerator.Context mine = QuestGenerator.Context.forPlayer(player, QuestSource.ADMIN);
        for (int i = 0; i < 200; i++) {
            Quest q = QuestGenerator.build(mine, QuestTier.EASY, QuestType.KILL_MOB, random);
            QuestPools.Entry e = entry(QuestType.KILL_MOB, q.target);
            assertEquals(0, e.minRank(), q.target); // a Novice is never sent after witches
            // EASY scales the entry's amount range by 0.75 and rounds, with a floor of 1. For an
            // entry of 4 to 12 the amount must lie in 3 to 9; for a minimum of 1, round(0.75) is 1
            // and the floor keeps it at 1.
            assertTrue(q.amount >= Math.max(1, Math.round(e.min() * 0.75)) && q.amount <= Math.round(e.max() * 0.75), q.target + " " + q.amount);
            // Coins are amount times coinsEach, rounded, with a floor of 1: 6 kills at 0.5 give 3
            // coins, and 1 kill at 0.2 rounds to 0 and is raised to 1.
            assertEquals(Math.max(1, Math.round(q.amount * e.coinsEach())), q.reward.coins);
            // An EASY quest pays a fixed 5 renown and 15 XP and runs 30 minutes, which is 36000
            // ticks at 20 ticks a second. An ADMIN quest asks for no rank.
            assertEquals(List.of(5, 15, 30 * 60 * 20, 0), List.of(q.reward.renown, q.reward.xp, q.ticksLeft, q.minRank));
        }
        // ELITE is asked for, but the test expects an exploration quest to drop to HARD with a
        // goal of a single biome.
        Quest explore = QuestGenerator.build(mine, QuestTier.ELITE, QuestType.EXPLORE_BIOME, random);
        assertEquals(QuestTier.HARD, explore.tier);
        assertEquals(1, explore.amount);
        for (int i = 0; i < 100; i++) {
            // The filter allows every type, so these checks only pass if ELITE generation never
            // picks a type that sameAtEveryTier reports, and never HELP_TRAVELER.
            QuestType type = QuestGenerator.generate(mine, QuestTier.ELITE, t -> true, random).type;
            assertFalse(QuestGenerator.sameAtEveryTier(type) || type == QuestType.HELP_TRAVELER, type.id);
        }
        // A DAILY context yields quests with no time limit, which is marked by ticksLeft -1.
        assertEquals(-1, QuestGenerator.build(QuestGenerator.Context.forPlayer(player, QuestSource.DAILY), QuestTier.HARD, QuestType.CRAFT, random).ticksLeft);
        for (int i = 0; i < 50; i++) {
            // The expected results: at rank 0 without the flag, only tiers that need no rank come
            // out; with the flag, rank 0 can open no hard tier and falls back to HARD; at rank 5
            // the flag always gives HARD or above.
            assertTrue(QuestGenerator.randomTier(0, random, false).minRank == 0);
            assertEquals(QuestTier.HARD, QuestGenerator.randomTier(0, random, true)); // nothing hard is open yet: the fallback
            assertTrue(QuestGenerator.randomTier(5, random, true).ordinal() >= QuestTier.HARD.ordinal());
        }

        // A board context comes from the server, not from a player, so each quest's rank
        // requirement comes from its pool entry.
        QuestGenerator.Context board = QuestGenerator.Context.forBoard(host.server());
        for (int i = 0; i < 100; i++) {
            Quest q = QuestGenerator.build(board, QuestTier.EASY, QuestType.MINE, random);
            assertEquals(entry(QuestType.MINE, q.target).minRank(), q.minRank, q.target);
            Quest hard = QuestGenerator.build(board, QuestTier.HARD, QuestType.MINE, random);
            // A HARD board quest needs at least rank 1: an entry with minRank 0 gives minRank 1,
            // while an entry that needs rank 3 keeps 3.
            assertEquals(Math.max(1, entry(QuestType.MINE, hard.target).minRank()), hard.minRank, hard.target);
            Quest travel = QuestGenerator.build(board, QuestTier.EASY, QuestType.TRAVEL, random);
            // Each coordinate is cast to double before it is squared, so the products cannot
            // overflow int.
            double distance = Math.sqrt((double) travel.x * travel.x + (double) travel.z * travel.z);
            // Board travel quests keep an offset and no dimension until someone accepts them. The
            // bounds leave a slack of 2 around 150 and 400 for rounding.
            assertTrue(travel.relative && travel.dimension.isEmpty() && distance > 148 && distance < 402, distance + "");
        }

        // 2400 renown is rank 5, which Ranks.rankFor confirms below, and at that rank blazes are
        // among the usable kill targets.
        profile.renown = 2400;
        assertTrue(QuestGenerator.usableEntries(QuestGenerator.Context.forPlayer(player, QuestSource.ADMIN), QuestType.KILL_MOB)
                .stream().anyMatch(e -> e.target().equals("minecraft:blaze")));
        // disabledTypes belongs to the shared loaded config, so the finally block restores it and
        // later tests still get MINE quests.
        AlvovikJsonConfigs.pools().disabledTypes.add(QuestType.MINE);
        try {
            // The filter lets only MINE through and MINE is disabled, so generate has nothing to
            // pick and returns null.
            assertNull(QuestGenerator.generate(mine, QuestTier.EASY, t -> t == QuestType.MINE, random));
        } finally {
            AlvovikJsonConfigs.pools().disabledTypes.remove(QuestType.MINE);
        }
    }

    @Test
    void poolFilesParseWithDefaultsAndClamps() {
        // Weights are clamped or dropped: -5 becomes 0, the non-number "lots" becomes 0,
        // help_traveler reads back as 0 despite the 9, and the unknown "bogus" and "nope" are
        // passed over without an error. fish keeps its configured 4, but its weight is 0 because
        // it is disabled.
        QuestPools pools = QuestPools.parse(JsonParser.parseString("""
                {"type_weights": {"mine": -5, "craft": "lots", "help_traveler": 9, "bogus": 3, "fish": 4},
                 "disabled_types": ["fish", "nope"],
                 "pools": {"mine": [{"target": "stone", "amount": [0, 3]}, {"target": "coal_ore", "min": 4}]}}""").getAsJsonObject());
        assertEquals(List.of(0, 0, 0, 0, 4), List.of(pools.weight(QuestType.MINE), pools.configuredWeight(QuestType.CRAFT),
                pools.configuredWeight(QuestType.HELP_TRAVELER), pools.weight(QuestType.FISH), pools.configuredWeight(QuestType.FISH)));
        // The range [0, 3] is raised to a minimum of 1; the fields the file leaves out take the
        // parser's defaults.
        assertEquals(new QuestPools.Entry("stone", "", 1, 3, 1.0, 10, 0, true, false), pools.entries(QuestType.MINE).get(0));
        // With only "min" given, the maximum follows it, so the entry asks for exactly 4.
        assertEquals(List.of(4, 4), List.of(pools.entries(QuestType.MINE).get(1).min(), pools.entries(QuestType.MINE).get(1).max()));
        // Types that have no pool in the file give empty lists, not null.
        assertTrue(pools.entries(QuestType.TRAVEL).isEmpty() && pools.entries(QuestType.CRAFT).isEmpty());
        // The file has no travel settings, so the EASY distance range of 150 to 400 and the single
        // place name come from the defaults.
        assertArrayEquals(new int[]{150, 400}, pools.travelDistance.get(QuestTier.EASY));
        assertEquals(List.of("the marked spot"), pools.travelPlaces);

        // Item entries with an empty id or a weight of 0 are dropped, the negative coin multiplier
        // is clamped to 0, and the emerald entry gets the default weight of 10.
        RewardPools rewards = RewardPools.parse(JsonParser.parseString("""
                {"hard": {"xp": 99, "coin_multiplier": -2, "items": [{"item": "", "weight": 5},
                 {"item": "minecraft:diamond", "weight": 0}, {"item": "minecraft:emerald", "count": [2, 4]}]}}""").getAsJsonObject());
        RewardPools.Tier hard = rewards.tier(QuestTier.HARD);
        // xp comes from the file, while renown, which the file leaves out, keeps HARD's default of
        // 20.
        assertEquals(List.of(99, 20), List.of(hard.xp, hard.renown));
        assertEquals(0.0, hard.coinMultiplier);
        assertEquals(List.of(new RewardPools.Entry("minecraft:emerald", 2, 4, 10, 0)), hard.items);
        // Tiers absent from the file keep their defaults, shown here for EASY.
        assertEquals(List.of(1.0, 0.15), List.of(rewards.tier(QuestTier.EASY).coinMultiplier, rewards.tier(QuestTier.EASY).itemChance));
    }

    @Test
    void progressMatchesTargetsAndStopsAtTheGoal() {
        // normalize trims, lowercases and adds the minecraft namespace, keeps the # of a tag, and
        // leaves "any" unchanged.
        assertEquals(List.of("#minecraft:logs", "minecraft:creeper", "any"),
                List.of(Targets.normalize(" #Logs "), Targets.normalize("Creeper"), Targets.normalize("ANY")));
        assertTrue(Targets.matchesItem("#minecraft:logs", new ItemStack(Items.OAK_LOG)));
        assertFalse(Targets.matchesItem("minecraft:oak_log", new ItemStack(Items.STICK)));
        // "any" does not match an empty stack, so an empty hand never counts as an item.
        assertFalse(Targets.matchesItem("any", ItemStack.EMPTY));
        assertTrue(Targets.matchesEntity("any", EntityType.ZOMBIE) && !Targets.matchesEntity("minecraft:husk", EntityType.ZOMBIE));
        assertTrue(Targets.matchesBlock("#minecraft:logs", Blocks.OAK_LOG.defaultBlockState()));
        // Even "any" does not match a biome, so exploration needs a named biome.
        assertFalse(Targets.matchesBiome("any", player.level().getBiome(player.blockPosition())));
        var registries = host.server().registryAccess();
        // FISH accepts "any" while MINE does not, the #minecraft:farmer tag is rejected for TRADE,
        // and a real structure id is accepted.
        assertEquals(List.of(true, false, false, true), List.of(Targets.exists(QuestType.FISH, "any", registries),
                Targets.exists(QuestType.MINE, "any", registries), Targets.exists(QuestType.TRADE, "#minecraft:farmer", registries),
                Targets.exists(QuestType.VISIT_STRUCTURE, "minecraft:village_plains", registries)));

        Quest kill = quest(QuestType.KILL_MOB, "minecraft:zombie", 3, QuestSource.BOARD);
        Quest gather = quest(QuestType.GATHER, "minecraft:stick", 2, QuestSource.BOARD);
        profile.active.addAll(List.of(kill, gather));
        // A skeleton kill matches no quest, and CRAFT progress does not touch kill or gather
        // quests, so both stay at 0.
        QuestManager.progress(player, QuestType.KILL_MOB, q -> Targets.matchesEntity(q.target, EntityType.SKELETON), 1);
        QuestManager.progress(player, QuestType.CRAFT, q -> true, 1);
        assertEquals(List.of(0, 0), List.of(kill.progress, gather.progress));
        // Five kills against a goal of 3: progress is capped at 3, and the quest completes and
        // leaves the active list.
        QuestManager.progress(player, QuestType.KILL_MOB, q -> Targets.matchesEntity(q.target, EntityType.ZOMBIE), 5);
        assertTrue(kill.completed && kill.progress == 3 && !profile.active.contains(kill));

        QuestManager.progress(player, QuestType.GATHER, q -> true, 5); // gathering waits for the hand-in
        assertTrue(gather.isReady() && !gather.completed && gather.progress == 2);
        // Dev carries no sticks, so handInAll finishes nothing and handIn fails with a message
        // about the 2 still missing.
        assertEquals(0, QuestManager.handInAll(player));
        assertFalse(QuestManager.handIn(player, gather.id));
        assertTrue(printed(out, "You need 2 more"), out.toString());
        // Of the 3 sticks, the hand-in takes the 2 the quest asks for and leaves 1.
        host.give("minecraft:stick", 3);
        assertTrue(QuestManager.handIn(player, gather.id) && gather.completed);
        assertEquals(1, player.getInventory().countItem(Items.STICK));
    }

    @Test
    void completionPaysOnceWithTheRankBonusAndAnnouncesRankUp() {
        profile.renown = 60; // Apprentice: +5%
        int done = profile.questsCompleted;
        long earned = profile.totalEarned;
        int xp = player.totalExperience;
        Quest q = quest(QuestType.CRAFT, "minecraft:torch", 1, QuestSource.BOARD);
        q.reward.coins = 100;
        q.reward.renown = 150;
        q.reward.xp = 7;
        q.reward.items.add(new ItemStack(Items.NAME_TAG, 2));
        profile.active.add(q);
        QuestManager.complete(player, profile, q);
        // The second call must not pay again: the totals below are those of a single payout.
        QuestManager.complete(player, profile, q);
        // The rank bonus applies to coins only: 100 plus 5% is 105, while renown (60 + 150 = 210)
        // and XP (+7) are paid unchanged.
        assertEquals(105, Coins.count(player));
        assertEquals(List.of(210, done + 1, xp + 7, 2), List.of(profile.renown, profile.questsCompleted, player.totalExperience,
                player.getInventory().countItem(Items.NAME_TAG)));
        assertEquals(earned + 105, profile.totalEarned);
        assertTrue(profile.active.isEmpty());
        assertTrue(printed(out, "Completed Crafting Order! You got 105 coins, 150 renown, 7 XP, 2× "), out.toString());
        // 210 renown reaches rank 2, named Adventurer, and questSlots(2) is 5, which the message
        // reports.
        assertTrue(printed(out, "Rank up! You are now Adventurer, with 5 quest slots."), out.toString());

        Quest daily = quest(QuestType.FISH, "any", 1, QuestSource.DAILY);
        profile.daily.add(daily);
        QuestManager.progress(player, QuestType.FISH, d -> true, 1);
        assertTrue(daily.completed && profile.daily.contains(daily)); // a done daily stays listed for the day

        // The test quest never set y or a time limit, so the save and load round trip keeps their
        // start values, Integer.MIN_VALUE and -1.
        Quest saved = Quest.load(q.save(host.server().registryAccess()), host.server().registryAccess());
        assertEquals(List.of(q.id, q.reward.coins, 2, Integer.MIN_VALUE, -1), List.of(saved.id, saved.reward.coins,
                saved.reward.items.get(0).getCount(), saved.y, saved.ticksLeft));
        // The tag holds only a type and an unknown source: amount, radius and ticksLeft fall back
        // to 1, 8 and -1, and the source falls back to BOARD.
        CompoundTag odd = new CompoundTag();
        odd.putString("type", "mine");
        odd.putString("source", "GONE");
        Quest loaded = Quest.load(odd, host.server().registryAccess());
        assertEquals(List.of(1, 8, -1, QuestSource.BOARD), List.of(loaded.amount, loaded.radius, loaded.ticksLeft, loaded.source));
        // An unknown type leaves no quest to build, so load returns null rather than a half-filled
        // quest.
        odd.putString("type", "dance");
        assertNull(Quest.load(odd, host.server().registryAccess()));
    }

    @Test
    void dailiesRollOncePerDayKeepOrBreakTheStreakAndReroll() {
        long today = DailyQuests.today();
        // The last roll was yesterday, so ensure must roll again; the last full day was three days
        // ago, so a day was missed.
        profile.dailyDay = today - 1;
        profile.lastFullDailyDay = today - 3;
        profile.streak = 5;
        DailyQuests.ensure(player);
        assertEquals(0, profile.streak); // a missed day breaks the streak
        // One daily is rolled for each tier, in the order EASY, NORMAL, HARD.
        assertEquals(List.of(QuestTier.EASY, QuestTier.NORMAL, QuestTier.HARD), profile.daily.stream().map(q -> q.tier).toList());
        assertTrue(profile.daily.stream().allMatch(q -> !q.tracked && q.ticksLeft == -1 && q.type != QuestType.KILL_PLAYER && q.source == QuestSource.DAILY));
        List<UUID> ids = profile.daily.stream().map(q -> q.id).toList();
        // A second ensure on the same day keeps the same quests, checked by id.
        DailyQuests.ensure(player);
        assertEquals(ids, profile.daily.stream().map(q -> q.id).toList());

        // The bonus is 100 coins plus 10% for each streak day past the first, capped at 200 here:
        // streak 4 gives 130, streak 5 gives 140 as paid below, and streak 20 would give 290 but
        // gets 200. Streaks 0 and 1 both give 100.
        assertEquals(List.of(100L, 100L, 130L, 200L), List.of(DailyQuests.bonusCoins(profile, 0), DailyQuests.bonusCoins(profile, 1),
                DailyQuests.bonusCoins(profile, 4), DailyQuests.bonusCoins(profile, 20)));
        profile.streak = 4;
        profile.lastFullDailyDay = today;
        // Already completed today keeps the streak at 4; a last full day two days back restarts it
        // at 1.
        assertEquals(4, DailyQuests.nextStreak(profile));
        profile.lastFullDailyDay = today - 2;
        assertEquals(1, DailyQuests.nextStreak(profile));

        profile.lastFullDailyDay = today - 1;
        profile.daily.get(0).completed = true;
        // Only one of the three dailies is done, so no bonus is paid.
        DailyQuests.checkBonus(player, profile);
        assertEquals(0, Coins.count(player));
        assertFalse(DailyQuests.reroll(player, profile.daily.get(0).id)); // done dailies stay
        Quest old = profile.daily.get(1);
        old.tracked = true;
        // The balance is 0 and a reroll costs 50, so it is refused.
        assertFalse(DailyQuests.reroll(player, old.id));
        assertTrue(printed(out, "A reroll costs 50 coins."), out.toString());
        profile.balance = 70;
        // The fee comes out of the balance, 70 - 50 = 20; carried coins are untouched, as the
        // bonus count below shows.
        assertTrue(DailyQuests.reroll(player, old.id));
        Quest fresh = profile.daily.get(1);
        // The new quest takes the old one's slot and tier, keeps its tracked flag, and differs
        // from it in type or target.
        assertTrue(fresh.tier == old.tier && fresh.tracked && (fresh.type != old.type || !fresh.target.equals(old.target)));
        assertEquals(20, profile.balance);

        profile.daily.forEach(q -> q.completed = true);
        // The second call must not pay again, because dailyBonusClaimed is set by the first.
        DailyQuests.checkBonus(player, profile);
        DailyQuests.checkBonus(player, profile);
        // The last full day was yesterday, so the streak grows from 4 to 5 and the bonus is 100 +
        // 40% = 140 coins.
        assertEquals(140, Coins.count(player)); // streak 5: 100 coins + 40%
        assertEquals(List.of(5, 15), List.of(profile.streak, profile.renown));
        assertTrue(profile.dailyBonusClaimed && profile.lastFullDailyDay == today);
    }

    @Test
    void slotsRanksAndTrackingHaveTheirLimits() {
        // Slots grow with rank: 3 at rank 0 and 5 at rank 2, and 8 at rank 9, a rank past the
        // named ones.
        assertEquals(List.of(3, 5, 8), List.of(Ranks.questSlots(0), Ranks.questSlots(2), Ranks.questSlots(9)));
        // 60 renown is the threshold of rank 1, and renown past rank 5's threshold stays at rank
        // 5.
        assertEquals(List.of(0, 1, 5, 5), List.of(Ranks.rankFor(59), Ranks.rankFor(60), Ranks.rankFor(2400), Ranks.rankFor(99999)));
        // Ranks outside the table, such as 6 or -1, have no threshold and give -1.
        assertEquals(List.of(0, -1, -1), List.of(Ranks.threshold(0), Ranks.threshold(6), Ranks.threshold(-1)));
        // A rank without a name is shown by its number counted from 1, so index 6 is "Rank 7".
        assertEquals("Rank 7", Ranks.name(6).getString());
        // The reward bonus is 5% per rank (0.05 at rank 1, as paid above, and 0.15 at rank 3).
        assertEquals(List.of(0.15, 0.5), List.of(Ranks.rewardBonus(3), Ranks.shopDiscount(30)));

        // Three BOARD quests fill rank 0's 3 slots, so the SCROLL quest is refused.
        for (int i = 0; i < 3; i++) assertTrue(QuestManager.accept(player, quest(QuestType.CRAFT, "any", 1, QuestSource.BOARD)));
        assertFalse(QuestManager.accept(player, quest(QuestType.CRAFT, "any", 1, QuestSource.SCROLL)));
        assertTrue(printed(out, "Your 3 quest slots are all full."), out.toString());
        Quest encounter = quest(QuestType.KILL_MOB, "any", 1, QuestSource.ENCOUNTER);
        // The ENCOUNTER quest and the ADMIN quest (accepted with false) are both taken, although
        // all 3 slots are full.
        assertTrue(QuestManager.accept(player, encounter));
        assertTrue(QuestManager.accept(player, quest(QuestType.CRAFT, "any", 1, QuestSource.ADMIN), false));
        assertFalse(encounter.tracked); // three are tracked already
        QuestManager.toggleTrack(player, encounter.id);
        assertTrue(!encounter.tracked && printed(out, "You can track at most 3 quests."), out.toString());
        // Untracking the first quest frees a tracking place, so the encounter can now be tracked.
        QuestManager.toggleTrack(player, profile.active.get(0).id);
        QuestManager.toggleTrack(player, encounter.id);
        assertTrue(encounter.tracked && !profile.active.get(0).tracked);

        profile.active.clear();
        AlvovikData data = AlvovikData.get(host.server());
        Quest locked = quest(QuestType.CRAFT, "any", 1, QuestSource.BOARD);
        locked.minRank = 3;
        Quest lead = quest(QuestType.TRAVEL, "", 1, QuestSource.BOARD);
        lead.relative = true;
        lead.x = 100;
        lead.z = -50;
        data.board.addAll(List.of(locked, lead));
        BlockPos at = new BlockPos(10, 64, 20);
        // minRank 3 is the Veteran rank, which Dev's renown of 0 does not reach.
        assertFalse(BountyBoard.accept(player, locked.id, at));
        assertTrue(printed(out, "You need to reach Veteran to take this one."), out.toString());
        // A relative offset of (100, -50) taken at (10, 64, 20) becomes the absolute point (110,
        // -30) in the overworld.
        assertTrue(BountyBoard.accept(player, lead.id, at));
        Quest taken = profile.active.get(0);
        assertEquals(List.of(false, 110, -30, "minecraft:overworld"), List.of(taken.relative, taken.x, taken.z, taken.dimension));
        assertFalse(data.board.contains(lead));
        // Abandoning a quest taken from the board puts it back on the board.
        QuestManager.abandon(player, taken.id);
        assertTrue(data.board.contains(lead) && profile.active.isEmpty());
        // The board belongs to the shared world data, so the test removes what it added.
        data.board.removeAll(List.of(locked, lead));
    }
}
