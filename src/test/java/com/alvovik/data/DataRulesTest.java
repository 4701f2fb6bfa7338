/*
 * Tests the rules under the client, config and data features by calling their classes directly,
 * with almost no player actions. The checks cover merging per-mod pool entries, fallback and
 * refused edits for broken JSON files, a save and load round trip of world data, tracker order and
 * placement, JourneyMap waypoint sync, counting items in carried containers, and the display case
 * HUD. One host runs for the class with its output thrown away. The tests write straight into
 * static client state (ClientData lists, client config values, JourneyMap's ClientAPI) and restore
 * it in finally blocks so one test's data doesn't reach another.
 */
package com.alvovik.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvovik.TestRuns;
import com.alvovik.client.AlvovikClientConfig;
import com.alvovik.client.ClientData;
import com.alvovik.client.JourneyMapBridge;
import com.alvovik.client.JourneyMapQuests;
import com.alvovik.quest.CommunityGoal;
import com.alvovik.quest.GoalType;
import com.alvovik.quest.Quest;
import com.alvovik.quest.QuestManager;
import com.alvovik.quest.QuestSource;
import com.alvovik.quest.QuestType;
import com.alvovik.shop.DisplayCaseBlockEntity;
import com.alvovik.util.CarriedContainers;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import host.Host;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import journeymap.api.client.impl.ClientAPI;
import journeymap.api.client.impl.ClientWaypoint;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

import top.theillusivec4.curios.api.CuriosApi;

