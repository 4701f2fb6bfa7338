/*
 * Plays through the mod's player-facing side on a host loaded with JourneyMap and Curios. After
 * each step it checks the HUD text, open screens, world data and config files. One host serves the
 * class, and restart swaps in a fresh one over a given folder so configs are read again from disk.
 * The config test works in its own folder and always restarts back onto the shared folder in its
 * finally block. The helpers build common setups: hold gives and selects an item, stockedCase
 * places a display case and fills it through its screen, and questFrom returns the quest a command
 * added.
 */
package com.alvovik.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.alvovik.TestRuns;
import com.alvovik.AlvovikConfig;
import com.alvovik.data.AlvovikData;
import com.alvovik.quest.Quest;
import com.alvovik.quest.QuestManager;
import com.alvovik.quest.QuestType;
import com.alvovik.shop.DisplayCaseBlockEntity;

import host.Host;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/** The HUDs, map waypoints, carried containers, configs, saved data and renderers as a player meets them, through the host driver, with JourneyMap and Curios present. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ClientJobsTest {
    /**
     * Mod ids the host loads alongside this mod; the waypoint and curio tests depend on them.
     */
    private static final String[] MODS = {"journeymap", "curios"};
    private final List<String> out = new ArrayList<>();
    private Path run;
    private Host host;

    @BeforeAll
    void startHost() throws IOException {
        run = TestRuns.folder("client-jobs");
        restart(run);
    }

    @AfterAll
    void stopHost() {
        host.stop();
    }

    /** A new game over the folder (its configs read again), started, with Dev logged in. */
    private void restart(Path dir) {
        // Stops the running host first so only one game uses a folder; the new host writes into
        // the same out list.
        if (host != null) host.stop();
        host = new Host(dir, out::add, MODS);
        host.start();
        host.login("Dev", 4);
    }

    private void hold(String item) {
        ItemStack given = host.give(item, 1);
        // Selects whichever slot the given stack landed in.
        host.select(host.player().getInventory().findSlotMatchingItem(given));
    }

    /** Clicks the first slot of the open container screen that matches. */
    private void clickSlot(Predicate<Slot> which) {
        // Assumes a container screen is open; any other screen fails the cast.
        AbstractContainerScreen<?> screen = (AbstractContainerScreen<?>) host.minecraft().screen;
        // Renders once before probing, so slotAt sees the screen as drawn.
        host.minecraft().renderScreen();
        // Scans every point of a 427 by 240 screen row by row. The first hit is therefore the
        // top-left edge of the first matching slot, and the click lands there.
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 427; x++) {
                Slot slot = screen.slotAt(x, y);
                if (slot != null && which.test(slot)) {
                    host.click(x, y);
                    return;
                }
            }
        }
        fail("No such slot on " + screen.getTitle().getString());
    }

    /** A display case at pos with some of the player's items as its stock, put there through its screen. */
    private void stockedCase(BlockPos pos, String item, int count) {
        hold("alvovik:display_case");
        host.place(pos);
        ItemStack stock = host.give(item, count);
        host.useOn(pos, Direction.UP);
        // Picks the given stack up from a slot numbered above 18, then drops it into slot 0 as the
        // case's stock.
        clickSlot(s -> ItemStack.isSameItemSameComponents(s.getItem(), stock) && s.index > 18);
        clickSlot(s -> s.index == 0);
        host.press("escape");
    }

    /** The quest a command hands the player. */
    private Quest questFrom(String command) {
        // Records the quest ids held before the command. After one tick, the quest missing from
        // that set is the new one; if none was added, orElseThrow fails the test.
        Set<UUID> before = QuestManager.profile(host.player()).active.stream().map(q -> q.id).collect(Collectors.toSet());
        host.command(command);
        host.tick(1);
        return QuestManager.profile(host.player()).active.stream().filter(q -> !before.contains(q.id)).findFirst().orElseThrow();
    }

    @Test
    void questTrackerAndShopLookAtHud() {
        host.command("/alvovik journal");
        host.click("Daily");
        // The test expects Track to act on the first untracked daily quest, whose title must then
        // appear on the HUD.
        String daily = ClientData.DAILY.stream().filter(q -> !q.tracked).findFirst().orElseThrow().title().getString();
        host.click("Track");
        host.tick(1);
        host.press("escape");
        assertTrue(host.hudText().contains(daily), host.hudText());

        stockedCase(new BlockPos(2, 64, 0), "minecraft:diamond", 10);
        String hud = host.hudText();
        // A stocked case with no listing shows its item key and "Not for sale".
        assertTrue(hud.contains("item.minecraft.diamond") && hud.contains("Not for sale"), hud);
        hold("alvovik:shop_register");
        host.place(new BlockPos(0, 64, 2));
        host.useOn(new BlockPos(0, 64, 2), Direction.UP);
        host.press("escape");
        hud = host.hudText();
        // After the register is set up, the HUD shows the shop's name and a line holding the
        // owner's name.
        assertTrue(hud.contains("Dev's Shop") && hud.contains("Dev\n"), hud);
    }

    @Test
    void travelQuestsBecomeJourneyMapWaypoints() {
        Quest travel = questFrom("/alvovik admin quest Dev travel easy");
        // The waypoint line carries the quest id, its title, the quest's x and z at height 64, and
        // the dimension.
        assertTrue(host.hudText().contains("(waypoint of alvovik) " + travel.id + " \"Journey\" " + travel.x + ",64," + travel.z
                + " in minecraft:overworld"), host.hudText());
        // Stands on the target block's centre and waits 40 ticks. The quest must then be completed
        // or gone, and its waypoint removed.
        host.teleport(travel.x + 0.5, 64, travel.z + 0.5, null);
        host.tick(40);
        assertTrue(travel.completed || !QuestManager.profile(host.player()).active.contains(travel));
        assertFalse(host.hudText().contains(travel.id.toString()), host.hudText());
        // Returns to the origin so later tests start from there.
        host.teleport(0.5, 64, 0.5, null);
    }

    @Test
    void containersWornInCuriosSlotsCountForGatherQuests() {
        // Only these two quests to hand in, and only the boxes to draw from, whatever earlier tests left.
        QuestManager.profile(host.player()).active.clear();
        // Empties the inventory so only the two boxes can supply the goods.
        host.player().getInventory().clearContent();
        Quest worn = questFrom("/alvovik admin quest Dev gather easy"), carried = questFrom("/alvovik admin quest Dev gather easy");
        try {
            // One box goes in curio slot 3 and one into the inventory. After 20 ticks, both quests
            // must count their full amount.
            host.curio(3, box(worn), 1);
            host.give(box(carried), 1);
            host.tick(20);
            assertEquals(worn.amount, worn.progress);
            assertEquals(carried.amount, carried.progress);
            // A quest board is placed and opened, and everything is handed in. The goods must
            // leave the boxes, so the player ends with none of either target.
            hold("alvovik:quest_board");
            host.place(new BlockPos(-2, 64, 2));
            host.useOn(new BlockPos(-2, 64, 2), Direction.UP);
            host.click("Deliveries");
            host.click("Hand in all");
            for (Quest q : List.of(worn, carried)) {
                assertTrue(q.completed || !QuestManager.profile(host.player()).active.contains(q));
                assertEquals(0, QuestManager.countItems(host.player(), q.target), "the goods leave the boxes");
            }
            host.press("escape");
        } finally {
            // Empties curio slot 3 even when an assertion failed, so later tests don't count the
            // worn box.
            host.curio(3, "air", 1);
        }
    }

    /** A shulker box holding the quest's goods. */
    private static String box(Quest q) {
        // Builds an item string for a shulker box holding the whole amount in slot 0. A quest for
        // 8 wheat gives
        // minecraft:shulker_box[container=[{slot:0,item:{id:"minecraft:wheat",count:8}}]].
        return "minecraft:shulker_box[container=[{slot:0,item:{id:\"" + q.target + "\",count:" + q.amount + "}}]]";
    }

    @Test
    void configsAreWrittenReadAndKeptAcrossARestart() throws IOException {
        // A new folder, so both config files are first written from defaults.
        Path dir = Files.createTempDirectory(Path.of("target"), "client-config-");
        try {
            restart(dir);
            Path client = dir.resolve("config/alvovik-client.toml"), common = dir.resolve("config/alvovik-common.toml");
            assertTrue(Files.readString(client).contains("trackerPosition = \"TOP_LEFT\""));
            assertTrue(Files.readString(common).contains("boardSize = 6"));
            // Edits the client file on disk and changes graphs by command. The restart then shows
            // both reach the new game.
            Files.writeString(client, Files.readString(client).replace("\"TOP_LEFT\"", "\"TOP_RIGHT\""));
            host.command("/alvovik admin graphs off");
            restart(dir);
            assertEquals(AlvovikClientConfig.Corner.TOP_RIGHT, AlvovikClientConfig.TRACKER_POSITION.get());
            // For TOP_RIGHT, the tracker box starts at x 255. The text starts at 255 + 4 = 259,
            // and y 7 is 4 from the top plus 3.
            assertTrue(host.hudText().contains("  259,7   "), host.hudText()); // 427 - 168 - 4, and 4 in
            assertFalse(AlvovikConfig.GRAPHS_ENABLED.get());
            // The command's change was written to the common file, which is why it survived the
            // restart.
            assertTrue(Files.readString(common).contains("enabled = false"));

            host.configScreen("alvovik");
            ConfigurationScreen screen = assertInstanceOf(ConfigurationScreen.class, host.minecraft().screen);
            assertEquals("alvovik", screen.mod().getModId());
            host.click("general.giveJournalOnFirstJoin");
            // Escape leaves the screen without Done, so the toggled value is not kept.
            host.press("escape"); // closed without Done: nothing changes
            assertTrue(AlvovikConfig.GIVE_JOURNAL_ON_FIRST_JOIN.get());
            host.configScreen("alvovik");
            host.click("quests.baseQuestSlots");
            // The box starts at the default "5". Backspace empties it and typing gives "50", which
            // is refused. The second Backspace leaves "5", so Done saves 5.
            host.press("backspace");
            host.type("50"); // out of its range 1 ~ 20
            assertTrue(host.screenText().contains("quests.baseQuestSlots  (refused)"), host.screenText());
            host.press("backspace");
            host.click("gui.done");
            assertNull(host.minecraft().screen);
            assertTrue(Files.readString(common).contains("baseQuestSlots = 5"));
            restart(dir);
            assertEquals(5, AlvovikConfig.BASE_QUEST_SLOTS.get());
        } finally {
            // Always puts the shared host back on the class folder for the other tests.
            restart(run);
        }
    }

    @Test
    void worldDataSurvivesAStopAndStart() throws IOException {
        host.command("/alvovik admin renown add Dev 7");
        host.command("/alvovik admin board refresh");
        // 200 ticks let a community goal start, so both lists checked below are non-empty.
        host.tick(200); // a community goal starts
        AlvovikData data = AlvovikData.get(host.server());
        int renown = data.profile(host.player().getUUID()).renown;
        List<UUID> board = data.board.stream().map(q -> q.id).toList();
        List<UUID> goals = data.communityGoals.stream().map(g -> g.id).toList();
        assertFalse(board.isEmpty() || goals.isEmpty());
        BlockPos shop = new BlockPos(-2, 64, -2);
        stockedCase(shop, "minecraft:emerald", 12);

        // The same host object is stopped and started over the same folder, and Dev logs in again.
        // Renown, board ids, goal ids and the case's 12 emeralds and owner must all come back.
        host.stop();
        host.start();
        host.login("Dev", 4);
        data = AlvovikData.get(host.server());
        assertEquals(renown, data.profile(host.player().getUUID()).renown);
        assertEquals(board, data.board.stream().map(q -> q.id).toList());
        assertEquals(goals, data.communityGoals.stream().map(g -> g.id).toList());
        DisplayCaseBlockEntity c = (DisplayCaseBlockEntity) host.player().level().getBlockEntity(shop);
        assertEquals(12, c.stockCount());
        assertEquals("Dev", c.ownerName());

        Path pools = run.resolve("config/alvovik/quest_pools.json");
        // Default JSON files the mod writes under config/alvovik, each of which must exist.
        for (String file : List.of("quest_pools.json", "rewards.json", "encounters.json", "community_goals.json", "twitch.json",
                "guild.json", "graphs/encounters.json")) {
            assertTrue(Files.exists(run.resolve("config/alvovik/" + file)), file);
        }
        // Points a gather entry at an item that doesn't exist. validate still reports all files
        // valid, while reload names the missing target. The file is then restored and reloaded.
        Files.writeString(pools, Files.readString(pools).replace("\"minecraft:wheat\"", "\"minecraft:no_such_wheat\""));
        out.clear();
        host.command("/alvovik admin validate");
        assertTrue(out.contains("[Dev] All files are valid"), out.toString());
        host.command("/alvovik admin reload");
        assertTrue(out.stream().anyMatch(l -> l.contains("gather target 'minecraft:no_such_wheat' doesn't exist")), out.toString());
        Files.writeString(pools, Files.readString(pools).replace("\"minecraft:no_such_wheat\"", "\"minecraft:wheat\""));
        host.command("/alvovik admin reload");
    }

    @Test
    void renderersRunOnTheStandInRenderer() {
        BlockPos shop = new BlockPos(-2, 64, 0), board = new BlockPos(0, 64, -2);
        // The case is stocked with display cases so the same item can be checked for its custom
        // item renderer.
        stockedCase(shop, "alvovik:display_case", 2);
        hold("alvovik:quest_board");
        host.place(board);
        Quest gather = questFrom("/alvovik admin quest Dev gather easy");
        host.give(gather.target, gather.amount);
        host.tick(20);
        // A gather quest with its goods in hand makes a delivery ready before rendering; a guild
        // NPC is also spawned nearby.
        assertTrue(ClientData.deliveryReady());
        host.spawn("alvovik:guild_npc", new Vec3(1.5, 64, -1.5), null);

        var blockEntities = host.minecraft().getBlockEntityRenderDispatcher();
        assertInstanceOf(DisplayCaseRenderer.class, blockEntities.getRenderer(host.minecraft().level.getBlockEntity(shop)));
        assertInstanceOf(QuestBoardRenderer.class, blockEntities.getRenderer(host.minecraft().level.getBlockEntity(board)));
        assertEquals(ShopItemRenderer.INSTANCE, IClientItemExtensions.of(host.stack("alvovik:display_case", 1)).getCustomRenderer());
        // host.renderWorld must return at least 3; the final hudText call draws the HUD over this
        // state and only has to not throw.
        assertTrue(host.renderWorld() >= 3);
        host.hudText();
    }
}
