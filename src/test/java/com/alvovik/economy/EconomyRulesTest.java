/*
 * Calls the economy rules directly instead of through screens: how values become coin stacks, how
 * coins are taken from an inventory, and the limits on transfers, withdrawals, deposits and
 * charges. Also covers how daily interest is computed and paid. Ann and Cy stay online for the
 * whole class. Zed logs in once and out again so that an offline profile exists to receive money.
 * Before each test both online players lose their coins and bank balance, and printed lines are
 * collected in `out`.
 */
package com.alvovik.economy;

import static com.alvovik.TestRuns.printed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvovik.TestRuns;
import com.alvovik.AlvovikConfig;
import com.alvovik.data.PlayerProfile;

import host.Host;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/** The rules under the economy jobs: making change, transfer and withdrawal limits, charging, interest. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class EconomyRulesTest {
    private final List<String> out = new ArrayList<>();
    private Host host;
    /**
     * The two online players kept as fields so tests can call `Bank` and `Coins` on them without
     * looking them up.
     */
    private ServerPlayer ann;
    private ServerPlayer cy;

    @BeforeAll
    void start() throws Exception {
        host = new Host(TestRuns.folder("economy-rules"), out::add);
        host.start();
        ann = host.login("Ann", 4);
        cy = host.login("Cy", 0);
        // Logging Zed in once creates a saved profile; after logout a transfer to Zed must go to
        // that profile.
        host.login("Zed", 0);
        host.logout("Zed");
    }

    @AfterAll
    void stop() {
        host.stop();
    }

    @BeforeEach
    void reset() {
        for (ServerPlayer p : List.of(ann, cy)) {
            p.getInventory().clearContent();
            Bank.account(p).balance = 0;
        }
        out.clear();
    }

    /** The coins a player carries, largest first, as "count id" per stack. */
    private static List<String> coins(ServerPlayer p) {
        List<String> list = new ArrayList<>();
        for (Coin coin : Coin.DESCENDING) {
            int n = p.getInventory().countItem(coin.item());
            // Counts the whole inventory per coin type, so one entry may sum several stacks.
            if (n > 0) list.add(n + " " + BuiltInRegistries.ITEM.getKey(coin.item()).getPath());
        }
        return list;
    }

    private static void give(ServerPlayer p, Coin coin, int count) {
        p.getInventory().add(new ItemStack(coin.item(), count));
    }

    @Test
    void changeIsMadeInTheFewestCoinsAndTakingIsAllOrNothing() {
        // 1,234 splits into 1 platinum, 2 gold, 3 silver and 4 copper.
        assertEquals(List.of("1 platinum_coin", "2 gold_coin", "3 silver_coin", "4 copper_coin"),
                Coins.toStacks(1234).stream().map(s -> s.getCount() + " " + BuiltInRegistries.ITEM.getKey(s.getItem()).getPath()).toList());
        // 130,005 is 130 platinum and 5 copper; the platinum is split into stacks of at most 64 as
        // 64, 64 and 2.
        assertEquals(List.of(64, 64, 2, 5), Coins.toStacks(130_005).stream().map(ItemStack::getCount).toList());
        assertEquals(64_000, Coins.value(new ItemStack(Coin.PLATINUM.item(), 64)));

        give(ann, Coin.COPPER, 5);
        give(ann, Coin.SILVER, 1);
        give(ann, Coin.PLATINUM, 1);
        // Ann holds 5 copper, 1 silver and 1 platinum, 1,015 in all; taking 12 uses the 5 copper
        // and the silver and returns 3 copper, leaving 1,003.
        assertTrue(Coins.take(ann, 12)); // copper first, then one silver: 3 back
        assertEquals(List.of("1 platinum_coin", "3 copper_coin"), coins(ann));
        // 1,003 − 50 = 953, made from the broken platinum as 9 gold, 5 silver and 3 copper.
        assertTrue(Coins.take(ann, 50)); // the platinum breaks into 953
        assertEquals(List.of("9 gold_coin", "5 silver_coin", "3 copper_coin"), coins(ann));
        // A take larger than the 953 carried fails and removes nothing.
        assertFalse(Coins.take(ann, 954));
        assertEquals(953, Coins.count(ann));

        // Slot 40 is the off hand, so `removeAll` must search it too: 953 + 200 = 1,153.
        ann.getInventory().setItem(40, new ItemStack(Coin.GOLD.item(), 2)); // off hand
        assertEquals(1153, Coins.removeAll(ann));
        assertEquals(List.of(), coins(ann));
    }

    @Test
    void transfersWithdrawalsAndChargesKeepTheirLimits() {
        Bank.account(ann).balance = 500;
        assertFalse(Bank.transfer(ann, "Cy", 0));
        assertFalse(Bank.transfer(ann, "Nobody", 10));
        // The name comparison ignores case, so "ANN" counts as sending to herself.
        assertFalse(Bank.transfer(ann, "ANN", 10));
        assertFalse(Bank.transfer(ann, "Cy", 501));
        assertTrue(printed(out, "[Ann] The amount must be more than zero.") && printed(out, "[Ann] No player called Nobody")
                && printed(out, "[Ann] You can't send money to yourself.") && printed(out, "[Ann] Not enough money in your account."), out.toString());
        // Each failed transfer leaves both balances as they were.
        assertEquals(List.of(500L, 0L), List.of(Bank.account(ann).balance, Bank.account(cy).balance));
        assertTrue(Bank.transfer(ann, "zed", 200)); // offline: credited all the same
        PlayerProfile zed = com.alvovik.data.AlvovikData.get(host.server()).findByName("Zed").orElseThrow();
        assertEquals(List.of(300L, 200L), List.of(Bank.account(ann).balance, zed.balance));
        // The newest history entry is the one just received.
        assertEquals("alvovik.tx.received", zed.history.peekFirst().reasonKey());

        assertFalse(Bank.withdraw(ann, Bank.MAX_WITHDRAW + 1));
        assertFalse(Bank.withdraw(ann, 301));
        // With no coins carried, even a deposit of 1 is refused.
        assertFalse(Bank.deposit(ann, 1));
        assertTrue(printed(out, "You can withdraw at most 640,000 coins at once.") && printed(out, "You aren't carrying that many coins."), out.toString());
        assertEquals(300L, Bank.account(ann).balance);

        give(ann, Coin.SILVER, 3);
        // Ann carries 30 and banks 300. A charge with the flag false fails at 100, and one with
        // the flag true fails at 331 because only 330 exists. Neither failure takes anything.
        assertFalse(Bank.charge(ann, 100, false, "alvovik.tx.player_shop", "x"));
        assertFalse(Bank.charge(ann, 331, true, "alvovik.tx.player_shop", "x"));
        assertEquals(List.of(30L, 300L), List.of(Coins.count(ann), Bank.account(ann).balance));
        // 30 comes from the pocket and 70 from the bank, leaving 230.
        assertTrue(Bank.charge(ann, 100, true, "alvovik.tx.player_shop", "x")); // pocket first, bank the rest
        assertEquals(List.of(0L, 230L), List.of(Coins.count(ann), Bank.account(ann).balance));
        // Subtracting more than the balance leaves the balance at 0, not below it.
        Bank.add(Bank.account(ann), -1000, "alvovik.tx.admin", "");
        assertEquals(0L, Bank.account(ann).balance);
    }

    @Test
    void interestIsFlooredCappedAndPaidOnceADay() {
        // The expected values fit half a percent rounded down and then capped: 1,249 gives 6, 199
        // gives 0, and 1,000,000 is held at the cap of 250.
        assertEquals(List.of(0L, 0L, 6L, 250L), List.of(Bank.interestFor(99), Bank.interestFor(199), Bank.interestFor(1249),
                Bank.interestFor(1_000_000)));
        AlvovikConfig.MAX_INTEREST.set(5);
        assertEquals(5L, Bank.interestFor(1249));
        // The cap is a shared config value, so it is set back for the tests that follow.
        AlvovikConfig.MAX_INTEREST.set(250);

        PlayerProfile a = Bank.account(ann), c = Bank.account(cy);
        a.balance = 10_000;
        c.balance = 50;
        a.interestDay--;
        c.interestDay--;
        // Ticking twice on the same day pays once. 10,000 earns 50, while Cy's 50 earns 0, so Cy
        // gets no message and both interest days move to today.
        Bank.tick(host.server());
        Bank.tick(host.server());
        assertEquals(List.of(10_050L, 50L), List.of(a.balance, c.balance));
        assertEquals(List.of(a.interestDay, c.interestDay), List.of(com.alvovik.quest.DailyQuests.today(), com.alvovik.quest.DailyQuests.today()));
        assertTrue(printed(out, "[Ann] The bank paid you 50 coins in interest.") && !printed(out, "[Cy] The bank paid"), out.toString());
    }
}
