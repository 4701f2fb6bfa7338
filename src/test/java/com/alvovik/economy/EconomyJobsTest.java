/*
 * Drives coins, pouches, the bank counter, bank commands and the ATM the way a player would,
 * through a `Host` that runs a server and reports every printed line into `out`. The server and
 * the two players Dev and Bob are made once for the class. Each test then starts as Dev with an
 * empty inventory and a zero balance, so coin counts and balances can be asserted as absolute
 * numbers. Checks search the collected lines with `printed` or read the open screen as text.
 */
package com.alvovik.economy;

import static com.alvovik.TestRuns.hold;
import static com.alvovik.TestRuns.printed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvovik.TestRuns;
import host.Host;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/** Coins and pouches, the bank and the ATM as players meet them through the host driver. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class EconomyJobsTest {
    /**
     * Every line the host prints, each prefixed with the receiving player as in "[Dev] ..."; it is
     * emptied before each test so earlier messages cannot satisfy a later check.
     */
    private final List<String> out = new ArrayList<>();
    private Host host;

    @BeforeAll
    void start() throws Exception {
        Path run = TestRuns.folder("economy-jobs");
        host = new Host(run, out::add);
        host.start();
        host.login("Dev", 4);
        host.login("Bob", 0);
        // Actions and commands are issued as the player last selected with `as`, until it is
        // called again.
        host.as("Dev");
    }

    @AfterAll
    void stop() {
        host.stop();
    }

    @BeforeEach
    void clear() {
        // One test switches to Bob, so Dev is selected again before the inventory and account are
        // reset.
        host.as("Dev");
        host.player().getInventory().clearContent();
        Bank.account(host.player()).balance = 0;
        out.clear();
    }

    /**
     * Joins the tooltip lines in the list's `toString` form, for example "[Gold Coin, Value:
     * 100]", so whole tooltips compare as one string.
     */
    private static String tooltip(ItemStack stack) {
        return stack.getTooltipLines(Item.TooltipContext.EMPTY, null, TooltipFlag.NORMAL).stream()
                .map(Component::getString).toList().toString();
    }

    @Test
    void coinsPouchesAndTheirTooltips() {
        // Five gold coins at 100 each give a stack value of 500; the single platinum coin shows no
        // stack value line.
        assertEquals("[Gold Coin, Value: 100, Stack value: 500]", tooltip(host.stack("alvovik:gold_coin", 5)));
        assertEquals("[Platinum Coin, Value: 1,000]", tooltip(host.stack("alvovik:platinum_coin", 1)));
        assertEquals("[Coin Pouch, Holds 123 coins]", tooltip(host.stack("alvovik:coin_pouch[alvovik:pouch_coins=123]", 1)));
        assertEquals("[Coin Pouch, Holds a handful of coins]", tooltip(host.stack("alvovik:coin_pouch", 1)));

        host.give("alvovik:copper_coin", 15);
        host.give("alvovik:silver_coin", 3);
        host.give("alvovik:coin_pouch[alvovik:pouch_coins=123]", 2);
        // Using one of the two pouches empties it into coins and leaves one pouch in hand; carried
        // value is 15 copper + 3 silver at 10 + 123 = 168.
        hold(host, "alvovik:coin_pouch");
        host.use();
        assertTrue(printed(out, "[Dev] (action bar) The pouch held 123 coins"), out.toString());
        assertEquals(1, host.player().getMainHandItem().getCount());
        assertEquals(15 + 30 + 123, Coins.count(host.player()));

        hold(host, "alvovik:silver_coin");
        assertEquals(net.minecraft.world.InteractionResult.PASS, host.use()); // a plain use does nothing
        // Only sneak-use condenses; sneaking is turned off again so later actions are not made
        // crouched.
        host.player().setShiftKeyDown(true);
        host.use();
        host.player().setShiftKeyDown(false);
        assertTrue(printed(out, "Coins condensed: 168 coins"), out.toString());
        var inv = host.player().getInventory();
        // 168 condensed into the fewest coins is 1 gold, 6 silver and 8 copper, and no platinum.
        assertEquals(List.of(1, 6, 8, 0), List.of(Coin.GOLD, Coin.SILVER, Coin.COPPER, Coin.PLATINUM).stream()
                .map(c -> inv.countItem(c.item())).toList());
    }

    @Test
    void bankCommandsCounterAndInterest() {
        host.give("alvovik:platinum_coin", 2);
        host.give("alvovik:bank_counter", 1);
        hold(host, "alvovik:bank_counter");
        BlockPos counter = new BlockPos(2, 64, 0);
        host.place(counter);
        host.useOn(counter, Direction.UP);
        // Two platinum coins deposit as 2,000.
        host.click("Deposit all coins");
        assertTrue(printed(out, "[Dev] (action bar) Deposited 2,000 coins"), out.toString());

        // 5,000 exceeds the 2,000 balance, so nothing is sent.
        host.command("/bank pay Bob 5000");
        assertTrue(printed(out, "[Dev] Not enough money in your account."), out.toString());
        // The lowercase name still reaches Bob, and both sides get a message.
        host.command("/bank pay bob 120");
        assertTrue(printed(out, "[Dev] Sent 120 coins to Bob") && printed(out, "[Bob] You received 120 coins from Dev"), out.toString());
        // After 120 sent and 100 withdrawn the balance is 2,000 − 120 − 100 = 1,780, which the
        // statement shows with both entries.
        host.click("100");
        assertTrue(printed(out, "[Dev] (action bar) Withdrew 100 coins"), out.toString());
        assertEquals(100, Coins.count(host.player()));
        String screen = host.screenText();
        assertTrue(screen.contains("1,780 coins") && screen.contains("Sent to Bob") && screen.contains("-120")
                && screen.contains("Withdrawal") && screen.contains("+2,000"), screen);

        // Moving the last interest day back by one makes the next bank tick treat today as new;
        // 1,780 earns 8, giving 1,788, while the 100 carried coins earn nothing.
        Bank.account(host.player()).interestDay--; // the next real day
        host.tick(100);
        assertTrue(printed(out, "[Dev] The bank paid you 8 coins in interest."), out.toString());
        host.command("/bank balance");
        assertTrue(printed(out, "[Dev] Bank: 1,788 coins · Carried: 100 coins"), out.toString());
        host.as("Bob");
        host.command("/bank");
        assertTrue(printed(out, "[Bob] Bank: 120 coins"), out.toString());
        host.as("Dev");
        // Closes the bank screen left open by the clicks above.
        host.press("escape");
    }

    @Test
    void atmKeypadDepositsAndWithdraws() {
        host.give("alvovik:gold_coin", 3);
        host.give("alvovik:atm", 1);
        hold(host, "alvovik:atm");
        BlockPos atm = new BlockPos(-2, 64, 0);
        host.place(atm);
        host.useOn(atm, Direction.UP);
        // The screen text starts with a header naming the screen class.
        assertTrue(host.screenText().startsWith("== AtmScreen"), host.screenText());

        // Three gold coins give 300 carried, so 500 is refused and 250 is accepted, leaving 50
        // carried.
        host.click("Deposit");
        for (String key : List.of("5", "0", "0", "Enter")) host.click(key);
        assertTrue(printed(out, "You aren't carrying that many coins."), out.toString());
        for (String key : List.of("2", "5", "0", "Enter")) host.click(key);
        assertTrue(printed(out, "[Dev] (action bar) Deposited 250 coins"), out.toString());
        host.click("Back");
        host.click("Withdraw");
        for (String key : List.of("1", "2", "3", "Enter")) host.click(key);
        assertTrue(printed(out, "[Dev] (action bar) Withdrew 123 coins"), out.toString());
        // 250 deposited − 123 withdrawn = 127 in the bank, and 50 + 123 carried.
        assertEquals(127, Bank.account(host.player()).balance);
        assertEquals(50 + 123, Coins.count(host.player()));
        host.click("Cancel");
        host.click("Statement");
        String screen = host.screenText();
        assertTrue(screen.contains("-123") && screen.contains("+250"), screen);
        host.click("Back");
        host.click("Cancel");
        // Cancel from the main menu closes the ATM, so no screen text remains.
        assertEquals("", host.screenText());
    }
}
