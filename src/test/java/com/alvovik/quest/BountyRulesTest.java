/*
 * Checks the rules under player bounties, hunt quests, community goals and mob coins on a live
 * Host server. One host and its saved data serve every test. After each test, clear logs out
 * everyone but Dev, makes Dev the acting player, empties the wanted notices and community goals,
 * and empties out, so each test sees only its own printed lines. Tests drive commands, kills,
 * crafting and spawns through the host, and read results from profiles and AlvovikData. Where a
 * test switches an AlvovikConfig value it sets it back, either directly or in a finally block.
 */
package com.alvovik.quest;

import static com.alvovik.TestRuns.printed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvovik.TestRuns;
import com.alvovik.AlvovikConfig;
import com.alvovik.admin.AdminActions;
import com.alvovik.data.AlvovikData;
import com.alvovik.data.PlayerProfile;
import com.alvovik.economy.Coins;
import com.alvovik.event.QuestEvents;
import com.google.gson.JsonParser;

import host.Host;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/** The rules under bounties, hunts, community goals and mob coins. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class BountyRulesTest {
    /**
     * The current test's printed lines. clear empties it after each test.
     */
    private final List<String> out = new ArrayList<>();
    private Host host;
    /**
     * The server's saved data, read and reset directly by the tests.
     */
    private AlvovikData data;

    @BeforeAll
    void start() throws Exception {
        Path run = TestRuns.folder("bounty-rules");
        host = new Host(run, out::add);
        host.start();
        host.login("Dev", 4);
        data = AlvovikData.get(host.server());
    }

    @AfterAll
    void stop() {
        host.stop();
    }

    @AfterEach
    void clear() {
        // Logs out every player except Dev by name and makes Dev the acting player again.
        for (ServerPlayer p : host.players()) if (!p.getGameProfile().getName().equals("Dev")) host.logout(p.getGameProfile().getName());
        host.as("Dev");
        data.wanted.clear();
        data.communityGoals.clear();
        out.clear();
    }

    private CommunityGoal goal(String title) {
        // orElseThrow fails the test if no goal has that title.
        return data.communityGoals.stream().filter(g -> g.title.equals(title)).findFirst().orElseThrow();
    }

    /**
     * Logs in a player at level 0 with an empty inventory, so carried coins count 0, and sets the
     * stored balance to coins.
     */
    private ServerPlayer rich(String name, long coins) {
        ServerPlayer p = host.login(name, 0);
        p.getInventory().clearContent();
        QuestManager.profile(p).balance = coins;
        return p;
    }

    @Test
    void placingIsRefusedBeforeAnythingIsChargedAndSpendsCarriedCoinsFirst() {
        ServerPlayer ann = rich("Ann", 100);
        host.login("Bob", 0);
        host.as("Ann");
        // The four refusals: bounties switched off, 49 under the 50 minimum, a bounty on "ann"
        // that resolves to Ann herself, and 150 against 30 carried plus 100 stored.
        AlvovikConfig.PLAYER_POSTED_BOUNTIES.set(false);
        host.command("/bounty place Bob 100");
        AlvovikConfig.PLAYER_POSTED_BOUNTIES.set(true);
        host.command("/bounty place Bob 49");
        host.command("/bounty place ann 100");
        host.give("alvovik:copper_coin", 30);
        host.command("/bounty place Bob 150");
        for (String refusal : List.of("Player bounties are switched off.", "The smallest bounty is 50 coins.",
                "You can't put a bounty on yourself.", "You can't afford 150 coins.")) {
            assertTrue(printed(out, "[Ann] " + refusal), refusal);
        }
        // None of the refusals charged anything: there is no notice, 30 coins are still carried
        // and 100 still stored.
        assertTrue(data.wanted.isEmpty() && Coins.count(ann) == 30 && QuestManager.profile(ann).balance == 100);
        // The 120 takes the 30 carried coins first and the remaining 90 from the balance, leaving
        // 10.
        host.command("/bounty place Bob 120");
        assertEquals(0, Coins.count(ann));
        assertEquals(10, QuestManager.profile(ann).balance);
        assertEquals(120, data.wantedTotal(QuestManager.profile(host.server().getPlayerList().getPlayerByName("Bob")).uuid));
    }

    @Test
    void aKillPaysTheOtherPostersAndLeavesTheKillersOwnNotice() {
        rich("Ann", 500);
        ServerPlayer bob = host.login("Bob", 0);
        ServerPlayer cid = rich("Cid", 500);
        host.as("Ann");
        // Ann posts 100 and Cid 60 on Bob. Cid, the acting player, then kills Bob.
        host.command("/bounty place Bob 100");
        host.as("Cid");
        host.command("/bounty place Bob 60");
        host.kill(bob);
        // Cid collects only Ann's 100, his own 60 stays on Bob, and Ann sees the claim.
        assertTrue(printed(out, "[Ann] Cid claimed 100 coins for taking down Bob!"), out.toString());
        // rich emptied Cid's inventory, so all 100 carried coins come from the claim.
        assertEquals(100, Coins.count(cid));
        assertEquals(60, data.wantedTotal(bob.getUUID()));
        bob.revive(20);
        host.as("Ann");
        // Ann's kill claims Cid's 60, after which Bob has no notices left.
        host.kill(bob);
        assertTrue(printed(out, "[Bob] Ann claimed 60 coins for taking down Bob!"), out.toString());
        assertFalse(data.wanted.containsKey(bob.getUUID()));
    }

    @Test
    void onlyNoticesPastTheExpiryAreRefundedEvenToAnOfflinePoster() {
        rich("Ann", 500);
        ServerPlayer bob = host.login("Bob", 0);
        host.as("Ann");
        host.command("/bounty place Bob 100");
        host.command("/bounty place Bob 70");
        PlayerProfile ann = QuestManager.profile(host.player());
        host.logout("Ann");
        // The expiry in milliseconds is the configured hours times 3,600,000.
        long hour = 3_600_000L, expiry = AlvovikConfig.PLAYER_BOUNTY_EXPIRY_HOURS.get() * hour;
        // Backdates the 100 notice to a minute past expiry and the 70 notice to an hour short of
        // it.
        data.wanted.get(bob.getUUID()).replaceAll(b -> new AlvovikData.PlayerBounty(b.poster(), b.posterName(), b.amount(),
                b.createdAt() - (b.amount() == 100 ? expiry + 60_000 : expiry - hour)));
        PlayerBounties.expireOld(host.server());
        // 500 minus 100 and 70 leaves 330, and the refund of 100 makes 430, even though Ann is
        // offline.
        assertEquals(430, ann.balance);
        // The newest history entry sits at the head: the refund reason, Bob and 100.
        assertEquals("alvovik.tx.bounty_refund Bob 100", ann.history.peekFirst().reasonKey() + " " + ann.history.peekFirst().arg()
                + " " + ann.history.peekFirst().amount());
        // Only the unexpired 70 is still on Bob.
        assertEquals(70, data.wantedTotal(bob.getUUID()));
    }

    @Test
    void huntsNeedPvpAndATargetOffCooldownAndNeverTheHunter() {
        ServerPlayer ann = host.login("Ann", 0);
        ServerPlayer bob = host.login("Bob", 0);
        var ctx = QuestGenerator.Context.forBoard(host.server());
        // Seeded so the generated hunts are the same on every run.
        RandomSource random = RandomSource.create(1);
        Quest hunt = QuestGenerator.build(ctx, QuestTier.NORMAL, QuestType.KILL_PLAYER, random);
        assertNotNull(hunt);
        // A hunt needs PvP allowed and the player-kill quest setting on. With either off, build
        // returns null.
        host.server().setPvpAllowed(false);
        assertNull(QuestGenerator.build(ctx, QuestTier.NORMAL, QuestType.KILL_PLAYER, random));
        host.server().setPvpAllowed(true);
        AlvovikConfig.PLAYER_KILL_QUESTS.set(false);
        assertNull(QuestGenerator.build(ctx, QuestTier.NORMAL, QuestType.KILL_PLAYER, random));
        AlvovikConfig.PLAYER_KILL_QUESTS.set(true);

        // A kill without a hunt quest puts nobody on cooldown; a hunted-down target is skipped afterwards.
        host.as("Ann");
        host.kill(bob);
        bob.revive(20);
        assertEquals(0, QuestManager.profile(bob).huntCooldownUntil);
        // Every player but Bob is put on cooldown for a minute, so ten builds in a row must all
        // target Bob.
        for (ServerPlayer p : host.players()) if (p != bob) QuestManager.profile(p).huntCooldownUntil = System.currentTimeMillis() + 60_000;
        for (int i = 0; i < 10; i++) assertEquals(bob.getUUID(), QuestGenerator.build(ctx, QuestTier.NORMAL, QuestType.KILL_PLAYER, random).targetPlayer);
        // Once Bob is on cooldown too, no target remains and build returns null.
        QuestManager.profile(bob).huntCooldownUntil = System.currentTimeMillis() + 60_000;
        assertNull(QuestGenerator.build(ctx, QuestTier.NORMAL, QuestType.KILL_PLAYER, random));

        // With its target set to Ann and placed on the board, the hunt cannot be accepted by Ann,
        // who gets an action-bar refusal. It is removed afterwards.
        hunt.targetPlayer = ann.getUUID();
        data.board.add(hunt);
        assertFalse(BountyBoard.accept(ann, hunt.id, BlockPos.ZERO));
        assertTrue(printed(out, "[Ann] (action bar) You can't hunt yourself."), out.toString());
        data.board.remove(hunt);
    }

    @Test
    void communityGoalsCountOnlyRealWorkAndRewardOnlyHelpersAboveTheThreshold() {
        ServerPlayer ann = host.login("Ann", 0);
        ServerPlayer bob = host.login("Bob", 0);
        host.as("Dev");
        // Starts a craft goal titled Bake for 40 bread. Its minimum contribution is 5% of 40,
        // which is 2.
        AdminActions.startGoal(host.player(), GoalType.CRAFT, "bread", "Bake", 40, 7, 100, 5, false);
        CommunityGoal g = goal("Bake");
        assertEquals(2, g.minContribution, "5% of 40");
        host.as("Ann");
        // Bread crafted in creative and cake crafted in survival do not count, while the 9
        // survival bread do.
        ann.setGameMode(net.minecraft.world.level.GameType.CREATIVE);
        host.craft("minecraft:bread", 5);
        ann.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
        host.craft("minecraft:cake", 5);
        host.craft("minecraft:bread", 9);
        assertEquals(9, g.progress);
        // 9 of 40 is 22.5%, short of the 25% notice. Two more make 11, or 27.5%, and the notice is
        // broadcast.
        assertFalse(printed(out, "Bake is 25% done"));
        host.craft("minecraft:bread", 2);
        assertTrue(printed(out, "[Bob] Bake is 25% done: Craft 40 "), out.toString());
        host.as("Bob");
        // Bob adds 1. Ann's 64 count only up to the target, 28 more, so her total is 39.
        host.craft("minecraft:bread", 1);
        host.as("Ann");
        host.craft("minecraft:bread", 64);
        assertEquals(40, g.progress);
        assertEquals(List.of(39, 1), List.of(g.contribution(ann.getUUID()), g.contribution(bob.getUUID())));
        // The jump from 12 to 40 brings only the completion notice, not a 50% one. Bob's 1 is
        // under the minimum of 2, so Ann is the only helper rewarded.
        assertFalse(printed(out, "Bake is 50% done"));
        assertTrue(printed(out, "[Bob] Community goal reached: Bake! 1 helpers earn 100 coins, 5 renown"), out.toString());
        assertTrue(printed(out, "[Ann] Your reward for Bake:") && !printed(out, "[Bob] Your reward"), out.toString());

        // A goal past its last day takes no more work and is dropped with a notice.
        AdminActions.startGoal(host.player(), GoalType.CRAFT, "any", "Late", 10, 1, 0, 0, false);
        CommunityGoal late = goal("Late");
        // Setting endsDay to today makes the goal refuse work, so 3 bread add nothing.
        late.endsDay = DailyQuests.today();
        host.craft("minecraft:bread", 3);
        assertEquals(0, late.progress);
        // Within 100 ticks the expired goal is dropped and the notice is printed.
        host.tick(100);
        assertTrue(printed(out, "Community goal ran out of time: Late (0/10)") && !data.communityGoals.contains(late), out.toString());
    }

    @Test
    void autoGoalsScaleWithThePlayersAndRoundToNiceNumbers() {
        int seen = 0;
        // Counts profiles seen in the last 24 hours, 86,400,000 ms.
        for (PlayerProfile p : data.profiles()) if (p.lastSeen > System.currentTimeMillis() - 86_400_000L) seen++;
        // The heavily weighted mine goal names a block that does not exist and is not chosen. The
        // zombie goal is used, its target given the minecraft namespace.
        CommunityConfig config = CommunityConfig.parse(JsonParser.parseString("""
                {"min_contribution": 3, "goals": [{"type": "mine", "target": "minecraft:no_such_block", "weight": 1000},
                 {"type": "kill_mob", "target": "zombie", "amount": [40, 40], "per_player": 3, "reward": {"coins": 50}}]}""")
                .getAsJsonObject());
        CommunityGoal g = CommunityGoals.generate(host.server(), config, RandomSource.create(2));
        assertEquals("minecraft:zombie", g.target);
        // The amount is 40 plus 3 per player seen, counting at least one, passed through nice. The
        // reward coins are scaled by the reward multiplier and rounded.
        assertEquals(CommunityGoals.nice(40 + 3 * Math.max(seen, 1)), g.amount);
        assertTrue(g.auto && g.reward.coins == Math.round(50 * AlvovikConfig.REWARD_MULTIPLIER.get()));
        // nice turns 1234 into 1250, 47 into 45 and 0 into 1, and leaves 7 alone.
        assertEquals(List.of(1250, 45, 7, 1), List.of(CommunityGoals.nice(1234), CommunityGoals.nice(47), CommunityGoals.nice(7),
                CommunityGoals.nice(0)));
        // With only the unusable mine entry left, generate returns null.
        config.goals.remove(1);
        assertNull(CommunityGoals.generate(host.server(), config, RandomSource.create(2)));
    }

    @Test
    void mobCoinsAreCappedPerDayAndCountForPetsAndBosses() {
        ServerPlayer p = rich("Ann", 0);
        PlayerProfile profile = QuestManager.profile(p);
        // Under the daily cap in effect, requests of 100, 60, 7 and 0 coins pay 100, 50, 1 and 0,
        // bringing today's tally to 151.
        assertEquals(List.of(100L, 50L, 1L, 0L), List.of(QuestEvents.mobCoins(p, 100), QuestEvents.mobCoins(p, 60),
                QuestEvents.mobCoins(p, 7), QuestEvents.mobCoins(p, 0)));
        assertEquals(151, profile.mobCoinsToday);
        // Dating the tally to yesterday starts a new day, so 7 are paid in full and the tally
        // restarts at 7.
        profile.mobCoinDay = DailyQuests.today() - 1;
        assertEquals(7, QuestEvents.mobCoins(p, 7));
        assertEquals(7, profile.mobCoinsToday);

        double chance = AlvovikConfig.COIN_DROP_CHANCE.get();
        int cap = AlvovikConfig.MOB_COINS_PER_DAY.get();
        // A drop chance of 1 makes every kill drop coins. The cap of 0 leaves drops unlimited, and
        // today's tally must then stay at 7.
        AlvovikConfig.COIN_DROP_CHANCE.set(1.0);
        AlvovikConfig.MOB_COINS_PER_DAY.set(0);
        try {
            host.teleport(50.5, 64, 50.5, null);
            TamableAnimal wolf = (TamableAnimal) host.spawn("minecraft:wolf", p.position(), null);
            // A zombie killed by the tamed wolf pays its owner between 1 and 5 coins.
            wolf.tame(p);
            LivingEntity zombie = (LivingEntity) host.spawn("minecraft:zombie", p.position(), null);
            zombie.hurt(wolf.damageSources().mobAttack(wolf), Float.MAX_VALUE);
            host.tick(1);
            long fromPet = Coins.count(p);
            assertTrue(fromPet >= 1 && fromPet <= 5, "the owner gets the pet's kill: " + fromPet);
            // The killed wither pays a multiple of 10 between 10 and 750.
            host.kill(host.spawn("minecraft:wither", p.position(), null));
            host.tick(1);
            long boss = Coins.count(p) - fromPet;
            assertTrue(boss >= 10 && boss % 10 == 0 && boss <= 750, "a boss pays ten times: " + boss);
            assertEquals(7, profile.mobCoinsToday, "no cap, no count");
        } finally {
            // Restores the saved drop chance and daily cap even after a failure.
            AlvovikConfig.COIN_DROP_CHANCE.set(chance);
            AlvovikConfig.MOB_COINS_PER_DAY.set(cap);
        }
    }
}