/** The rules the client, config and data jobs rest on, on a host with no other mods present. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DataRulesTest {
    private Host host;

    @BeforeAll
    void startHost() throws IOException {
        // The line sink discards everything; these tests assert on values and HUD text instead.
        host = new Host(TestRuns.folder("data-rules"), line -> { });
        host.start();
        host.login("Dev", 4);
    }

    @AfterAll
    void stopHost() {
        // Empties the static client quest lists so they don't outlast this class.
        ClientData.clear();
        host.stop();
    }

    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    /**
     * Builds a quest by setting fields directly. Every quest made here is in the overworld at x
     * 100, z -50, with y left at its default.
     */
    private static Quest quest(QuestSource source, QuestType type, String title, boolean tracked) {
        Quest q = new Quest();
        q.source = source;
        q.type = type;
        q.customTitle = title;
        q.tracked = tracked;
        q.dimension = "minecraft:overworld";
        q.x = 100;
        q.z = -50;
        return q;
    }

    /**
     * Rebuilds one line of the HUD dump: two spaces, x right-aligned in 3, a comma, y left-aligned
     * in 3, a space, then the text. hudLine(8, 7, "Intro") gives "    8,7   Intro" and a line
     * break; Locale.ROOT keeps the digits plain.
     */
    private static String hudLine(int x, int y, String text) {
        return String.format(Locale.ROOT, "  %3d,%-3d %s%n", x, y, text);
    }

    @Test
    void modPlacesAreMergedOncePerInstalledModWithoutDuplicates() {
        // root already records "old" and holds kill_mob as a number, not a list.
        JsonObject root = json("{\"added_for_mods\":[\"old\"],\"pools\":{\"gather\":[{\"target\":\"a:x\"}],\"kill_mob\":5}}");
        JsonObject places = json("{\"_about\":\"skipped\",\"old\":{\"gather\":[{\"target\":\"old:y\"}]},"
                + "\"absent\":{\"gather\":[{\"target\":\"absent:z\"}]},"
                + "\"new\":{\"gather\":[{\"target\":\"a:x\"},{\"target\":\"new:w\"},{\"target\":\"new:w\"}],\"kill_mob\":[{\"target\":\"new:mob\"}]}}");
        // "_about" is skipped even though the predicate accepts it, "old" is skipped as already
        // added, and "absent" fails the predicate, so only "new" is merged. Its repeated new:w is
        // added once, the a:x already in gather is not added again, and kill_mob becomes a list.
        assertEquals(List.of("new"), AlvovikJsonConfigs.mergeModPlaces(root, places, id -> !id.equals("absent")));
        JsonObject pools = root.getAsJsonObject("pools");
        // Wraps each expected array in an object so it can be parsed and compared as a JsonArray.
        assertEquals(json("{\"g\":[{\"target\":\"a:x\"},{\"target\":\"new:w\"}]}").get("g"), pools.get("gather"));
        assertEquals(json("{\"k\":[{\"target\":\"new:mob\"}]}").get("k"), pools.get("kill_mob"));
        assertEquals(json("{\"m\":[\"old\",\"new\"]}").get("m"), root.get("added_for_mods"));
        // With every mod reported installed, only "absent" is still new; "old" and "new" are
        // already recorded.
        assertEquals(List.of("absent"), AlvovikJsonConfigs.mergeModPlaces(root, places, id -> true), "only the mod not added before");
    }

    @Test
    void brokenJsonConfigsFallBackToDefaultsAndRefuseEditsUntilFixed() throws IOException {
        Path rewards = AlvovikJsonConfigs.dir().resolve("rewards.json"), pools = AlvovikJsonConfigs.dir().resolve("quest_pools.json");
        String bundled = Files.readString(rewards);
        // An array where an object is expected: loading reports the problem, edits are refused,
        // the file is left as written, and rewards still resolve through defaults.
        Files.writeString(rewards, "[1, 2]");
        List<String> problems = AlvovikJsonConfigs.load(host.server());
        assertTrue(problems.stream().anyMatch(p -> p.startsWith("rewards.json could not be read")), problems.toString());
        assertFalse(AlvovikJsonConfigs.rewardsEditable());
        assertTrue(AlvovikJsonConfigs.editRewards(root -> null).startsWith("rewards.json has errors"));
        assertEquals("[1, 2]", Files.readString(rewards), "the broken file is left for fixing by hand");
        assertTrue(AlvovikJsonConfigs.rewards().tier(com.alvovik.quest.QuestTier.EASY) != null);

        // With the file gone, loading writes the bundled text back, reports nothing and makes both
        // files editable again.
        Files.delete(rewards);
        assertTrue(AlvovikJsonConfigs.load(host.server()).isEmpty());
        assertEquals(bundled, Files.readString(rewards));
        assertTrue(AlvovikJsonConfigs.rewardsEditable() && AlvovikJsonConfigs.poolsEditable());

        String before = Files.readString(pools);
        int gather = AlvovikJsonConfigs.pools().pools.get(QuestType.GATHER).size();
        // A non-null return from the edit callback is handed back as the result and cancels the
        // edit. The file and the loaded pools stay as they were, even though the callback changed
        // root.
        assertEquals("no", AlvovikJsonConfigs.editPools(root -> {
            root.getAsJsonObject("pools").add("gather", new JsonArray());
            return "no";
        }));
        assertEquals(before, Files.readString(pools));
        assertEquals(gather, AlvovikJsonConfigs.pools().pools.get(QuestType.GATHER).size());
        // A null return saves the change. After a reload, gather has one entry fewer; the original
        // text is then written back and loaded.
        assertNull(AlvovikJsonConfigs.editPools(root -> {
            root.getAsJsonObject("pools").getAsJsonArray("gather").remove(0);
            return null;
        }));
        AlvovikJsonConfigs.load(host.server());
        assertEquals(gather - 1, AlvovikJsonConfigs.pools().pools.get(QuestType.GATHER).size(), "the edit was saved and read back");
        Files.writeString(pools, before);
        AlvovikJsonConfigs.load(host.server());
    }

    @Test
    void savedDataRoundTripsAndForgetsBoardsByPosition() {
        HolderLookup.Provider registries = host.server().registryAccess();
        // Built in memory, not taken from the server; only the registries come from the host.
        AlvovikData data = new AlvovikData();
        UUID ann = UUID.randomUUID(), bo = UUID.randomUUID();
        PlayerProfile profile = data.profile(ann);
        profile.name = "Ann";
        profile.balance = 250;
        profile.renown = 9;
        profile.active.add(quest(QuestSource.BOARD, QuestType.TRAVEL, "Go", true));
        data.board.add(quest(QuestSource.BOARD, QuestType.GATHER, "Get", false));
        data.takenOffers.put(data.board.get(0).id, data.board.get(0));
        // Two bounties on Ann, 75 + 25, which wantedTotal must sum to 100 after loading.
        data.wanted.put(ann, new ArrayList<>(List.of(new AlvovikData.PlayerBounty(bo, "Bo", 75, 11),
                new AlvovikData.PlayerBounty(bo, "Bo", 25, 12))));
        CommunityGoal goal = new CommunityGoal();
        goal.type = GoalType.values()[0];
        goal.amount = 40;
        goal.contributions.put(bo, 6);
        data.communityGoals.add(goal);
        BlockPos first = new BlockPos(1, 64, 1), second = new BlockPos(-3, 70, 9);
        data.rememberBoard(first);
        data.rememberBoard(second);
        // first is remembered twice, then forgotten once, and only second must remain.
        data.rememberBoard(first);
        data.forgetBoard(first);
        data.pendingGuilds.addAll(List.of(30L, 10L, 20L));

        AlvovikData back = AlvovikData.load(data.save(new CompoundTag(), registries), registries);
        // Found by "ANN" although the profile's name is "Ann".
        PlayerProfile p = back.findByName("ANN").orElseThrow();
        // Balance comes back as a long and renown as an int, next to the tracked quest's custom
        // title.
        assertEquals(List.of(250L, 9, "Go"), List.of(p.balance, p.renown, p.active.get(0).title().getString()));
        assertEquals(data.board.get(0).id, back.board.get(0).id);
        assertEquals(back.board.get(0).id, back.takenOffers.keySet().iterator().next());
        assertEquals(100, back.wantedTotal(ann));
        assertEquals(List.of(goal.id, 6), List.of(back.communityGoals.get(0).id, back.communityGoals.get(0).contributions.get(bo)));
        assertEquals(List.of(second.asLong()), back.questBoardPositions);
        // Pending guilds keep their insertion order of 30, 10, 20 through the round trip; they are
        // not sorted.
        assertEquals(List.of(30L, 10L, 20L), new ArrayList<>(back.pendingGuilds));
    }

    @Test
    void trackerShowsTrackedQuestsInOrderWhereTheClientConfigSays() {
        Quest intro = quest(QuestSource.INTRO, QuestType.TRAVEL, "Intro", true);
        Quest encounter = quest(QuestSource.ENCOUNTER, QuestType.KILL_MOB, "Ambush", false);
        Quest board = quest(QuestSource.BOARD, QuestType.KILL_MOB, "Board", true);
        Quest daily = quest(QuestSource.DAILY, QuestType.KILL_MOB, "Daily", true);
        Quest done = quest(QuestSource.DAILY, QuestType.KILL_MOB, "Done", true);
        done.completed = true;
        ClientData.ACTIVE.clear();
        ClientData.DAILY.clear();
        ClientData.ACTIVE.addAll(List.of(board, quest(QuestSource.BOARD, QuestType.KILL_MOB, "Hidden", false), encounter,
                quest(QuestSource.INTRO, QuestType.TRAVEL, "Untracked intro", false), intro));
        ClientData.DAILY.addAll(List.of(done, daily));
        // Order follows the source (intro, encounter, board, daily), not list order. The encounter
        // shows although untracked, while the untracked board and intro quests and the completed
        // daily are left out. A limit of 2 keeps only the first two.
        assertEquals(List.of(intro, encounter, board, daily), ClientData.tracked(8));
        assertEquals(List.of(intro, encounter), ClientData.tracked(2));

        String hud = host.hudText();
        // With the defaults, the first line is at y 7 and the fourth, Daily, at 73, so lines are
        // 22 apart.
        assertTrue(hud.contains(hudLine(8, 7, "Intro")) && hud.contains(hudLine(8, 73, "Daily")) && !hud.contains("Hidden"), hud);
        try {
            AlvovikClientConfig.TRACKER_MAX.set(2);
            AlvovikClientConfig.TRACKER_POSITION.set(AlvovikClientConfig.Corner.MIDDLE_RIGHT);
            hud = host.hudText();
            // 2 quests are 48 high, centred in 240; 168 wide, 4 from the right of 427; text 3 down and 4 in
            assertTrue(hud.contains(hudLine(259, 99, "Intro")) && hud.contains(hudLine(259, 121, "Ambush")) && !hud.contains("Board"), hud);
            AlvovikClientConfig.SHOW_TRACKER.set(false);
            assertFalse(host.hudText().contains("Intro"));
        } finally {
            // Puts back a limit of 4, the top-left corner and a visible tracker, which the other
            // HUD checks expect.
            AlvovikClientConfig.TRACKER_MAX.set(4);
            AlvovikClientConfig.TRACKER_POSITION.set(AlvovikClientConfig.Corner.TOP_LEFT);
            AlvovikClientConfig.SHOW_TRACKER.set(true);
            ClientData.clear();
        }
    }

    @Test
    void waypointsFollowOpenFixedTravelQuestsAndNothingWithoutJourneyMap() {
        Quest open = quest(QuestSource.BOARD, QuestType.TRAVEL, "Open", true);
        open.y = 70;
        Quest relative = quest(QuestSource.BOARD, QuestType.TRAVEL, "Relative", true);
        relative.relative = true;
        Quest finished = quest(QuestSource.BOARD, QuestType.TRAVEL, "Finished", true);
        finished.completed = true;
        Quest nether = quest(QuestSource.BOARD, QuestType.TRAVEL, "Nether", false);
        nether.dimension = "minecraft:the_nether";
        Quest untracked = quest(QuestSource.DAILY, QuestType.TRAVEL, "Untracked daily", false);
        Quest tracked = quest(QuestSource.DAILY, QuestType.TRAVEL, "Tracked daily", true);
        ClientData.ACTIVE.clear();
        ClientData.DAILY.clear();
        ClientData.ACTIVE.addAll(List.of(open, relative, finished, nether, quest(QuestSource.BOARD, QuestType.KILL_MOB, "Kill", true)));
        ClientData.DAILY.addAll(List.of(untracked, tracked));
        try {
            JourneyMapQuests.sync();
            Map<String, ClientWaypoint> shown = ClientAPI.INSTANCE.getWaypoints("alvovik").stream()
                    .collect(Collectors.toMap(w -> w.getGuid(), w -> (ClientWaypoint) w));
            // Shown are: the board travel quest, the untracked nether one, and the tracked daily.
            // Missing are: the relative quest, the completed quest, the kill quest and the
            // untracked daily.
            assertEquals(List.of(open, nether, tracked).stream().map(q -> q.id.toString()).collect(Collectors.toSet()), shown.keySet());
            assertEquals(new BlockPos(100, 70, -50), shown.get(open.id.toString()).getBlockPos());
            // With no y set, the tracked daily's waypoint sits at 64, the surface here.
            assertEquals(new BlockPos(100, 64, -50), shown.get(tracked.id.toString()).getBlockPos(), "on the surface");
            assertEquals("guess", shown.get(nether.id.toString()).getCustomData("height"), "another dimension's surface is not known");

            nether.y = 40;
            ClientData.ACTIVE.remove(open);
            JourneyMapQuests.sync();
            assertFalse(ClientAPI.INSTANCE.getWaypoints("alvovik").stream().anyMatch(w -> w.getGuid().equals(open.id.toString())));
            // Read through the waypoint object collected before this sync, so the sync updated the
            // existing waypoint in place rather than replacing it.
            assertEquals(40, shown.get(nether.id.toString()).getY());

            ClientData.ACTIVE.clear();
            JourneyMapBridge.sync();
            // The bridge leaves the two remaining waypoints untouched after ACTIVE is cleared.
            assertEquals(2, ClientAPI.INSTANCE.getWaypoints("alvovik").size(), "JourneyMap is absent, so the bridge does nothing");
        } finally {
            ClientData.clear();
            ClientAPI.INSTANCE.removeAllWaypoints("alvovik");
        }
    }

    @Test
    void gatherCountsCarriedContainersTakesTheInventoryFirstAndSkipsCuriosWhenAbsent() {
        var player = host.player();
        // A box with 5 apples in its slot 1. A copy of it is also set into curio slot 0, which
        // must not be counted.
        String box = "minecraft:shulker_box[container=[{slot:1,item:{id:\"minecraft:apple\",count:5}}]]";
        try {
            host.give(box, 1);
            host.give("minecraft:apple", 3);
            CuriosApi.getCuriosInventory(player).orElseThrow().getEquippedCurios().setStackInSlot(0, host.stack(box, 1));
            assertEquals(1, CarriedContainers.of(player).size());
            // 3 loose apples plus 5 in the carried box make 8; the worn copy adds nothing.
            assertEquals(8, QuestManager.countItems(player, "minecraft:apple"));
            // Removing 4 takes the 3 loose apples first and then 1 from the box, leaving 4 in its
            // slot 1.
            QuestManager.removeItems(player, "minecraft:apple", 4);
            assertEquals(0, player.getInventory().countItem(Items.APPLE));
            assertEquals(4, CarriedContainers.of(player).get(0).getStackInSlot(1).getCount());
        } finally {
            // Empties the curio slot and the inventory even on failure.
            CuriosApi.getCuriosInventory(player).orElseThrow().getEquippedCurios().setStackInSlot(0, ItemStack.EMPTY);
            player.getInventory().clearContent();
        }
    }

    @Test
    void shopLookAtHudTellsServerCasesFromSoldOutPlayerCases() {
        BlockPos pos = new BlockPos(2, 64, -2);
        ItemStack item = host.give("alvovik:display_case", 1);
        host.select(host.player().getInventory().findSlotMatchingItem(item));
        host.place(pos);
        DisplayCaseBlockEntity c = (DisplayCaseBlockEntity) host.player().level().getBlockEntity(pos);
        c.stock().setStackInSlot(0, new ItemStack(Items.APPLE, 3));
        c.setServer(true);
        c.setBuys(true);
        // A server case that buys 4 items for 30 coins, at most twice a day; the HUD must name the
        // offer, the limit and "Server Shop".
        c.setListing(30, 4);
        c.setDailyLimit(2);
        host.minecraft().lookAt(pos, Direction.UP);
        String hud = host.hudText();
        assertTrue(hud.contains("Buys 4 for 30 coins\n") && hud.contains("Limit: 2 per day") && hud.contains("Server Shop"), hud);

        // Turned into a player case linked to a named register and emptied. The HUD then shows the
        // item, "Sold out" and the shop name.
        c.setServer(false);
        c.setRegister(new BlockPos(0, 64, 5), "Ann's Apples");
        c.stock().setStackInSlot(0, ItemStack.EMPTY);
        hud = host.hudText();
        assertTrue(hud.contains("item.minecraft.apple") && hud.contains("Sold out") && hud.contains("Ann's Apples"), hud);
        // Clears the look target so later HUD checks see no case.
        host.minecraft().lookAtNothing();
    }
}
