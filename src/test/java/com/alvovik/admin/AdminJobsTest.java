/*
 * Drives one combined server and client host through the /alvovik admin commands and the admin
 * panel. It checks the chat lines players receive and the state left behind in world data, config
 * values and the JSON and TOML files under the run folder. The host is started once for the class,
 * with Dev logged in at permission level 4 and Bob at level 0. Both tests share that host and
 * neither resets it, so Bob's bank, his quests and the edited files carry over from one test to
 * the next. Each step runs through run, which clears the shared out list first, so an assertion
 * only sees that step's lines.
 */
package com.alvovik.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvovik.TestRuns;
import com.alvovik.AlvovikConfig;
import com.alvovik.data.AlvovikData;
import com.alvovik.data.AlvovikJsonConfigs;
import com.alvovik.economy.Coins;
import com.alvovik.quest.QuestManager;
import com.alvovik.quest.QuestSource;
import com.alvovik.quest.QuestTier;
import com.alvovik.quest.QuestType;

import host.Host;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/** The /alvovik admin commands and the admin panel, run by an operator (and refused to others). */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AdminJobsTest {
    /**
     * Filled by the host's line sink. As the assertions show, each entry starts with the receiving
     * player's name in brackets and sometimes "(action bar)".
     */
    private final List<String> out = new ArrayList<>();
    private Host host;
    private Path run;
    /**
     * Kept so the first test can read Bob's profile and coin count directly instead of parsing
     * chat.
     */
    private ServerPlayer bob;

    @BeforeAll
    void start() throws Exception {
        run = TestRuns.folder("admin-jobs");
        host = new Host(run, out::add);
        host.start();
        // Dev is an operator and Bob is not, so Bob's admin commands are refused; as then makes
        // Dev the player who sends the commands and clicks that follow.
        host.login("Dev", 4);
        bob = host.login("Bob", 0);
        host.as("Dev");
    }

    @AfterAll
    void stop() {
        host.stop();
    }

    /** Runs a command as the current player; what the players received. */
    private String run(String command) {
        // Cleared first so the joined text holds only this command's lines; the tests also read
        // out directly after a run.
        out.clear();
        host.command(command);
        return String.join("\n", out);
    }

    private String file(String name) throws Exception {
        // Every whitespace run becomes one space, so fragments of JSON or TOML can be matched on
        // one line whatever the file's indentation or line breaks.
        return Files.readString(run.resolve("config/" + name)).replaceAll("\\s+", " ");
    }

    /** Clicks into the open screen's box (found by its hint, or its value) and types over what it holds. */
    private void typeInto(String hintOrValue, String text) {
        // A box matches on its current text, or on its hint only while it is empty. The same
        // helper can therefore find a weight box showing "8" and an empty box hinted "Name".
        for (AbstractWidget w : host.minecraft().screen.widgets()) {
            if (w instanceof EditBox box && (box.getValue().equals(hintOrValue)
                    || box.getValue().isEmpty() && box.getHint() != null && box.getHint().getString().equals(hintOrValue))) {
                // Clicks the centre to focus the box, moves to the end, then sends one Backspace
                // per character. The length is read once as the loop starts, so a box holding "8"
                // gets exactly one Backspace before the new text.
                host.click(box.getX() + box.getWidth() / 2, box.getY() + box.getHeight() / 2);
                host.press("end");
                for (int i = box.getValue().length(); i > 0; i--) host.press("backspace");
                host.type(text);
                return;
            }
        }
        // Reports the whole screen's text so the failure shows which boxes were there.
        throw new AssertionError("No box " + hintOrValue + " in\n" + host.screenText());
    }

    @Test
    void job21AdminCommandsActOnPlayersAndAreRefusedToANonOp() {
        // The test reads this same profile object again after later commands, relying on them to
        // change it in place.
        var profile = QuestManager.profile(bob);
        // From an empty bank, the steps are 0 + 500 = 500, then 500 - 200 = 300, then set to 1000,
        // printed with a thousands separator as "1,000".
        assertTrue(run("/alvovik admin coins give Bob 500").contains("[Dev] Bob now has 500 coins in the bank"), out.toString());
        assertTrue(run("/alvovik admin coins take Bob 200").contains("Bob now has 300 coins in the bank"), out.toString());
        assertTrue(run("/alvovik admin coins set Bob 1000").contains("Bob now has 1,000 coins in the bank"), out.toString());
        assertTrue(run("/alvovik admin coins give Nobody 5").contains("No player called Nobody has played here."), out.toString());
        // givecoins is counted by Coins.count, not the bank: it reads 250, while the player view
        // and the final check still show a bank of 1,000.
        assertTrue(run("/alvovik admin givecoins Bob 250").contains("Gave 250 coins to 1 players"), out.toString());
        assertEquals(250, Coins.count(bob));
        // The rank in brackets follows the renown value: 300 shows Adventurer and 50 shows Novice.
        assertTrue(run("/alvovik admin renown add Bob 300").contains("Bob now has 300 renown (Adventurer)"), out.toString());
        assertTrue(run("/alvovik admin renown set Bob 50").contains("Bob now has 50 renown (Novice)"), out.toString());
        String daily = run("/alvovik admin daily reset Bob");
        assertTrue(daily.contains("[Bob] New daily quests are here!") && daily.contains("Reset the daily quests of 1 players"), daily);

        var board = AlvovikData.get(host.server()).board;
        // Copies the ids out of the live board list. After the refresh, the board must be
        // non-empty and its id order must differ from this copy.
        List<Object> before = board.stream().map(q -> (Object) q.id).toList();
        assertTrue(run("/alvovik admin board refresh").contains("The bounty board was refreshed"), out.toString());
        assertFalse(board.isEmpty());
        assertFalse(before.equals(board.stream().map(q -> (Object) q.id).toList()));

        assertTrue(run("/alvovik admin quest Bob mine hard").contains("Gave 1 quests"), out.toString());
        assertTrue(profile.active.stream().anyMatch(q -> q.type == QuestType.MINE && q.tier == QuestTier.HARD));
        assertTrue(run("/alvovik admin quest Bob bogus").contains("Unknown quest type: bogus"), out.toString());
        String view = run("/alvovik admin player Bob");
        assertTrue(view.contains("Bob (online)") && view.contains("Bank: 1,000 coins") && view.contains("Mining Job"), view);
        // Quest numbers are 1-based positions in profile.active, so 9 is past the end here.
        assertTrue(run("/alvovik admin player Bob remove 9").contains("Bob has no quest number 9."), out.toString());
        // Turns the MINE quest's 0-based index into the number the remove command takes.
        int slot = profile.active.indexOf(profile.active.stream().filter(q -> q.type == QuestType.MINE).findFirst().orElseThrow()) + 1;
        assertTrue(run("/alvovik admin player Bob remove " + slot).contains("Removed Mining Job from Bob"), out.toString());
        assertTrue(profile.active.stream().noneMatch(q -> q.type == QuestType.MINE));

        assertTrue(run("/alvovik admin encounter Bob treasure").contains("Started 1 encounters"), out.toString());
        assertTrue(profile.active.stream().anyMatch(q -> q.source == QuestSource.ENCOUNTER));
        assertTrue(run("/alvovik admin encounter Bob nope").contains("Unknown encounter: nope"), out.toString());
        assertTrue(run("/alvovik admin reload").contains("Alvovik files reloaded"), out.toString());
        assertTrue(run("/alvovik admin validate").contains("All files are valid"), out.toString());
        // The command changes the live config value; the next line turns it back on so the refusal
        // checks below can show Bob leaves it unchanged.
        assertTrue(run("/alvovik admin graphs off").contains("Graphs are off"));
        assertFalse(AlvovikConfig.GRAPHS_ENABLED.get());
        run("/alvovik admin graphs on");
        assertTrue(AlvovikConfig.GRAPHS_ENABLED.get());
        run("/alvovik admin panel");
        assertTrue(host.screenText().startsWith("== AdminScreen \"Alvovik Admin\""), host.screenText());
        run("/alvovik admin graphs editor");
        assertTrue(host.screenText().startsWith("== GraphEditorScreen"), host.screenText());
        host.press("escape");

        // As Bob, each admin command gets the "Incorrect argument" message. The closing checks
        // show nothing moved: the bank is still 1000 and graphs are still on.
        host.as("Bob");
        for (String refused : List.of("/alvovik admin coins give Bob 5000", "/alvovik admin panel", "/alvovik admin graphs off")) {
            assertTrue(run(refused).contains("[Bob] Incorrect argument for command"), out.toString());
        }
        host.as("Dev");
        assertEquals(1000, profile.balance);
        assertTrue(AlvovikConfig.GRAPHS_ENABLED.get());
    }

    @Test
    void job22PanelEditsAreWrittenToTheFilesAndTakeEffect() throws Exception {
        // Tabs are opened by clicking their labels. A ✔ button switches an enabled entry off and a
        // ✖ button switches it back on.
        run("/alvovik admin panel");
        host.click("Types");
        host.click("✔"); // the first type, Monster Hunt
        assertTrue(out.contains("[Dev] (action bar) Monster Hunt quests switched off"), out.toString());
        // Switching Monster Hunt off lists kill_mob under disabled_types and drops its pool weight
        // to 0 at once.
        assertTrue(file("alvovik/quest_pools.json").contains("\"disabled_types\": [\"kill_mob\"]"));
        assertEquals(0, AlvovikJsonConfigs.pools().weight(QuestType.KILL_MOB));
        // Enter saves the typed weight, written as "travel": 12.
        typeInto("8", "12"); // Journey's board weight
        host.press("enter");
        assertTrue(file("alvovik/quest_pools.json").contains("\"travel\": 12"));
        // The toggle's label shows the current state. Clicking it writes playerPostedBounties =
        // false, after which Bob's /bounty place is refused.
        host.click("Player bounties: On");
        assertTrue(file("alvovik-common.toml").contains("playerPostedBounties = false"));
        host.as("Bob");
        assertTrue(run("/bounty place Dev 50").contains("[Bob] Player bounties are switched off."), out.toString());
        host.as("Dev");

        host.click("Lists");
        host.click("✔"); // the first Monster Hunt entry, zombies
        // Only the enabled flag of the entry changes; its amount range, coin rate and weight are
        // written back as they were.
        assertTrue(file("alvovik/quest_pools.json").contains("{ \"target\": \"minecraft:zombie\", \"amount\": [4, 10], \"coins_each\": 3.0, \"weight\": 20, \"enabled\": false }"));

        host.click("Post");
        typeInto("e.g. minecraft:zombie", "minecraft:witchy");
        host.click("Add to list");
        // The invalid target is refused with a message but stays in the box, which is why the next
        // typeInto finds the box by the value "minecraft:witchy".
        assertTrue(out.contains("[Dev] 'minecraft:witchy' isn't a valid target for kill_mob."), out.toString());
        typeInto("minecraft:witchy", "minecraft:witch");
        typeInto("Name", "Hedge witches");
        host.click("Add to list");
        // The new entry is saved with an amount of 5 to 10, 5.0 coins each, weight 10 and a custom
        // flag. It is also in the loaded pools straight away.
        assertTrue(file("alvovik/quest_pools.json").contains("\"name\": \"Hedge witches\", \"amount\": [5, 10], \"coins_each\": 5.0, \"weight\": 10, \"custom\": true"));
        assertTrue(AlvovikJsonConfigs.pools().entries(QuestType.KILL_MOB).stream().anyMatch(e -> e.target().equals("minecraft:witch") && e.weight() == 10));
        out.clear();
        // The bounty is posted from the filled form: it lands first on the board, pinned, for
        // witches with amount 5, and Bob is told of it.
        host.click("Post bounty (25 coins)");
        assertTrue(out.contains("[Bob] Special bounty on the board: Monster Hunt! Reward: 25 coins, 10 renown, 30 XP"), out.toString());
        var pinned = AlvovikData.get(host.server()).board.get(0);
        assertTrue(pinned.pinned && pinned.target.equals("minecraft:witch") && pinned.amount == 5);

        host.click("Rewards");
        // The Easy coin multiplier box shows "1" and is changed to 1.5. Two diamonds are then
        // given and slot 1 selected so "Add held item" adds diamonds to the Easy item rewards.
        typeInto("1", "1.5"); // Easy coin multiplier
        host.press("enter");
        host.give("minecraft:diamond", 2);
        host.select(1);
        host.click("Add held item");
        assertTrue(file("alvovik/rewards.json").contains("\"coin_multiplier\": 1.5"));
        assertEquals(1.5, AlvovikJsonConfigs.rewards().tier(QuestTier.EASY).coinMultiplier);
        assertTrue(AlvovikJsonConfigs.rewards().tier(QuestTier.EASY).items.stream().anyMatch(e -> e.item().equals("minecraft:diamond")));

        host.click("Types");
        host.click("Reload files");
        assertTrue(out.contains("[Dev] (action bar) Alvovik files reloaded"), out.toString());
        // Still 1.5 after reloading, so the edit reached the file and not only the loaded copy.
        assertEquals(1.5, AlvovikJsonConfigs.rewards().tier(QuestTier.EASY).coinMultiplier); // read back from the file

        host.click("Community");
        host.click("Weekly goals: On");
        // Turning weekly goals off writes "enabled": false as the file's first key.
        assertTrue(file("alvovik/community_goals.json").startsWith("{ \"enabled\": false"));
        typeInto("e.g. minecraft:zombie, or any", "minecraft:zombie");
        typeInto("Title", "Zombie Purge");
        out.clear();
        host.click("Start goal");
        // The goal started from the form is announced to Bob with a count of 100 and a reward of
        // 250 coins and 20 renown, and it is listed on the panel.
        assertTrue(out.contains("[Bob] New community goal: Zombie Purge - Kill 100 entity.minecraft.zombie. Reward: 250 coins, 20 renown"), out.toString());
        assertTrue(host.screenText().contains("Zombie Purge"), host.screenText());

        host.click("Graphs");
        assertTrue(host.screenText().startsWith("== GraphEditorScreen"), host.screenText());
        // The Graphs button left the panel, so it is opened again for the last step.
        run("/alvovik admin panel");

        // The panel stays open on the client when the operator rights go: its edits are then dropped.
        host.deop("Dev");
        // Snapshot taken after Dev loses operator rights. The ✖ click would switch Monster Hunt
        // back on, but the file must come out identical.
        String pools = file("alvovik/quest_pools.json");
        host.click("Types");
        host.click("✖"); // Monster Hunt back on
        assertEquals(pools, file("alvovik/quest_pools.json"));
        // Restores Dev to level 4 for anything else run on the shared host.
        host.op("Dev", 4);
    }
}
