/*
 * Checks the rules that graph runs depend on against a test server with two players, Bob and Dev.
 * Each test builds a graph from a compact spec through graph(), which saves it with GraphStore and
 * insists that the save is accepted. It then starts the graph either with GraphEngine.test, the
 * way the editor's Test button does, or with GraphEngine.fire, the way an event does. Results are
 * read from what players were told through out, or from the newest run log entry at
 * entries().get(0). Some tests change shared state such as defaults, config caps and assignments,
 * and set it back before they end.
 */
package com.alvovik.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvovik.TestRuns;
import com.alvovik.AlvovikConfig;
import com.alvovik.admin.GraphActions;
import com.alvovik.economy.Coins;
import com.alvovik.graph.nodes.ActionNodes;
import com.alvovik.quest.QuestManager;

import host.Host;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/** The rules the graph jobs rest on: validation, trigger matching, condition branches, action effects, waits, caps. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class GraphRulesTest {
    /**
     * Collects every line the host reports, including messages to both players, tagged with the
     * player's name.
     */
    private final List<String> out = new ArrayList<>();
    private Host host;
    private ServerPlayer dev;
    private ServerPlayer bob;

    @BeforeAll
    void start() throws Exception {
        host = new Host(TestRuns.folder("graph-rules"), out::add);
        host.start();
        bob = host.login("Bob", 0);
        dev = host.login("Dev", 4);
    }

    @AfterAll
    void stop() {
        host.stop();
    }

    /**
     * A graph saved through the store from parts split by ';': "id type key=value ..." is a node ('~' stands for a
     * space in a value), "from.port>to" a wire.
     */
    private Graph graph(String id, String spec) {
        Graph g = new Graph(id);
        // Parts are split on ';'; inside a part, words are split on whitespace, which is why '~'
        // stands in for spaces in values.
        for (String part : spec.split(";")) {
            String[] w = part.trim().split("\\s+");
            // A part whose first word contains '>' is read as a list of wires; node parts start
            // with a plain id, so a value such as op=>= does not trigger this.
            if (w[0].contains(">")) {
                for (String wire : w) {
                    String[] a = wire.split(">");
                    // "t.out>a" splits into the node before the first '.', the output after it,
                    // and the target after '>', giving Wire("t", "out", "a").
                    g.wires.add(new Wire(a[0].substring(0, a[0].indexOf('.')), a[0].substring(a[0].indexOf('.') + 1), a[1]));
                }
                continue;
            }
            GraphNode n = new GraphNode(w[0], w[1], 0, 0);
            // Each key=value is split at the first '=', so "op=>=" gives op ">=", and "text="
            // gives an empty text.
            for (int i = 2; i < w.length; i++) n.props.put(w[i].substring(0, w[i].indexOf('=')), w[i].substring(w[i].indexOf('=') + 1).replace('~', ' '));
            g.nodes.add(n);
        }
        // A null from save means the graph was accepted; graphs with errors are still saved, and
        // their problems are kept on g.problems.
        assertNull(GraphStore.save(g, host.server().registryAccess()));
        return g;
    }

    /** The problems found, one "E|W node: message" a line. */
    private static String problems(Graph g) {
        StringBuilder sb = new StringBuilder();
        for (Problem p : g.problems) sb.append(p.error() ? "E " : "W ").append(p.node()).append(": ").append(p.message()).append('\n');
        return sb.toString();
    }

    /** Runs the graph from one trigger as its editor's Test does, for Dev; what the players were told. */
    private String go(Graph g, String trigger, double amount, Map<String, String> fields) {
        out.clear();
        // A null result means the run started; the final false makes it a real run, whereas the
        // dry runs below pass true. Messages are read only after host.settle().
        assertNull(GraphEngine.test(dev, g, trigger, fields, amount, false));
        host.settle();
        return String.join("\n", out);
    }

    /** The living entities graphs spawned. */
    private int spawned() {
        int n = 0;
        // Only living entities that carry ActionNodes.TAG count, so mobs the tests spawn by hand,
        // or that graphs have already removed, are left out.
        for (Entity e : dev.serverLevel().getAllEntities()) if (e.isAlive() && e.getTags().contains(ActionNodes.TAG)) n++;
        return n;
    }

    private String go(Graph g, String trigger) {
        return go(g, trigger, 1, Map.of());
    }

    @Test
    void validationFindsWhatCannotWorkAndOnlyErrorsStopARun() {
        // Each part is built to break one rule: t is declared twice, a has an empty text, b waits
        // 0 s, c and a wire loop back on themselves, a and b form a loop, d has a doubled wire,
        // and h and i have no trigger leading to them.
        Graph bad = graph("bad", "t test; t new_day; x no_such_node; a message text=; b delay seconds=0; c coins to=wallet;"
                + " d spawn_entity entity=minecraft:player; e give_item item=minecraft:nope; f run_command command=say~{message};"
                + " g wait_for event=mine target=minecraft:diamond_sword; h message text=hi; i message text=ho; j has_item;"
                + " t.out>a t.out>t t.nope>b a.done>b b.out>a c.done>c t.out>ghost d.done>e d.done>e");
        String p = problems(bad);
        for (String line : List.of("E t: two nodes share the id t", "E x: unknown node type 'no_such_node'", "E a: text is required",
                "E b: seconds must be between 1 and 600", "E c: to can't be 'wallet'", "E d: players can't be spawned",
                "E e: bad item 'minecraft:nope'", "E f: chat text can't be put into commands", "E g: 'minecraft:diamond_sword' isn't something you can mine",
                "E t: triggers can't have wires going into them", "E t: has no output 'nope'", "E c: wired to itself",
                "E t: a wire leads to a node that doesn't exist (t -> ghost)", "E a: is part of a loop", "W d: the same wire is there twice",
                "W h: no trigger leads here, so it never runs")) {
            assertTrue(p.contains(line), line + " missing from\n" + p);
        }
        // Any error makes the graph not runnable, and test then returns the refusal text instead
        // of null.
        assertFalse(bad.runnable());
        assertEquals("Fix the graph's errors first.", GraphEngine.test(dev, bad, null, Map.of(), 1, false));

        // This graph has only warnings, so it must still be runnable.
        Graph warned = graph("warned", "t new_day; m message text=hi; n coins count=20000; k has_item; w wait_for_kills; u test;"
                + " t.out>m m.done>n n.done>w u.out>k");
        p = problems(warned);
        assertTrue(p.contains("W m: the new_day trigger has no players; add a Targets node before this"), p);
        assertTrue(p.contains("W n: count 20000 is over the server cap and will be clamped to 10000"), p);
        assertTrue(p.contains("W w: no Spawn Entity comes before this"), p);
        assertTrue(warned.runnable(), p);
        Graph global = graph("global", "t global_timer; k has_item; t.out>k");
        // A node that needs a player is an error, not a warning, behind a trigger that has no
        // player.
        assertTrue(problems(global).contains("E k: needs a player, but the global_timer trigger (t) isn't about anyone"), problems(global));
        // A problem with no node prints as "null", because the message is about the graph as a
        // whole.
        assertTrue(problems(graph("empty", "m message text=hi")).contains("W null: no trigger, so nothing starts this graph"));
    }

    @Test
    void triggersFireOnlyMatchingNodesOfRunnableGraphsThatRunForThePlayer() {
        // Four triggers all lead to one message node, so the number fire returns counts the
        // triggers that matched.
        Graph g = graph("quests", "any quest_completed; elite quest_completed tier=elite; mine quest_completed type=mine source=board;"
                + " won encounter_won encounter=ambush; m message text=x; any.out>m elite.out>m mine.out>m won.out>m");
        Map<String, String> elite = Map.of("quest_tier", "elite", "quest_type", "kill_mob", "quest_source", "board");
        var server = host.server();
        assertNull(GraphStore.setDefault("quest_rewards", false)); // its two quest_completed triggers are counted apart
        // 0 because quests is neither a default graph nor assigned to Dev yet.
        assertEquals(0, GraphEngine.fire(server, "quest_completed", dev.getUUID(), elite, 1)); // runs for nobody yet
        assertNull(GraphStore.setDefault("quests", true));
        // The elite fields match "any" and "elite" but not "mine", which needs type=mine, hence 2.
        assertEquals(2, GraphEngine.fire(server, "quest_completed", dev.getUUID(), elite, 1));
        // "MINE" matches type=mine, so values are compared ignoring case; "any" and "mine" match,
        // and "elite" does not, which gives 2.
        assertEquals(2, GraphEngine.fire(server, "quest_completed", dev.getUUID(), Map.of("quest_tier", "normal", "quest_type", "MINE", "quest_source", "board"), 1));
        // With no quest_source given, "mine" cannot match source=board, so only "any" fires.
        assertEquals(1, GraphEngine.fire(server, "quest_completed", dev.getUUID(), Map.of("quest_type", "mine"), 1));
        assertEquals(1, GraphEngine.fire(server, "encounter_won", dev.getUUID(), Map.of("encounter", "ambush"), 1));
        assertEquals(0, GraphEngine.fire(server, "encounter_won", dev.getUUID(), Map.of("encounter", "elite"), 1));
        assertEquals(0, GraphEngine.fire(server, "quest_failed", dev.getUUID(), elite, 1));
        // A fire with no player still reaches the default graphs.
        assertEquals(2, GraphEngine.fire(server, "quest_completed", null, elite, 1)); // a global fire reaches the defaults

        assertNull(GraphStore.setDisabled(dev.getUUID(), "Dev", "quests", true));
        assertEquals(0, GraphEngine.fire(server, "quest_completed", dev.getUUID(), elite, 1));
        // Disabling quests for Dev does not affect Bob.
        assertEquals(2, GraphEngine.fire(server, "quest_completed", bob.getUUID(), elite, 1));
        assertNull(GraphStore.resetPlayer(dev.getUUID()));
        Graph copy = GraphStore.fork("quest_rewards", dev.getUUID(), "Dev", server.registryAccess()); // not a default here
        // Forking again for the same player returns the same copy instead of making a second one.
        assertSame(copy, GraphStore.fork("quest_rewards", dev.getUUID(), "Dev", server.registryAccess()));
        // Since quest_rewards is not a default here, the copy is recorded as an added graph
        // instead of a replacement.
        assertEquals(Set.of(copy.id), GraphStore.assignment(dev.getUUID()).add);
        assertNull(GraphStore.delete(copy.id));
        AlvovikConfig.GRAPHS_ENABLED.set(false);
        assertEquals(0, GraphEngine.fire(server, "quest_completed", dev.getUUID(), elite, 1));
        AlvovikConfig.GRAPHS_ENABLED.set(true);
        g.enabled = false;
        assertEquals(0, GraphEngine.fire(server, "quest_completed", dev.getUUID(), elite, 1));
        g.enabled = true;
        // Saving the graph with an unknown node type is accepted but leaves it with errors, so
        // fire skips it.
        g.nodes.add(new GraphNode("bad", "no_such_node", 0, 0));
        assertNull(GraphStore.save(g, server.registryAccess()));
        assertEquals(0, GraphEngine.fire(server, "quest_completed", dev.getUUID(), elite, 1));
        // Cleans up, restoring quest_rewards as a default for the tests that follow.
        assertNull(GraphStore.delete("quests"));
        assertNull(GraphStore.setDefault("quest_rewards", true));
    }

    @Test
    void conditionsTakeTheirPassOrFailBranch() {
        Graph g = graph("conditions", "t1 test; t2 test; t3 test; t4 test; t5 test; t6 test; t7 test; t8 test;"
                + " big compare field=amount op=>= value=10; user compare field=user op=contains value=VIEW; order compare field=user op=>= value=a;"
                + " cool cooldown seconds=60; lim limit count=2 per=hour; item has_item item=minecraft:emerald count=2;"
                + " never chance percent=0; rank rank_at_least rank=1; state player_state survival_only=true;"
                + " yes message text=yes; no message text=no;"
                + " t1.out>big t2.out>user t2.out>order t3.out>cool t4.out>lim t5.out>item t6.out>never t7.out>rank t8.out>state"
                + " big.pass>yes big.fail>no user.pass>yes user.fail>no order.pass>yes order.fail>no cool.pass>yes cool.fail>no"
                + " lim.pass>yes lim.fail>no item.pass>yes item.fail>no never.pass>yes never.fail>no rank.pass>yes rank.fail>no"
                + " state.pass>yes state.fail>no");
        // 12 >= 10 passes; 3 fails.
        assertEquals("[Dev] yes", go(g, "t1", 12, Map.of()));
        assertEquals("[Dev] no", go(g, "t1", 3, Map.of()));
        // "TestViewer" contains "VIEW" only when case is ignored, so it passes; >= on text fails,
        // so "order" takes its fail branch.
        assertEquals("[Dev] yes\n[Dev] no", go(g, "t2", 1, Map.of("user", "TestViewer"))); // text: contains, but no ordering
        // If the dry run had started the 60 s cooldown, the next real run would fail.
        assertNull(GraphEngine.test(dev, g, "t3", Map.of(), 1, true)); // a dry run leaves no cooldown behind
        assertEquals("[Dev] yes", go(g, "t3"));
        assertEquals("[Dev] no", go(g, "t3"));
        // With a limit of 2 per hour, the first two runs pass and the third takes the fail branch.
        assertEquals("[Dev] yes\n[Dev] yes\n[Dev] no", go(g, "t4") + "\n" + go(g, "t4") + "\n" + go(g, "t4"));
        host.give("minecraft:emerald", 1);
        // One emerald is below count=2; the second one makes the check pass.
        assertEquals("[Dev] no", go(g, "t5"));
        host.give("minecraft:emerald", 1);
        assertEquals("[Dev] yes", go(g, "t5"));
        assertEquals("[Dev] no", go(g, "t6"));
        assertEquals("[Dev] no", go(g, "t7"));
        QuestManager.profile(dev).renown = 100;
        // Raising renown to 100 makes rank_at_least rank=1 pass, where it failed just before.
        assertEquals("[Dev] yes", go(g, "t7"));
        assertEquals("[Dev] yes", go(g, "t8"));
        dev.setGameMode(GameType.CREATIVE);
        // Creative mode fails survival_only; survival is restored for the later tests.
        assertEquals("[Dev] no", go(g, "t8"));
        dev.setGameMode(GameType.SURVIVAL);
    }

    @Test
    void actionsActOnTheirTargetsAndDryRunsOnlyLogWhatTheyWould() {
        Graph g = graph("actions", "t1 test; t2 test; t3 test; t4 test;"
                + " pocket coins count=25; bank coins count=amount to=bank; gem give_item item=minecraft:emerald count=3;"
                + " more take_item item=minecraft:emerald count=500; two take_item item=minecraft:emerald count=2;"
                + " fame renown count=5; xp xp count=50; hi message text=Hi~{player},~{user}~gave~{amount};"
                + " all targets mode=all_online; tip coins count=7 to=bank; cmd run_command command=alvovik~admin~coins~give~{user}~9;"
                + " zed spawn_entity entity=minecraft:zombie count=2 name=Guard~of~{player}; gone despawn;"
                + " t1.out>pocket pocket.done>bank bank.done>gem gem.done>more more.failed>two two.done>fame fame.done>xp xp.done>hi"
                + " t2.out>all all.out>tip t3.out>cmd t4.out>zed zed.done>gone");
        var profile = QuestManager.profile(dev);
        net.minecraft.world.item.ItemStack emerald = new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.EMERALD);
        // Baselines taken before the runs, so each check below is a difference and does not depend
        // on what Dev already held.
        int gems = ActionNodes.countItem(dev, emerald);
        long coins = Coins.count(dev);
        int xp = dev.totalExperience;
        long bank = profile.balance;
        int renown = profile.renown;
        // A dry run with amount 40 and user Ann; its log notes state what each action would do,
        // and nothing is paid.
        assertNull(GraphEngine.test(dev, g, "t1", Map.of("user", "Ann"), 40, true));
        RunLog.Entry dry = GraphEngine.log().entries().get(0);
        assertTrue(dry.notes.containsAll(List.of("would pay 25 to Dev", "would give 3 minecraft:emerald to Dev",
                "would tell Dev: Hi Dev, Ann gave 40")), dry.notes.toString());
        assertEquals(bank, profile.balance);

        // The real run gives 25 coins to Dev and pays 40 (count=amount) into the bank. It gives 3
        // emeralds, then the take of 500 fails and follows its failed branch to take 2, so Dev
        // ends up with one more emerald than before.
        assertEquals("[Dev] Hi Dev, Ann gave 40", go(g, "t1", 40, Map.of("user", "Ann")).lines().filter(l -> l.contains("Hi")).findFirst().orElse(""));
        assertEquals(coins + 25, Coins.count(dev));
        assertEquals(bank + 40, profile.balance);
        assertEquals(gems + 1, ActionNodes.countItem(dev, emerald));
        assertTrue(GraphEngine.log().entries().get(0).notes.contains("Dev doesn't have 500 minecraft:emerald"));
        assertEquals(renown + 5, profile.renown);
        assertEquals(xp + 50, dev.totalExperience);

        long bobBank = QuestManager.profile(bob).balance;
        go(g, "t2");
        // all_online runs tip for each player, so Dev's bank is 40 + 7 = 47 above the start and
        // Bob gets 7.
        assertEquals(bank + 47, profile.balance);
        assertEquals(bobBank + 7, QuestManager.profile(bob).balance);
        go(g, "t3", 1, Map.of("user", "Bob"));
        // The command gives 9 to Bob, on top of the earlier 7, which makes 16.
        assertEquals(bobBank + 16, QuestManager.profile(bob).balance);
        go(g, "t3", 1, Map.of("user", "Bob 5000 x")); // a name can't smuggle words into the command
        assertEquals(bobBank + 16, QuestManager.profile(bob).balance);
        // The spaces are removed from the user name, so the command targets "Bob5000x", and Bob's
        // balance does not change.
        assertTrue(GraphEngine.log().entries().get(0).notes.contains("ran /alvovik admin coins give Bob5000x 9"));

        go(g, "t4");
        RunLog.Entry spawned = GraphEngine.log().entries().get(0);
        // despawn removes the two zombies spawn_entity made in the same run, so none tagged are
        // left alive.
        assertTrue(spawned.notes.containsAll(List.of("spawned 2 minecraft:zombie", "removed 2 spawned")), spawned.notes.toString());
        assertEquals(0, spawned());
    }

    @Test
    void waitsGoOnWhenTheirEventHappensOrTimeOut() throws Exception {
        Graph g = graph("waits", "t1 test; t2 test; t3 test; t4 test;"
                + " w wait_for event=kill target=minecraft:zombie count=2 seconds=1; ok message text=done~by~{by}~{progress};"
                + " late message text=timeout~{progress}; zed spawn_entity entity=minecraft:zombie count=2 attack=false;"
                + " k wait_for_kills seconds=30; dead message text=killed~{killed}/{spawned}~by~{killer}; d delay seconds=1;"
                + " r repeat times=3 every=0; tick message text=tick;"
                + " t1.out>w w.done>ok w.timeout>late t2.out>zed zed.done>k k.killed>dead k.timeout>late t3.out>d d.out>tick t4.out>r r.each>tick");
        // Mobs are spawned 3 blocks from Dev.
        Vec3 at = dev.position().add(3, 0, 0);
        go(g, "t1");
        // One step of the run is waiting for its event.
        assertEquals(1, GraphEngine.log().entries().get(0).waiting);
        host.kill(host.spawn("minecraft:skeleton", at, null)); // not the target
        // The skeleton did not count, so this zombie is the first of the 2 needed; the next one
        // finishes the wait with progress 2.
        host.kill(host.spawn("minecraft:zombie", at, null));
        out.clear();
        host.kill(host.spawn("minecraft:zombie", at, null));
        assertTrue(out.contains("[Dev] done by Dev 2"), out.toString());

        go(g, "t1");
        host.kill(host.spawn("minecraft:zombie", at, null));
        out.clear();
        // Real time must pass the 1 s limit, and then the ticks let the engine's beat notice it;
        // only one kill was made, so progress is 1.
        Thread.sleep(1100);
        host.tick(20); // the engine's beat is once a second
        assertTrue(out.contains("[Dev] timeout 1"), out.toString());

        go(g, "t2");
        out.clear();
        // Kills only the tagged zombies that this run spawned, so wait_for_kills sees 2 of its 2
        // spawned killed.
        for (Entity e : dev.serverLevel().getAllEntities()) if (e.getTags().contains(ActionNodes.TAG) && e.isAlive()) host.kill(e);
        assertTrue(out.contains("[Dev] killed 2/2 by Dev"), out.toString());

        // delay sends nothing during the run itself; its message comes on a later beat.
        assertEquals("", go(g, "t3"));
        Thread.sleep(1100);
        host.tick(20); // the engine's beat is once a second
        assertTrue(out.contains("[Dev] tick"), out.toString());
        // With every=0, repeat sends all three ticks within the run.
        assertEquals("[Dev] tick\n[Dev] tick\n[Dev] tick", go(g, "t4"));
        assertNull(GraphEngine.test(dev, g, "t1", Map.of(), 1, true));
        // A dry run reaches the wait and only notes what it would wait for.
        assertTrue(GraphEngine.log().entries().get(0).notes.contains("would wait up to 1s for kill minecraft:zombie ×2"));
    }

    /** One piece of the editor's save upload, as the server receives it. */
    private void chunk(String graph, int index, int total, String data) {
        CompoundTag a = new CompoundTag();
        a.putString("graph", graph);
        a.putInt("index", index);
        a.putInt("total", total);
        a.putString("data", data);
        // Clears out before each piece, so the checks after a call see only that call's messages.
        out.clear();
        GraphActions.handle(dev, 62, a);
        host.settle();
    }

    @Test
    void anUploadIsSavedOnceAllItsChunksAreIn() throws Exception {
        String json = "{\"name\": \"Chunky\", \"nodes\": [{\"id\": \"t\", \"type\": \"test\"}]}";
        // The three substrings, 0–20, 20–40 and 40 to the end, join back into the whole JSON.
        chunk("Chunky!", 0, 3, json.substring(0, 20)); // index 0 starts an upload; the id is cleaned
        chunk("chunky", 2, 3, json.substring(40));
        // With only two of the three pieces in, nothing is saved yet.
        assertNull(GraphStore.get("chunky"));
        chunk("chunky", 1, 3, json.substring(20, 40));
        assertEquals("Chunky", GraphStore.get("chunky").name);
        assertTrue(out.contains("[Dev] (action bar) Saved Chunky"), out.toString());

        chunk("chunky", 1, 2, "{\"name\": \"Lost\"}"); // a restarted upload drops the parts before it
        // Index 0 starts over, and this one piece of 2 is left incomplete, so the graph keeps its
        // old name.
        chunk("chunky", 0, 2, "{\"name\": \"Half\"");
        assertEquals("Chunky", GraphStore.get("chunky").name);
        // A piece over GraphActions.CHUNK is refused.
        chunk("chunky", 0, 1, "x".repeat(GraphActions.CHUNK + 1));
        chunk("chunky", 0, 65, "{}");
        // out is cleared by each chunk call, so this checks only that the total of 65 was refused
        // without a message.
        assertEquals(List.of(), out);
        // 200 copies of "{}," plus one "{}" make 201 nodes, one over the cap.
        chunk("chunky", 0, 1, "{\"nodes\": [" + "{},".repeat(200) + "{}]}");
        assertEquals(List.of("[Dev] Graphs can have at most 200 nodes and 400 wires."), out);
        chunk("chunky", 0, 1, "{\"nodes\": [");
        assertTrue(out.get(0).startsWith("[Dev] The graph couldn't be read: "), out.toString());
        // Neither the refused uploads nor the one that failed to read changed the saved graph.
        assertEquals("Chunky", GraphStore.get("chunky").name);

        // A file whose name is not a cleaned id still loads under that name as its id.
        Files.writeString(GraphStore.dir().resolve("My Graph.json"), "{\"name\": \"Mine\"}");
        GraphStore.load(host.server().registryAccess());
        chunk("My Graph", 0, 1, "{\"name\": \"Still mine\"}"); // a file's own id is kept, not cleaned into a second graph
        assertEquals(List.of("Still mine", false), List.of(GraphStore.get("My Graph").name, GraphStore.graphs().containsKey("my_graph")));
        assertNull(GraphStore.delete("My Graph"));
    }

    @Test
    void capsBoundWhatAGraphMayGiveSpawnAndSchedule() {
        Graph g = graph("caps", "t1 test; t2 test; t3 test; gem give_item item=minecraft:dirt count=amount; zed spawn_entity entity=minecraft:zombie count=amount attack=false;"
                + " pay coins count=amount to=bank; r repeat times=20 every=1; m message text=hi;"
                + " t1.out>gem t2.out>zed t3.out>pay");
        go(g, "t1", 500, Map.of());
        // An amount of 500 is clamped to 64 items.
        assertTrue(GraphEngine.log().entries().get(0).notes.contains("give_item: 500 is over the cap, using 64"));
        assertEquals(64, ActionNodes.countItem(dev, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.DIRT)));
        for (int i = 0; i < 3; i++) go(g, "t2", 100, Map.of()); // 20 a run, 60 a minute
        // Three runs of 20 fill the minute's 60, so the fourth finds no room and ends with an
        // error.
        go(g, "t2", 100, Map.of());
        RunLog.Entry fourth = GraphEngine.log().entries().get(0);
        assertEquals("zed: no room to spawn minecraft:zombie", fourth.error, fourth.notes.toString());
        assertTrue(fourth.notes.contains("per-minute entity cap: 0 of 20 for Dev") && spawned() <= 60, fourth.notes.toString());
        // The coin cap clamps the 80 to 50; it is set back to 10 000, the cap the warning test
        // reports.
        AlvovikConfig.GRAPH_MAX_COINS.set(50L);
        long bank = QuestManager.profile(dev).balance;
        go(g, "t3", 80, Map.of());
        assertEquals(bank + 50, QuestManager.profile(dev).balance);
        AlvovikConfig.GRAPH_MAX_COINS.set(10_000L);

        g.wires.add(new Wire("t1", "out", "r"));
        g.wires.add(new Wire("r", "each", "m"));
        // t1 now only starts the repeat, so no more dirt is given.
        g.wires.removeIf(w -> w.to().equals("gem"));
        assertNull(GraphStore.save(g, host.server().registryAccess()));
        // Three runs leave 57 steps waiting, and the fourth run's 19 would make 76, over 64, so
        // one of them is dropped with an error.
        for (int i = 0; i < 4; i++) go(g, "t1"); // 19 delayed steps a run; a player may hold 64
        RunLog.Entry dropped = GraphEngine.log().entries().get(0);
        assertEquals("too many delayed steps waiting; this one was dropped", dropped.error);
        GraphEngine.graphChanged("caps");
    }
}
