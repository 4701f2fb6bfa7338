/*
 * Tests that play the quest journal, the quest and bounty boards, quest progress, dailies and
 * ranks through one hosted game. The per-class lifecycle lets the non-static start and stop
 * methods share one Host and one operator, Dev, for every test. Each test begins with fresh(),
 * which resets Dev's profile and coins and empties the printed lines. act() performs each quest
 * type's work the way a player would. Results are checked from three places: the profile, the
 * lines the host printed, and the text of the open screen.
 */
package com.alvovik.quest;

import static com.alvovik.TestRuns.printed;
import static org.junit.jupiter.api.Assertions.*;

import com.alvovik.TestRuns;
import com.alvovik.client.ClientData;
import com.alvovik.client.ClientHooks;
import com.alvovik.data.AlvovikData;
import com.alvovik.data.PlayerProfile;
import com.alvovik.economy.Coins;
import com.alvovik.network.ServerActions;
import com.alvovik.util.Tags;

import host.Host;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/** The journal, quest and bounty boards, quest progress, daily quests and ranks as a player meets them, through the host driver. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class QuestJobsTest {
    /**
     * The quest board is placed here once in start() and is reused by every test; act() also sends
     * gather hand-ins to this position.
     */
    static final BlockPos QUEST_BOARD = new BlockPos(3, 64, -2);
    /**
     * MINE quests reuse this single block: act() sets it to the target block and breaks it again
     * for each unit of work.
     */
    static final BlockPos ORE = new BlockPos(0, 64, 2);
    /**
     * Every line the host prints is collected here through out::add; fresh() clears it, so
     * printed() checks only see the current test's lines.
     */
    final List<String> out = new ArrayList<>();
    Host host;

    @BeforeAll
    void start() throws Exception {
        host = new Host(TestRuns.folder("quest-jobs"), out::add);
        host.start();
        host.login("Dev", 4);
        profile().introBoard = true; // the intro guide stays out of the way
        place("alvovik:quest_board", QUEST_BOARD);
    }

    @AfterAll
    void stop() {
        host.stop();
    }

    /**
     * The profile is looked up on each call from whichever player the host is currently acting as,
     * so it follows host.as().
     */
    PlayerProfile profile() {
        return QuestManager.profile(host.player());
    }

    /** Dev with no quests, no dailies, no coins on him and the given renown. */
    PlayerProfile fresh(int renown) {
        host.as("Dev");
        if (host.minecraft().screen != null) host.press("escape");
        PlayerProfile p = profile();
        p.active.clear();
        p.daily.clear();
        p.renown = renown;
        p.streak = 0;
        p.lastFullDailyDay = Long.MIN_VALUE;
        Coins.removeAll(host.player());
        host.tick(1);
        out.clear();
        return p;
    }

    String screen() {
        return host.screenText();
    }

    /**
     * Screen text starts with "== " and the screen's name; on failure the whole screen text is
     * shown.
     */
    void assertScreen(String name) {
        assertTrue(screen().startsWith("== " + name), screen());
    }

    /**
     * Selects the first of hotbar slots 0 to 8 that holds the item. If none does, it gives one and
     * calls itself again, so the hotbar search runs once more.
     */
    void hold(String item) {
        var inv = host.player().getInventory();
        int slot = -1;
        for (int i = 0; i < 9 && slot < 0; i++) if (BuiltInRegistries.ITEM.getKey(inv.getItem(i).getItem()).toString().equals(item)) slot = i;
        if (slot < 0) {
            host.give(item, 1);
            hold(item);
        } else {
            host.select(slot);
        }
    }

    void place(String item, BlockPos pos) {
        hold(item);
        host.place(pos);
    }

    /**
     * Grants the quest through the admin command and returns the last entry of the active list,
     * which is taken to be the new quest.
     */
    Quest give(String type, String tier) {
        host.command("/alvovik admin quest Dev " + type + " " + tier);
        return profile().active.get(profile().active.size() - 1);
    }

    /**
     * Builds the one-entry payload that client actions carry, such as the quest id for HAND_IN or
     * the offer id for BOARD_ACCEPT.
     */
    static CompoundTag arg(String key, UUID id) {
        CompoundTag tag = new CompoundTag();
        Tags.store(tag, key, UUIDUtil.CODEC, id);
        return tag;
    }

    /**
     * A target of "any" cannot be spawned or caught as is, so a concrete default is used instead:
     * or("any", "cod") gives "cod", while or("minecraft:salmon", "cod") gives "minecraft:salmon".
     */
    static String or(String target, String any) {
        return target.equals("any") ? any : target;
    }

    /**
     * Spawns the mob two blocks along x from the player, near enough for the host's kill, breed
     * and tame actions.
     */
    Mob mob(String type) {
        return (Mob) host.spawn(type, host.player().position().add(2, 0, 0), null);
    }

    void repeat(int times, Runnable r) {
        for (int i = 0; i < times; i++) r.run();
    }

    /** Goes to x z, does what is there to do, lets two seconds pass, and comes back. */
    void away(int x, int z, Runnable there) {
        host.teleport(x + 0.5, 64, z + 0.5, null);
        there.run();
        host.tick(40);
        host.teleport(0.5, 64, 0.5, null);
    }

    /** Does what the quest asks, the way a player would. */
    void act(Quest q) {
        String t = q.target;
        switch (q.type) {
            case KILL_MOB -> repeat(q.amount, () -> host.kill(mob(t)));
            case MINE -> repeat(q.amount, () -> {
                // Breaking removes the block, so it is set again on each repetition. Because it is
                // set by the level and not placed by the player, it counts as mining work, unlike
                // the player-placed stone in the play test.
                host.player().level().setBlock(ORE, BuiltInRegistries.BLOCK.get(ResourceLocation.parse(t)).defaultBlockState(), Block.UPDATE_ALL);
                host.breakBlock(ORE);
            });
            case CRAFT -> host.craft(t, q.amount);
            case SMELT -> host.smelt(t, q.amount);
            case FISH -> host.fish(or(t, "cod"), q.amount);
            // Each unit of breeding needs a fresh pair of the same kind.
            case BREED -> repeat(q.amount, () -> host.breed(mob(or(t, "cow")), mob(or(t, "cow"))));
            case TAME -> repeat(q.amount, () -> host.tame((Animal) mob(or(t, "wolf"))));
            case TRADE -> {
                CompoundTag data = new CompoundTag();
                data.putString("profession", or(t, "minecraft:farmer"));
                data.putString("type", "minecraft:plains");
                data.putInt("level", 1);
                CompoundTag nbt = new CompoundTag();
                nbt.put("VillagerData", data);
                // A level-1 plains villager is spawned with the quest's profession (farmer for
                // "any"), so that its first offer exists to trade on.
                AbstractVillager v = (AbstractVillager) host.spawn("villager", host.player().position().add(1, 0, 0), nbt);
                repeat(q.amount, () -> {
                    // The cost of offer 0 is read again before every trade, and exactly that stack
                    // is given, so each trade can be paid.
                    ItemStack cost = v.getOffers().get(0).getCostA();
                    host.give(BuiltInRegistries.ITEM.getKey(cost.getItem()).toString(), cost.getCount());
                    host.trade(v, 0);
                });
            }
            case GATHER -> {
                // The 20 ticks let the server see the items in the inventory before the hand-in
                // action is sent straight to the quest board.
                host.give(t, q.amount);
                host.tick(20);
                ClientHooks.send(ServerActions.HAND_IN, QUEST_BOARD, arg("quest", q.id));
                host.settle();
            }
            case TRAVEL -> away(q.x, q.z, () -> { });
            // The target biome is painted over a 40-block square around 900, 900 after arriving
            // there.
            case EXPLORE_BIOME -> away(900, 900, () -> host.biome(t, 880, 880, 920, 920));
            case VISIT_STRUCTURE -> away(1500, 1500, () -> host.structure(t, 1500, 1500, 16));
            // A quest type with no branch here fails the test instead of passing silently.
            default -> fail("No play for " + q.type);
        }
    }

    @Test
    void journalOpensByKeyCommandAndItemWithItsTabsAndAdminButton() {
        // Opens the journal three ways: the ";" key, the journal command and using the journal
        // item.
        PlayerProfile p = fresh(0);
        host.press(";");
        assertScreen("JournalScreen");
        host.press("escape");
        host.command("/alvovik journal");
        assertScreen("JournalScreen");
        host.press("escape");
        hold("alvovik:quest_journal");
        host.use();
        assertScreen("JournalScreen");

        Quest q = give("craft", "easy");
        host.tick(1);
        host.click("Quests");
        host.click("Untrack");
        host.tick(1);
        // Clicking Untrack clears the tracked flag and swaps the button to Track.
        assertFalse(q.tracked);
        assertTrue(screen().contains("[button \"Track\"]"), screen());
        host.click("Abandon");
        host.tick(1);
        assertTrue(p.active.isEmpty() && printed(out, "[Dev] Abandoned Crafting Order"), out.toString());

        // The admin reset fills the dailies, so the Daily tab has quests to track.
        host.command("/alvovik admin daily reset Dev");
        host.tick(1);
        host.click("Daily");
        assertTrue(screen().contains("Finish every daily for 100 coins and 15 renown") && screen().contains("Streak: 0 days"), screen());
        host.click("Track");
        host.tick(1);
        assertTrue(p.daily.get(0).tracked);
        host.click("Community");
        // A tab's own button is drawn inactive while that tab is open.
        assertTrue(screen().contains("[button \"Community\"] (inactive)"), screen());
        host.click("Admin");
        assertScreen("AdminScreen");

        host.press("escape");
        // Once deopped, Dev's journal must not show the Admin button.
        host.deop("Dev");
        host.press(";");
        assertFalse(screen().contains("\"Admin\""), screen());
        ClientHooks.send(ServerActions.ADMIN_OPEN, BlockPos.ZERO, new CompoundTag()); // a forged click is refused too
        host.settle();
        assertScreen("JournalScreen");
        // Dev's operator level is restored because the other tests rely on it.
        host.op("Dev", 4);
    }

    @Test
    void questBoardTakesOffersAndDeliveriesAndKeepsTheSlotLimit() {
        // Renown 2400 gives a rank whose slot limit the end of this test expects to be 8.
        PlayerProfile p = fresh(2400);
        host.command("/alvovik admin board refresh");
        host.useOn(QUEST_BOARD, Direction.UP);
        assertTrue(screen().contains("[button \"Quests (6)\"] (inactive)"), screen());
        host.click("Accept");
        host.tick(1);
        assertTrue(printed(out, "[Dev] Quest accepted") && QuestManager.usedSlots(p) == 1, out.toString());
        // Emptied so that the delivery quests below are the only ones active.
        p.active.clear();

        Quest g = give("gather", "easy");
        host.give(g.target, g.amount);
        // The 20 ticks let the ready delivery reach the client data that the board and its
        // renderer read.
        host.tick(20);
        assertTrue(ClientData.deliveryReady());
        assertTrue(host.minecraft().getBlockEntityRenderDispatcher().render(host.player().level().getBlockEntity(QUEST_BOARD), 0f));
        host.press("escape");
        host.useOn(QUEST_BOARD, Direction.UP);
        assertTrue(screen().contains("[button \"Deliveries (1)\"] (inactive)"), screen()); // opens on the ready delivery
        host.click("Hand in");
        assertTrue(g.completed && printed(out, "[Dev] Completed Delivery!"), out.toString());
        host.tick(1);
        assertFalse(ClientData.deliveryReady());

        // Two ready gather quests make the combined "Hand in all (2)" button appear.
        for (int i = 0; i < 2; i++) {
            Quest d = give("gather", "easy");
            host.give(d.target, d.amount);
        }
        host.tick(20);
        host.press("escape");
        host.useOn(QUEST_BOARD, Direction.UP);
        host.click("Hand in all (2)");
        assertTrue(p.active.isEmpty(), p.active.toString());

        while (QuestManager.usedSlots(p) < QuestManager.slots(p)) give("craft", "easy");
        host.tick(1);
        host.press("escape");
        host.useOn(QUEST_BOARD, Direction.UP);
        host.click("Quests");
        // An enabled Accept button ends its line right after the bracket; an inactive one carries
        // "(inactive)" instead, so this checks that no enabled Accept is shown.
        assertFalse(screen().contains("[button \"Accept\"]\n"), screen());
        // A hunt on Dev himself is refused before the slots are counted.
        Quest offer = AlvovikData.get(host.server()).board.stream()
                .filter(q -> q.type != QuestType.KILL_PLAYER).findFirst().orElseThrow();
        out.clear();
        // The accept is sent as a raw action, bypassing the hidden button, and it is still
        // refused.
        ClientHooks.send(ServerActions.BOARD_ACCEPT, QUEST_BOARD, arg("offer", offer.id));
        host.settle();
        assertTrue(printed(out, "[Dev] Your 8 quest slots are all full."), out.toString());
        // A refused offer stays on the board.
        assertTrue(AlvovikData.get(host.server()).board.contains(offer));
    }

    @Test
    void bountyBoardStandsInSixPartsOffersWorkAndPostsBounties() {
        PlayerProfile p = fresh(2400);
        // The bounty board stands as 3 columns by 2 rows. Column c sits at x offset 1 - c from the
        // anchor, so column 0 is at x -2 and column 2 is at x -4, and row r is r blocks up.
        BlockPos anchor = new BlockPos(-3, 64, 3);
        place("alvovik:bounty_board", anchor);
        for (int c = 0; c < 3; c++) {
            for (int r = 0; r < 2; r++) {
                assertEquals("alvovik:bounty_board[column=" + c + ",facing=north,row=" + r + "]",
                        Host.stateString(host.player().level().getBlockState(anchor.offset(1 - c, r, 0))));
            }
        }
        host.command("/alvovik admin board refresh");
        // Using the upper row still opens the board, showing that any part answers.
        host.useOn(anchor.above(), Direction.NORTH);
        assertScreen("BountyBoardScreen");
        host.click("Bounties");
        host.click("Accept");
        assertTrue(printed(out, "[Dev] Quest accepted") && p.active.size() == 1, out.toString());

        // Bob has to have played here for a bounty to be posted on him; the host then acts as Dev
        // again.
        host.login("Bob", 0);
        host.as("Dev");
        host.command("/alvovik admin coins set Dev 500");
        host.click("Wanted");
        host.click("Player name");
        host.type("Nobody");
        host.click("Amount");
        host.type("100");
        host.click("Post");
        assertTrue(printed(out, "[Dev] No player called Nobody has played here."), out.toString());
        host.click("Player name");
        // Six backspaces erase the six letters of "Nobody".
        repeat(6, () -> host.press("backspace"));
        host.type("Bob");
        host.click("Amount");
        host.type("100");
        host.click("Post");
        assertTrue(printed(out, "[Bob] Dev put 100 coins on Bob's head! Total bounty: 100 coins"), out.toString());
        // The bank balance that was set to 500 pays the 100-coin bounty: 500 - 100 = 400.
        assertEquals(400, p.balance);
        assertTrue(screen().contains("[button \"Wanted (1)\"]") && screen().contains("100 coins (1)"), screen());
    }

    @Test
    void playAdvancesEveryKindOfQuestPaysByTierAndTimeRunsOut() {
        PlayerProfile p = fresh(0);
        hold("minecraft:stone");
        // The stone is placed by the player, so breaking it below must leave mining progress at 0.
        host.place(ORE); // a block the player placed is no mining work
        Quest mine = give("mine", "easy");
        mine.target = "minecraft:stone";
        host.breakBlock(ORE);
        assertEquals(0, mine.progress);
        p.active.remove(mine);

        // Each of the twelve quest types is granted at easy and played; each one must complete and
        // leave the active list.
        for (String type : List.of("kill_mob", "mine", "craft", "smelt", "fish", "breed", "tame", "trade", "gather", "travel",
                "explore_biome", "visit_structure")) {
            Quest q = give(type, "easy");
            act(q);
            assertTrue(q.completed && !p.active.contains(q), type + " " + q.target + " " + q.progressText());
        }

        // Renown and pocket coins are zeroed so that the elite reward can be measured exactly: all
        // its coins land in the pocket, renown goes from 0 to 35, and experience rises by 120.
        p.renown = 0;
        Coins.removeAll(host.player());
        int xp = host.player().totalExperience;
        Quest elite = give("craft", "elite");
        ItemStack item = elite.reward.items.get(0);
        act(elite);
        assertEquals(elite.reward.coins, Coins.count(host.player()));
        assertEquals(35, p.renown);
        assertEquals(xp + 120, host.player().totalExperience);
        assertTrue(host.player().getInventory().countItem(item.getItem()) >= item.getCount());

        Quest timed = give("kill_mob", "easy");
        // 30 * 60 * 20 = 36,000 ticks, which is 30 minutes at 20 ticks per second. It is cut to 40
        // so that the quest runs out within the next 40 ticks.
        assertEquals(30 * 60 * 20, timed.ticksLeft);
        timed.ticksLeft = 40;
        host.tick(40);
        assertTrue(printed(out, "[Dev] Time's up: Monster Hunt failed.") && !p.active.contains(timed), out.toString());
    }

    @Test
    void dailiesRotateAtTheResetPayTheStreakBonusAndReroll() {
        PlayerProfile p = fresh(0);
        long today = DailyQuests.today();
        // With dailyDay set to yesterday, the next check rolls new dailies; the 600 ticks (30
        // seconds) give that check time to run.
        p.dailyDay = today - 1; // the last roll was before the reset
        p.lastFullDailyDay = today - 1;
        p.streak = 2;
        host.tick(600);
        assertTrue(printed(out, "[Dev] New daily quests are here!"), out.toString());
        assertEquals(List.of(QuestTier.EASY, QuestTier.NORMAL, QuestTier.HARD), p.daily.stream().map(q -> q.tier).toList());

        // 80 coins are set and the pocket is then emptied, so the reroll is paid from the bank: 80
        // - 50 leaves the 30 checked below.
        host.command("/alvovik admin coins set Dev 80");
        host.tick(1);
        host.press(";");
        host.click("Daily");
        // A daily can finish by itself where the player stands: it loses its Reroll button, and
        // its reward goes to the pocket, which a reroll spends before the bank.
        Coins.removeAll(host.player());
        // The id of the first unfinished daily is taken before clicking, since the first Reroll
        // button shown belongs to an unfinished daily.
        UUID first = p.daily.stream().filter(q -> !q.completed).findFirst().orElseThrow().id;
        host.click("Reroll");
        host.tick(1);
        assertTrue(p.daily.stream().noneMatch(q -> q.id.equals(first)), p.daily.toString());
        assertEquals(30, p.balance);
        assertTrue(screen().contains("Streak: 2 days"), screen());

        host.press("escape");
        // A copy is iterated because finishing dailies can change p.daily while the loop runs.
        for (Quest q : List.copyOf(p.daily)) if (!q.completed) act(q);
        // The banner earlier promised 100 coins; with the streak rising from 2 to 3, the payout
        // here is 120.
        assertTrue(printed(out, "[Dev] All dailies done! +120 coins and 15 renown (streak: 3 days)"), out.toString());
        assertEquals(3, p.streak);
    }

    @Test
    void ranksRenownLeaderboardAndRankUp() {
        // Renown 55 plus the easy craft quest's renown reaches the 60 that the rank line below
        // reports for Apprentice.
        PlayerProfile p = fresh(55);
        act(give("craft", "easy"));
        assertTrue(printed(out, "[Dev] Rank up! You are now Apprentice, with 4 quest slots."), out.toString());
        host.command("/alvovik rank");
        // 60 renown plus 140 more puts Adventurer at 200.
        assertTrue(printed(out, "[Dev] Rank: Apprentice (60 renown) - 140 more renown to Adventurer"), out.toString());
        assertTrue(printed(out, "[Dev] Quest slots: 4 · Reward bonus: +5% · Shop discount: 2%"), out.toString());
        host.command("/alvovik top");
        assertTrue(printed(out, "[Dev] Top players by renown:") && printed(out, "[Dev]  1. Dev - 60"), out.toString());
        host.command("/alvovik top quests");
        assertTrue(printed(out, "[Dev] Top players by quests completed:") && printed(out, ". Dev - " + p.questsCompleted), out.toString());
        host.command("/alvovik top coins");
        assertTrue(printed(out, "[Dev] Top players by bank balance:"), out.toString());
        host.command("/alvovik list");
        assertTrue(printed(out, "[Dev] Active quests (0/4):") && printed(out, "[Dev] Daily quests (streak: 0 days):"), out.toString());
        host.player().refreshTabListName();
        assertNull(host.player().getTabListDisplayName()); // a plain name while not live on Twitch
    }
}
