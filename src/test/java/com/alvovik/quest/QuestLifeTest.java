/*
 * Tests that drive players and an admin through the intro quest, quest scrolls, player bounties,
 * community goals, encounters and mob coin drops on one hosted game. Before the host starts, a
 * community-goal file is written into the run folder, so the game runs with one small fishing
 * goal. The per-class lifecycle shares one Host and the operator Dev across all tests. Most tests
 * log in their own player, act as that player, and log out at the end, switching back to Dev for
 * admin commands. Outcomes are read from quest lists filtered by source, from printed lines and
 * from the screen text.
 */
package com.alvovik.quest;

import static com.alvovik.TestRuns.hold;
import static com.alvovik.TestRuns.printed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvovik.TestRuns;
import com.alvovik.AlvovikConfig;
import com.alvovik.block.ServiceBlock;
import com.alvovik.data.AlvovikData;
import com.alvovik.economy.Coins;
import com.alvovik.encounter.EncounterManager;
import com.alvovik.graph.GraphEngine;
import com.alvovik.guild.GuildNpc;
import com.alvovik.guild.GuildRole;

import host.Host;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.AbstractVillager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/** The intro quest, scrolls, player bounties, community goals, encounters and mob coins as players and an admin run them, through the host driver. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class QuestLifeTest {
    private final List<String> out = new ArrayList<>();
    private Host host;

    @BeforeAll
    void start() throws Exception {
        // The config file is written before host.start(), so the goal pool is in place from the
        // first tick.
        Path run = TestRuns.folder("quest-life");
        // The admin's pool of community goals: one small fishing goal, two catches to share the reward.
        Files.createDirectories(run.resolve("config/alvovik"));
        // The amount [4, 4] fixes the goal at 4 catches, and min_contribution 2 means each helper
        // needs 2 catches. Angler and Dev each reach that in the community-goal test, and the item
        // count [2, 2] shows up as "2×" in the reward line.
        Files.writeString(run.resolve("config/alvovik/community_goals.json"), """
                {"enabled": true, "length_days": 7, "min_contribution": 2, "min_contribution_percent": 0,
                 "goals": [{"type": "fish", "target": "any", "title": "The Big Catch", "amount": [4, 4], "weight": 10,
                            "reward": {"coins": 300, "renown": 25, "items": [{"item": "minecraft:emerald", "count": [2, 2]}]}}]}""");
        host = new Host(run, out::add);
        host.start();
        host.login("Dev", 4);
    }

    @AfterAll
    void stop() {
        host.stop();
    }

    /**
     * Selects the player's active quests that came from one source, such as INTRO, SCROLL or
     * ENCOUNTER.
     */
    private static List<Quest> quests(ServerPlayer p, QuestSource source) {
        return QuestManager.profile(p).active.stream().filter(q -> q.source == source).toList();
    }

    /** Clicks the button drawn on the same row as a text of the open screen. */
    private void clickBeside(String text, String button) {
        String screen = host.screenText();
        Matcher t = Pattern.compile("(\\d+),(\\d+) +[^\\n]*" + Pattern.quote(text)).matcher(screen);
        assertTrue(t.find(), screen);
        // The pattern requires a newline right after the closing bracket, so buttons marked
        // "(inactive)" never match.
        Matcher b = Pattern.compile(" (\\d+),(\\d+) +\\[button \"" + Pattern.quote(button) + "\"]\\n").matcher(screen);
        while (b.find()) {
            int dy = Integer.parseInt(b.group(2)) - Integer.parseInt(t.group(2));
            if (dy >= 0 && dy < 12) {
                host.click(Integer.parseInt(b.group(1)) + 4, Integer.parseInt(b.group(2)) + 4);
                return;
            }
        }
        throw new AssertionError("No " + button + " beside " + text + ":\n" + screen);
    }

    @Test
    void job07IntroPointsToABoardAndEndsAtTheBoardOrWithTheGuildMaster() {
        // A new player at level 0 starts with the intro quest.
        ServerPlayer nova = host.login("Nova", 0);
        Quest intro = quests(nova, QuestSource.INTRO).get(0);
        assertTrue(intro.relative && intro.tracked, "no board known yet, so no pointer");

        host.as("Dev");
        host.teleport(0.5, 64, 0.5, null);
        host.look(0, 0);
        // The guild command builds a quest board. After 20 ticks, the intro quest stops being
        // relative and points at that board, which is also recorded among the known board
        // positions.
        host.command("/alvovik admin guild");
        host.as("Nova");
        host.tick(20);
        BlockPos board = BlockPos.containing(intro.x, intro.y, intro.z);
        assertTrue(!intro.relative && AlvovikData.get(host.server()).questBoardPositions.contains(board.asLong()), "pointer " + board);
        assertEquals("alvovik:quest_board", BuiltInRegistries.BLOCK.getKey(nova.level().getBlockState(board).getBlock()).toString());

        // The board's facing decides which side the player stands on: two blocks out in front of
        // it, using that face.
        Direction front = nova.level().getBlockState(board).getValue(ServiceBlock.FACING);
        host.teleport(board.getX() + 0.5 + front.getStepX() * 2, board.getY(), board.getZ() + 0.5 + front.getStepZ() * 2, null);
        long coins = Coins.count(nova);
        host.useOn(board, front);
        assertTrue(printed(out, "[Nova] Completed Find the Quest Board! You got 25 coins, 1 renown"), out.toString());
        assertTrue(QuestManager.profile(nova).introBoard && quests(nova, QuestSource.INTRO).isEmpty());
        // The 25 coins of the intro reward go to the pocket.
        assertEquals(coins + 25, Coins.count(nova));
        host.logout("Nova");

        // The other way in: signing up with the Guild Master, on his dialogue screen.
        host.as("Dev");
        // Scans every entity in Dev's level for the Guild Master; if there are several, the last
        // one found is used.
        GuildNpc master = null;
        for (Entity e : host.player().serverLevel().getAllEntities()) {
            if (e instanceof GuildNpc npc && npc.role() == GuildRole.GUILD_MASTER) master = npc;
        }
        assertNotNull(master);
        host.teleport(master.getX(), master.getY(), master.getZ() - 2, null);
        host.interact(master);
        assertTrue(host.screenText().contains("[button \"Sign me up\"]"), host.screenText());
        host.click("Sign me up");
        assertTrue(printed(out, "[Dev] Completed Find the Quest Board!"), out.toString());
        assertTrue(host.screenText().contains("Welcome to the guild!"), host.screenText());
        host.click("Any work for me?");
        assertTrue(host.screenText().startsWith("== QuestBoardScreen"), host.screenText());
        host.press("escape");
    }

    @Test
    void job08ScrollsStartQuestsUntilTheSlotsAreFull() {
        ServerPlayer scribe = host.login("Scribe", 0);
        // Four scrolls are given but only three are used, because level 0 has 3 slots; the fourth
        // use must fail and leave one scroll in hand.
        host.give("alvovik:quest_scroll", 4);
        hold(host, "alvovik:quest_scroll");
        for (int i = 0; i < 3; i++) host.use();
        assertEquals(3, quests(scribe, QuestSource.SCROLL).size());
        assertTrue(quests(scribe, QuestSource.SCROLL).stream().allMatch(Quest::hasTimeLimit));
        assertEquals(3, out.stream().filter(l -> l.startsWith("[Scribe] Quest accepted: ")).count());
        // host.use() returns the interaction result, whose name shows the refusal.
        assertEquals("FAIL", host.use().name());
        assertTrue(printed(out, "[Scribe] Your 3 quest slots are all full."), out.toString());
        assertEquals(1, scribe.getMainHandItem().getCount(), "the refused scroll is kept");
        host.logout("Scribe");
    }

    @Test
    void job09BountiesArePostedClaimedAndRefundedAndHuntsAreTakenFromTheBoard() {
        host.login("Poster", 0);
        ServerPlayer rook = host.login("Rook", 0);
        ServerPlayer hunter = host.login("Hunter", 0);
        host.as("Poster");
        host.command("/bounty");
        assertTrue(printed(out, "[Poster] Nobody is wanted right now."), out.toString());
        host.command("/bounty place Nobody 100");
        assertTrue(printed(out, "[Poster] No player called Nobody has played here."), out.toString());
        host.command("/bounty place Rook 100000");
        // The amount is shown with thousands separators.
        assertTrue(printed(out, "[Poster] You can't afford 100,000 coins."), out.toString());
        host.as("Dev");
        host.command("/alvovik admin coins give Poster 500");
        host.as("Poster");
        host.command("/bounty place Rook 200");
        // The posting is broadcast, which is why Hunter sees it.
        assertTrue(printed(out, "[Hunter] Poster put 200 coins on Rook's head! Total bounty: 200 coins"), out.toString());
        host.command("/bounty list");
        assertTrue(printed(out, "[Poster]  Rook - 200 coins"), out.toString());

        host.as("Hunter");
        long carried = Coins.count(hunter);
        host.kill(rook);
        assertTrue(printed(out, "[Rook] Hunter claimed 200 coins for taking down Rook!"), out.toString());
        // The bounty is paid to the killer's pocket: the coins Hunter carried plus 200.
        assertEquals(carried + 200, Coins.count(hunter));

        // A notice nobody claims goes back to the poster's bank once it is older than the expiry.
        host.as("Poster");
        host.command("/bounty place Rook 100");
        AlvovikData data = AlvovikData.get(host.server());
        var notices = data.wanted.get(rook.getUUID());
        // Each notice's creation time is moved back 73 hours (73 × 3,600,000 ms). The 6000 ticks,
        // 5 minutes, then let the expiry check refund it to Poster's bank history and empty the
        // wanted list.
        notices.replaceAll(b -> new AlvovikData.PlayerBounty(b.poster(), b.posterName(), b.amount(), b.createdAt() - 73 * 3_600_000L));
        host.tick(6000);
        assertTrue(QuestManager.profile(host.player()).history.stream()
                .anyMatch(t -> t.amount() == 100 && t.reasonKey().equals("alvovik.tx.bounty_refund")));
        assertTrue(data.wanted.isEmpty());
        rook.revive(20);

        // A manhunt on the bounty board: Dev takes it on the board screen and hunts the target down.
        host.as("Dev");
        Quest hunt = null;
        // The board is refreshed up to 300 times until it offers a rank-0 manhunt on someone other
        // than Dev, since hunts on Dev himself are refused.
        for (int i = 0; i < 300 && hunt == null; i++) {
            host.command("/alvovik admin board refresh");
            hunt = data.board.stream().filter(q -> q.type == QuestType.KILL_PLAYER && q.minRank == 0
                    && !host.player().getUUID().equals(q.targetPlayer)).findFirst().orElse(null);
        }
        assertNotNull(hunt);
        ServerPlayer target = host.server().getPlayerList().getPlayer(hunt.targetPlayer);
        // A new bounty board is placed away from the origin at 40, 64, 43 and used from its north
        // face.
        host.teleport(40.5, 64, 40.5, null);
        host.give("alvovik:bounty_board", 1);
        hold(host, "alvovik:bounty_board");
        BlockPos stand = new BlockPos(40, 64, 43);
        host.place(stand);
        host.useOn(stand, Direction.NORTH);
        if (host.screenText().matches("(?s).*\\[button \"Bounties \\(\\d+\\)\"]\n.*")) host.click("Bounties"); // the board remembers its tab
        // The board is paged with ">" up to three times until a Manhunt offer is shown.
        for (int page = 0; page < 3 && !host.screenText().contains("Manhunt"); page++) host.click(">");
        clickBeside("Manhunt", "Accept");
        assertTrue(printed(out, "[" + target.getGameProfile().getName() + "] Someone has taken a bounty on your head!"), out.toString());
        host.press("escape");
        host.kill(target);
        assertTrue(printed(out, "[Dev] Completed Manhunt!"), out.toString());
        assertTrue(printed(out, "[" + target.getGameProfile().getName() + "] Dev hunted you down!"), out.toString());
        // The cooldown is held as wall-clock milliseconds, so it must lie after the current time.
        assertTrue(QuestManager.profile(target).huntCooldownUntil > System.currentTimeMillis());
        target.revive(20);
        for (String name : List.of("Poster", "Rook", "Hunter")) host.logout(name);
    }

    @Test
    void job10CommunityGoalsTakeCatchesShowInTheJournalAndPayTheHelpers() {
        AlvovikData data = AlvovikData.get(host.server());
        // The 100 ticks give the game time to open the goal from the pool.
        host.tick(100);
        CommunityGoal goal = data.communityGoals.get(0);
        assertEquals("The Big Catch", goal.title);
        assertTrue(printed(out, "New community goal: The Big Catch - "), out.toString());

        host.login("Angler", 0);
        // The goal's target is "any", so the salmon counts too: Angler's 2 cod plus Dev's 1 salmon
        // make 3/4 (75%) from 2 helpers.
        host.fish("minecraft:cod", 2);
        host.logout("Angler");
        host.as("Dev");
        host.fish("minecraft:salmon", 1);
        host.tick(20);
        host.command("/alvovik journal");
        host.click("Community");
        String screen = host.screenText();
        assertTrue(screen.contains("3/4  (75%)") && screen.contains("2 helpers") && screen.contains("You: 1"), screen);
        // The fourth catch completes the goal, and Dev's 2 catches meet the minimum of 2, so Dev
        // is paid at once.
        host.fish("minecraft:salmon", 1);
        assertTrue(printed(out, "Community goal reached: The Big Catch! 2 helpers earn 300 coins, 25 renown, 2×"), out.toString());
        assertTrue(printed(out, "[Dev] Your reward for The Big Catch: 300 coins"), out.toString());
        host.tick(20);
        screen = host.screenText();
        assertTrue(screen.contains("Done!") && screen.contains("4/4  (100%)") && screen.contains("You: 2 ✔"), screen);
        host.press("escape");

        // The helper who was away gets the reward on coming back.
        ServerPlayer angler = host.login("Angler", -1);
        assertTrue(printed(out, "[Angler] Your reward for The Big Catch: 300 coins"), out.toString());
        assertEquals(25, QuestManager.profile(angler).renown);
        host.logout("Angler");
        host.as("Dev");
    }

    @Test
    void job11EncountersStartFromTheAdminAndTheDefaultGraphAndResolve() {
        ServerPlayer w = host.login("Wayfarer", 0);
        host.teleport(-200.5, 64, -200.5, null);
        host.as("Dev");
        host.command("/alvovik admin encounter Wayfarer bogus");
        assertTrue(printed(out, "[Dev] Unknown encounter: bogus"), out.toString());
        for (String type : List.of("ambush", "elite")) {
            host.command("/alvovik admin encounter Wayfarer " + type);
            host.as("Wayfarer");
            Quest fight = quests(w, QuestSource.ENCOUNTER).get(0);
            // The entity list is copied because killing the encounter's entities can change it;
            // the quest completes once every one is dead.
            for (var id : List.copyOf(fight.encounterEntities)) host.kill(w.serverLevel().getEntity(id));
            assertTrue(fight.completed && quests(w, QuestSource.ENCOUNTER).isEmpty(), type);
            host.as("Dev");
        }
        assertTrue(printed(out, "[Wayfarer] Completed Ambush!!") && printed(out, "[Wayfarer] Completed Elite Foe!"), out.toString());

        host.command("/alvovik admin encounter Wayfarer treasure");
        Quest treasure = quests(w, QuestSource.ENCOUNTER).get(0);
        host.as("Wayfarer");
        // Reaching the treasure's x, z is enough; the 20 ticks let the position check run.
        host.teleport(treasure.x + 0.5, 64, treasure.z + 0.5, null);
        host.tick(20);
        assertTrue(printed(out, "[Wayfarer] You found the treasure!") && treasure.completed, out.toString());

        host.as("Dev");
        host.command("/alvovik admin encounter Wayfarer merchant");
        // The merchant is found by its tag; if several carry it, the last one found is used.
        AbstractVillager merchant = null;
        for (Entity e : w.serverLevel().getAllEntities()) {
            if (e.getTags().contains(EncounterManager.MERCHANT_TAG)) merchant = (AbstractVillager) e;
        }
        host.as("Wayfarer");
        var offer = merchant.getOffers().get(0);
        host.give(BuiltInRegistries.ITEM.getKey(offer.getCostA().getItem()).toString(), offer.getCostA().getCount());
        int had = w.getInventory().countItem(offer.getResult().getItem());
        host.trade(merchant, 0);
        assertEquals(had + offer.getResult().getCount(), w.getInventory().countItem(offer.getResult().getItem()));

        host.as("Dev");
        host.command("/alvovik admin encounter Wayfarer lost_traveler");
        Quest help = quests(w, QuestSource.ENCOUNTER).get(0);
        Entity traveler = w.serverLevel().getEntity(help.encounterEntities.get(0));
        host.as("Wayfarer");
        // The inventory is emptied so that the first talk lists what is needed; the second talk,
        // after the items are given, completes the quest and removes the traveler.
        w.getInventory().clearContent();
        host.teleport(traveler.getX() + 1, traveler.getY(), traveler.getZ(), null);
        host.interact(traveler);
        assertTrue(printed(out, "[Wayfarer] (action bar) I need " + help.amount), out.toString());
        host.give(help.target, help.amount);
        host.interact(traveler);
        assertTrue(printed(out, "[Wayfarer] Thank you, kind stranger!") && help.completed && !traveler.isAlive(), out.toString());

        host.as("Dev");
        host.command("/alvovik admin encounter Wayfarer stranger");
        host.as("Wayfarer");
        // The stranger is spawned twice, so that both decline and accept can be tested; accepting
        // adds one CONTRACT quest.
        host.command("/alvovik contract decline");
        assertTrue(printed(out, "[Wayfarer] The stranger shrugs and walks away."), out.toString());
        host.as("Dev");
        host.command("/alvovik admin encounter Wayfarer stranger");
        host.as("Wayfarer");
        host.command("/alvovik contract accept");
        assertEquals(1, quests(w, QuestSource.CONTRACT).size());

        // The default encounters graph: every 5 minutes of play, a 30% chance of a random encounter.
        boolean started = false;
        // Runs up to 40 rounds of 6000 ticks, which is 5 minutes of play each. The player is moved
        // 8 blocks back and forth each round, and the graph log is checked for an encounter start.
        for (int round = 0; round < 40 && !started; round++) {
            host.teleport(w.getX() + (round % 2 == 0 ? 8 : -8), 64, w.getZ(), null);
            host.tick(6000);
            started = GraphEngine.log().forPlayer(w.getUUID()).stream().anyMatch(e -> e.graph.equals("encounters")
                    && e.notes.stream().anyMatch(n -> n.startsWith("started ")));
        }
        assertTrue(started);
        host.logout("Wayfarer");
        host.as("Dev");
    }

    @Test
    void job12HostileMobsKilledByAPlayerDropCoins() {
        ServerPlayer slayer = host.login("Slayer", 0);
        host.teleport(300.5, 64, 300.5, null);
        // The drop chance is forced to 1.0 so every eligible kill drops coins. The old value is
        // restored in finally, even if an assertion fails.
        double chance = AlvovikConfig.COIN_DROP_CHANCE.get();
        AlvovikConfig.COIN_DROP_CHANCE.set(1.0);
        long carried = Coins.count(slayer);
        try {
            host.kill(host.spawn("minecraft:cow", slayer.position().add(1, 0, 0), null));
            host.tick(2);
            assertEquals(carried, Coins.count(slayer), "no coins from animals");
            host.kill(host.spawn("minecraft:zombie", slayer.position().add(1, 0, 0), null));
            host.tick(2);
            long coins = Coins.count(slayer) - carried;
            // A zombie has 20 health, and the coins from killing it must fall between 1 and 5.
            assertTrue(coins >= 1 && coins <= 5, "a zombie's 20 health gives 1 to 5 coins: " + coins);
            // Mob coins are also counted in the profile's daily tally.
            assertEquals(coins, QuestManager.profile(slayer).mobCoinsToday);
        } finally {
            AlvovikConfig.COIN_DROP_CHANCE.set(chance);
            host.logout("Slayer");
            host.as("Dev");
        }
    }
}
