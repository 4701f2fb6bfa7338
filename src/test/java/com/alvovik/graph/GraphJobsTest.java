/*
 * Drives a test server with one logged-in player, Dev, through the graph jobs from start to end:
 * the default graph files, their event and timer triggers, the admin commands, and then the editor
 * screen through clicks, key presses and typing. One Host is started for the whole class, and both
 * tests share it, its player and the out list that gathers every line the host reports. Helpers
 * clear out before they act, so the text they return holds only what their own action produced.
 * Graph files are checked on disk in the run's config/alvovik/graphs folder, where the store reads
 * and writes them.
 */
package com.alvovik.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvovik.TestRuns;
import com.alvovik.quest.Quest;
import com.alvovik.quest.QuestManager;
import com.alvovik.quest.QuestTier;

import host.Host;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/** The graph engine with its default graphs and commands, and the graph editor. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class GraphJobsTest {
    /**
     * Every line the host reports is appended here through out::add; helpers and tests read it
     * after clearing it.
     */
    private final List<String> out = new ArrayList<>();
    private Host host;
    private Path graphs;

    @BeforeAll
    void start() throws Exception {
        Path run = TestRuns.folder("graph-jobs");
        // Must be the same folder the graph store uses inside this run, or the file checks below
        // would look in the wrong place.
        graphs = run.resolve("config/alvovik/graphs");
        host = new Host(run, out::add);
        host.start();
        host.login("Dev", 4);
    }

    @AfterAll
    void stop() {
        host.stop();
    }

    /**
     * Clears out first, so the result is only this command's output, joined with newlines.
     */
    private String run(String command) {
        out.clear();
        host.command(command);
        return String.join("\n", out);
    }

    /** Gives the player an elite kill quest and kills its mobs; what the player was told. */
    private String completeEliteQuest() {
        host.command("/alvovik admin quest Dev kill_mob elite");
        // Picks the first active quest of ELITE tier; orElseThrow fails the test if the admin
        // command gave none.
        Quest q = QuestManager.profile(host.player()).active.stream().filter(x -> x.tier == QuestTier.ELITE).findFirst().orElseThrow();
        // Cleared after the admin command, so the returned text starts with what the kills caused,
        // such as the completion and reward lines.
        out.clear();
        // Each of the quest's q.amount kills spawns its target at (3, 64, 0) and kills it at once.
        for (int i = 0; i < q.amount; i++) host.kill(host.spawn(q.target, new Vec3(3, 64, 0), null));
        return String.join("\n", out);
    }

    private int runs(String graph, String node) {
        // A node with no stats entry has never run, so it counts as 0.
        GraphEngine.NodeStats s = GraphEngine.stats(graph).get(node);
        return s == null ? 0 : s.runs;
    }

    @Test
    void job23DefaultGraphsRunFromEventsAndTimersAndTheCommandsSwitchAndReloadThem() throws Exception {
        // Each default graph id must have its JSON file written by the time the host has started.
        for (String id : GraphStore.DEFAULT_GRAPHS) assertTrue(Files.exists(graphs.resolve(id + ".json")), id);
        assertEquals(GraphStore.DEFAULT_GRAPHS, GraphStore.defaults());
        assertTrue(run("/alvovik admin validate").contains("All files are valid"), out.toString());

        // quest_rewards: an elite quest completed pays the guild's diamond, on the quest_completed trigger.
        String told = completeEliteQuest();
        assertTrue(told.contains("[Dev] Elite work, Dev! The guild adds a diamond."), told);
        assertTrue(host.inventory().stream().anyMatch(l -> l.contains("minecraft:diamond")), host.inventory().toString());

        // encounters: its 300 s timer checks the player, rolls the 30% chance and starts an encounter.
        for (int cycle = 0; cycle < 30 && runs("encounters", "n4") == 0; cycle++) host.tick(6000);
        // n3 running as often as n1 shows that every timer run got past the player check.
        assertTrue(runs("encounters", "n3") >= 1 && runs("encounters", "n3") == runs("encounters", "n1"));
        // The loop stops right after the run that reached n4, so the first encounters entry found
        // is expected to be that run, with its whole path.
        RunLog.Entry started = GraphEngine.log().entries().stream().filter(e -> e.graph.equals("encounters")).findFirst().orElseThrow();
        assertEquals(List.of("n1", "n2", "n3", "n4"), started.path);
        assertNull(started.error, started.notes.toString());
        assertTrue(started.notes.get(1).startsWith("started "), started.notes.toString());

        // graphs off: the timers stop; reload reads the files again, and validate reports a broken one.
        run("/alvovik admin graphs off");
        // After graphs off, another 300 s of ticks must leave n1's run count where it was, which
        // shows the timer no longer fires.
        int timers = runs("encounters", "n1");
        host.tick(6000);
        assertEquals(timers, runs("encounters", "n1"));
        run("/alvovik admin graphs on");
        Path rewards = graphs.resolve("quest_rewards.json");
        // Changes the reward text on disk; the second quest below proves that reload read the new
        // file.
        Files.writeString(rewards, Files.readString(rewards).replace("Elite work", "Top work"));
        // Adds a graph with an unknown node type, so reload and validate both have exactly one
        // problem to report.
        Files.writeString(graphs.resolve("probe.json"), "{\"nodes\": [{\"id\": \"n1\", \"type\": \"no_such_node\"}]}");
        String reload = run("/alvovik admin reload");
        // The broken graph is reported and disabled, while the other graphs still load, as the
        // quest check after it shows.
        assertTrue(reload.contains("1 problems found:") && reload.contains("graphs/probe.json: n1 unknown node type 'no_such_node' (graph disabled)"), reload);
        assertTrue(run("/alvovik admin validate").contains(" - graphs/probe.json: n1 unknown node type 'no_such_node'"), out.toString());
        told = completeEliteQuest();
        assertTrue(told.contains("[Dev] Top work, Dev! The guild adds a diamond."), told);
    }

    /** Where a text is drawn on the open screen. */
    private int[] at(String text) {
        // Renders the open screen to collect each drawn text with its position; the first exact
        // match is returned.
        GuiGraphics g = host.minecraft().renderScreen();
        for (GuiGraphics.Drawn d : g.texts()) if (d.text().equals(text)) return new int[]{d.x(), d.y()};
        throw new AssertionError("No " + text + " on\n" + host.screenText());
    }

    /**
     * Finds an edit box by its current value, or by its hint when it is empty, then edits it
     * through the same clicks and keys a player would use.
     */
    private void typeInto(String hintOrValue, String text) {
        for (AbstractWidget w : host.minecraft().screen.widgets()) {
            if (w instanceof EditBox box && (box.getValue().equals(hintOrValue)
                    || box.getValue().isEmpty() && box.getHint() != null && box.getHint().getString().equals(hintOrValue))) {
                // Clicks just inside the box's left edge and halfway down, to focus it.
                host.click(box.getX() + 4, box.getY() + box.getHeight() / 2);
                host.press("end");
                // The number of backspaces is the value's length read before the first press,
                // which clears the box completely.
                for (int i = box.getValue().length(); i > 0; i--) host.press("backspace");
                host.type(text);
                return;
            }
        }
        throw new AssertionError("No box " + hintOrValue + " in\n" + host.screenText());
    }

    @Test
    void job24EditorBuildsWiresSavesTestsAndManagesPlayersAndTheLog() throws Exception {
        run("/alvovik admin graphs editor");
        typeInto("New graph name", "Welcome Gift");
        host.click("New graph");
        assertTrue(out.contains("[Dev] (action bar) Created graph welcome_gift"), out.toString());
        // The clicks and the drag below are placed relative to this label, so they follow the node
        // wherever the editor draws it.
        int[] test = at("Test"); // the new graph's Test trigger; its output dot is at the node's right edge
        // The third argument, 1, makes this a right-click, as the comment says: it opens the
        // palette instead of selecting.
        host.click(test[0] + 160, test[1] + 30, 1); // right-click the empty canvas: the palette
        host.click("Action");
        host.click("Coins");
        int[] coins = at("Coins");
        // Dragging from the Test node's output dot into the Coins node makes the wire that is
        // checked in the saved file as n1.out to n2.
        host.drag(test[0] - 3 + 132, test[1] - 3 + 21, coins[0] + 10, coins[1] + 10);
        host.click(coins[0] + 10, coins[1] + 10);
        host.press("enter"); // the node's settings
        // "10" is the count the new Coins node shows, and it is found by that value.
        typeInto("10", "25");
        host.click("Pocket ▾");
        host.click("Bank");
        host.click("Done");
        assertTrue(host.screenText().contains("To: Bank") && host.screenText().contains("No problems"), host.screenText());
        host.click("Save");
        // Whitespace is collapsed so the checks hold whatever indentation the file is written
        // with.
        String saved = Files.readString(graphs.resolve("welcome_gift.json")).replaceAll("\\s+", " ");
        assertTrue(saved.contains("\"props\": { \"count\": 25, \"to\": \"bank\" }") && saved.contains("{ \"from\": \"n1\", \"output\": \"out\", \"to\": \"n2\" }"), saved);

        long bank = QuestManager.profile(host.player()).balance;
        host.click("Dry run");
        // The dry run must leave the balance unchanged; the real Test below adds the 25 to the
        // bank.
        assertEquals(bank, QuestManager.profile(host.player()).balance);
        host.click("Test");
        assertTrue(out.contains("[Dev] (action bar) Test run done. See the log."), out.toString());
        assertEquals(bank + 25, QuestManager.profile(host.player()).balance);

        host.click("Log");
        String log = host.screenText();
        // The log shows the run's path and the node's note, worded as "would pay 25 to Dev".
        assertTrue(log.contains("welcome_gift  test") && log.contains("→ n1 › n2") && log.contains("would pay 25 to Dev"), log);
        // Again repeats the last test run, another 25, so the bank is now 50 above the start.
        host.click("Again");
        assertEquals(bank + 50, QuestManager.profile(host.player()).balance);

        host.click("Quest rewards");
        host.click("Players");
        host.click("Fork");
        assertTrue(out.contains("[Dev] (action bar) Made quest_rewards_dev, a copy for Dev"), out.toString());
        // The fork records a replacement for Dev, and graphsFor lists the copy where quest_rewards
        // stood.
        assertEquals("quest_rewards_dev", GraphStore.assignment(host.player().getUUID()).replace.get("quest_rewards"));
        assertEquals(List.of("encounters", "twitch_default", "quest_rewards_dev"),
                GraphStore.graphsFor(host.player().getUUID()).stream().map(g -> g.id).toList());
        host.click("Encounters");
        host.click("Players");
        int[] runs = at("● Dev");
        // The +122 offset hits the button on Dev's row, not the one on the graph list.
        host.click(runs[0] + 122, runs[1] + 2); // the row's Turn off (the graph list has one too)
        assertTrue(GraphStore.assignment(host.player().getUUID()).disable.contains("encounters"));
        assertTrue(GraphStore.graphsFor(host.player().getUUID()).stream().noneMatch(g -> g.id.equals("encounters")));
        host.click("Reset");
        // Reset removes Dev's whole assignment, undoing both the fork mapping and the disabled
        // graph.
        assertNull(GraphStore.assignment(host.player().getUUID()));
        host.click("Runs:");
        // The run made by Again is listed for Dev with the "[again]" mark.
        assertTrue(host.screenText().contains("Runs for Dev") && host.screenText().contains("test [again]"), host.screenText());

        // An invalid graph is saved with its problems and refused a run.
        host.click("Editor");
        host.click("Welcome Gift");
        coins = at("Coins");
        host.click(coins[0] + 10, coins[1] + 10);
        host.press("enter");
        // "lots" is not a number, so the settings screen shows the error at once.
        typeInto("25", "lots");
        assertTrue(host.screenText().contains("✖ count must be a number or 'amount'"), host.screenText());
        host.click("Done");
        host.click("Save");
        assertTrue(out.contains("[Dev] (action bar) Saved, but the graph has 1 errors"), out.toString());
        assertTrue(GraphStore.get("welcome_gift").hasErrors());
        host.click("Test");
        assertTrue(out.contains("[Dev] Fix the graph's errors first."), out.toString());
        // A refused run pays nothing, so the bank stays at the start plus 50.
        assertEquals(bank + 50, QuestManager.profile(host.player()).balance);
        for (int i = 0; i < 110; i++) host.minecraft().pressKey(68, 2); // Ctrl+D: copies of the node, till the upload takes two chunks
        host.click("Save");
        // 110 copies plus the original Coins node give 111 nodes with the bad count, hence 111
        // errors; with the trigger that makes the 112 nodes checked next.
        assertTrue(out.contains("[Dev] (action bar) Saved, but the graph has 111 errors"), out.toString());
        assertEquals(112, GraphStore.get("welcome_gift").nodes.size());
        assertTrue(Files.readString(graphs.resolve("welcome_gift.json")).length() > 8000);
        host.click("Delete");
        // Delete needs a second click on its changed label before the file and the graph are
        // removed.
        host.click("Click again to delete");
        assertTrue(Files.notExists(graphs.resolve("welcome_gift.json")) && GraphStore.get("welcome_gift") == null);
    }
}
