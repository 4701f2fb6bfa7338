/*
 * Drives display cases and shop registers on one started host that every test shares, with Ann as
 * an operator owner and Cy as a level-0 buyer. Each test places fresh blocks at new spots and sets
 * listings, prices and links through the block entities and PlayerShops. It then checks counts,
 * plan problems and the printed lines captured in out. Lists are always read from Cy's inventory,
 * so tests that change her list rely on reset clearing it first. Tests that change an
 * AlvovikConfig value set it back before ending, because the config outlives a single test.
 */
package com.alvovik.shop;

import static com.alvovik.TestRuns.printed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvovik.TestRuns;
import com.alvovik.AlvovikConfig;
import com.alvovik.client.ShopLookupHud;
import com.alvovik.economy.Bank;
import com.alvovik.economy.Coins;
import com.alvovik.registry.ModBlocks;
import com.alvovik.registry.ModDataComponents;

import host.Host;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/** The rules under the shop jobs: lot pricing and limits, the checkout plan, lists, linking and protection. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ShopRulesTest {
    /**
     * Every line the host prints, cleared before each test so printed(...) only sees that test's
     * output.
     */
    private final List<String> out = new ArrayList<>();
    private Host host;
    private ServerPlayer ann;
    private ServerPlayer cy;
    private Level level;
    /**
     * Counter behind spot(). It keeps growing across tests, so no two blocks made through spot()
     * share a position.
     */
    private int next;

    @BeforeAll
    void start() throws Exception {
        host = new Host(TestRuns.folder("shop-rules"), out::add);
        host.start();
        // Ann logs in at permission level 4, which is what lets her break Cy's case in the
        // protection test; Cy has level 0.
        ann = host.login("Ann", 4);
        cy = host.login("Cy", 0);
        level = ann.level();
    }

    @AfterAll
    void stop() {
        host.stop();
    }

    @BeforeEach
    void reset() {
        // The server and players persist across tests, so Cy's items, coins and bank balance are
        // cleared to keep one test's purchases out of the next.
        cy.getInventory().clearContent();
        Bank.account(cy).balance = 0;
        out.clear();
    }

    /** A fresh spot for each block, along a row away from spawn. */
    private BlockPos spot() {
        // Successive calls step x by one, so a register and the cases made right after it sit one,
        // two and three blocks apart; the range check in linkingRulesAndBreakProtection depends on
        // this.
        return new BlockPos(20 + next++, 64, 20);
    }

    private DisplayCaseBlockEntity newCase(BlockPos pos, ServerPlayer owner, String item, int count, int lot, long price) {
        level.setBlock(pos, ModBlocks.DISPLAY_CASE.get().defaultBlockState(), 3);
        DisplayCaseBlockEntity c = (DisplayCaseBlockEntity) level.getBlockEntity(pos);
        c.setOwner(owner);
        // Fills the stock with at most 64 per slot: 130 items go in as 64, 64 and 2 in slots 0 to
        // 2.
        for (int slot = 0; count > 0; slot++, count -= 64) c.stock().insertItem(slot, host.stack(item, Math.min(64, count)), false);
        // The listing is set after the stock is in, so the clamped lot and the availability are
        // worked out against the stock just inserted.
        c.setListing(price, lot);
        return c;
    }

    private ShopRegisterBlockEntity newRegister(BlockPos pos, ServerPlayer owner) {
        level.setBlock(pos, ModBlocks.SHOP_REGISTER.get().defaultBlockState(), 3);
        ShopRegisterBlockEntity r = (ShopRegisterBlockEntity) level.getBlockEntity(pos);
        r.setOwner(owner);
        return r;
    }

    private ShoppingList list(ShopRegisterBlockEntity r) {
        // Reads the ShoppingList component off the stack that findList returns for the register's
        // global position in Cy's inventory.
        return PlayerShops.findList(cy, PlayerShops.globalPos(r)).get(ModDataComponents.SHOPPING_LIST.get());
    }

    private String problem(ServerPlayer p, ShopRegisterBlockEntity r) {
        // An empty string means the plan has nothing blocking checkout.
        return PlayerShops.plan(p, r, list(r)).problem();
    }

    @Test
    void lotsPricesAndDailyLimits() {
        DisplayCaseBlockEntity c = newCase(spot(), ann, "minecraft:apple", 130, 99, 0);
        // Lot 99 comes back as 64, price 0 comes back as 1, and 130 apples make 130 / 64 = 2 whole
        // lots.
        assertEquals(List.of(64, 1L, 2), List.of(c.lotSize(), c.price(), c.lotsAvailable()));
        c.setListing(20_000_000, 16);
        // A coin price above the maximum is clamped rather than refused.
        assertEquals(DisplayCaseBlockEntity.MAX_COIN_PRICE, c.price());
        c.setPriceItem(new ItemStack(Items.EMERALD, 5));
        // Switching to an item price resets the price to 1 and stores a single emerald as the
        // unit, although the given stack held 5.
        assertEquals(List.of(1L, 1), List.of(c.price(), c.priceItem().getCount()));
        c.setListing(5000, 16);
        // priceStack(n) scales the price by lots: 3 × 2304 = 6912.
        assertEquals(List.of(2304L, 6912), List.of(c.price(), c.priceStack(3).getCount()));
        c.setPriceItem(ItemStack.EMPTY);
        // With the price item removed, the listing is shown in coins again.
        assertEquals("16 for 10 coins", ShopLookupHud.priceTag(c).getString());

        c.setServer(true);
        c.setBuys(true);
        c.setListing(40, 40);
        // Three lots of 40 are 120 items, handed out as a full stack of 64 and one of 56.
        assertEquals(List.of(64, 56), c.takeLots(3).stream().map(ItemStack::getCount).toList());
        c.setDailyLimit(5);
        c.recordUse(cy, 3);
        // Limits are counted per player: Cy has used 3 of 5, Ann none.
        assertEquals(List.of(2, 5), List.of(c.availableFor(cy), c.availableFor(ann)));
        c.recordUse(cy, 4);
        // Using 7 against a limit of 5 gives 0, not a negative count.
        assertEquals(0, c.availableFor(cy));
        c.setServer(false);
        // Without the server flag the case no longer buys, and availability falls back to stock:
        // 130 / 40 = 3 lots from the full 130, so the lots taken above did not draw down the
        // server case's stock.
        assertEquals(List.of(false, 130 / 40), List.of(c.buys(), c.availableFor(cy)));

        DisplayCaseBlockEntity server = newCase(spot(), ann, "minecraft:bread", 1, 1, 100);
        server.setServer(true);
        Bank.account(cy).renown = 60; // rank 1: 2% off at server cases
        Coins.give(cy, 100);
        // With 2% off, the 100-coin bread costs 98, which leaves 100 − 98 = 2 coins.
        PlayerShops.buyFromServer(cy, server, false);
        assertEquals(List.of(2L, 1), List.of(Coins.count(cy), cy.getInventory().countItem(Items.BREAD)));
        // Renown is reset so later tests pay full price.
        Bank.account(cy).renown = 0;
    }

    @Test
    void checkoutPlanReportsTheFirstProblem() {
        ShopRegisterBlockEntity r = newRegister(spot(), ann);
        DisplayCaseBlockEntity bread = newCase(spot(), ann, "minecraft:bread", 8, 2, 10);
        DisplayCaseBlockEntity apples = newCase(spot(), ann, "minecraft:apple", 5, 1, 3);
        apples.setPriceItem(new ItemStack(Items.EMERALD));
        apples.setListing(3, 1);
        assertTrue(PlayerShops.link(ann, r, bread) && PlayerShops.link(ann, r, apples));
        // Two lots of bread (4 loaves at 2 × 10 = 20 coins) and one lot of apples priced at 3
        // emeralds.
        PlayerShops.changeList(cy, bread, 1);
        PlayerShops.changeList(cy, bread, 1);
        PlayerShops.changeList(cy, apples, 1);

        // With no coins at all, affordability is the problem reported, ahead of the missing
        // emeralds.
        assertEquals("alvovik.pshop.cant_afford", problem(cy, r));
        Coins.give(cy, 15);
        Bank.account(cy).balance = 5; // the bank pays what the pocket lacks
        // 15 coins in the pocket and 5 in the bank cover the 20, so the next gap is the 3
        // emeralds.
        assertEquals("alvovik.pshop.missing_items", problem(cy, r));
        cy.getInventory().add(new ItemStack(Items.EMERALD, 3));
        PlayerShops.Plan plan = PlayerShops.plan(cy, r, list(r));
        // The buyer's cost and the owner's takings both come to 20 coins, and the 3 emeralds go
        // into the till.
        assertEquals(List.of("", 20L, 20L, 3, 3), List.of(plan.problem(), plan.coins(), plan.ownerCoins(),
                plan.items().get(0).getCount(), plan.tillItems().get(0).getCount()));
        assertEquals("alvovik.pshop.own_shop", PlayerShops.plan(ann, r, list(r)).problem());
        assertEquals("alvovik.pshop.list_empty_checkout",
                PlayerShops.plan(cy, r, new ShoppingList(PlayerShops.globalPos(r), "", List.of())).problem());
        // Filling every till slot with 64 dirt leaves no room for the 3 emeralds; the till is
        // emptied again right after so that later plans are not blocked.
        for (int i = 0; i < r.till().getSlots(); i++) r.till().setStackInSlot(i, new ItemStack(Items.DIRT, 64));
        assertEquals("alvovik.pshop.till_full", problem(cy, r));
        for (int i = 0; i < r.till().getSlots(); i++) r.till().setStackInSlot(i, ItemStack.EMPTY);

        // Three lots take 6 of the 8 loaves, leaving 2, which is one lot against the two on the
        // list.
        bread.takeLots(3); // one lot left of the two on the list
        PlayerShops.unlink(ann, apples);
        plan = PlayerShops.plan(cy, r, list(r));
        // The plan as a whole asks for the list to be fixed, while each line carries its own
        // reason; the unlinked apples case counts as gone.
        assertEquals(List.of("alvovik.pshop.fix_list", "alvovik.pshop.line.not_enough", "alvovik.pshop.line.gone", 1),
                List.of(plan.problem(), plan.lines().get(0).problem(), plan.lines().get(1).problem(), plan.lines().get(0).available()));
        // Replacing the case's stock with a different item marks the line as changed.
        bread.stock().setStackInSlot(0, new ItemStack(Items.COOKIE, 10));
        assertEquals("alvovik.pshop.line.changed", PlayerShops.plan(cy, r, list(r)).lines().get(0).problem());

        // pay refuses this plan, and the balances show nothing was taken: 15 coins, 5 in the bank
        // and 3 emeralds remain.
        assertFalse(PlayerShops.pay(cy, r));
        assertEquals(List.of(15L, 5L, 3), List.of(Coins.count(cy), Bank.account(cy).balance, cy.getInventory().countItem(Items.EMERALD)));
    }

    @Test
    void listLinesStopAtWhatTheCaseCanSell() {
        ShopRegisterBlockEntity r = newRegister(spot(), ann);
        // 5 loaves at a lot of 2 make 2 lots; the other case's single loaf makes none.
        DisplayCaseBlockEntity c = newCase(spot(), ann, "minecraft:bread", 5, 2, 10);
        DisplayCaseBlockEntity empty = newCase(spot(), ann, "minecraft:bread", 1, 2, 10);
        PlayerShops.link(ann, r, c);
        PlayerShops.link(ann, r, empty);
        // The third add is refused with the daily-availability message, so the list stays at 2.
        for (int i = 0; i < 3; i++) PlayerShops.changeList(cy, c, 1);
        PlayerShops.changeList(cy, empty, 1);
        assertTrue(printed(out, "[Cy] (action bar) Only 2 available for you today.") && printed(out, "[Cy] (action bar) Sold out"), out.toString());
        // units counts lots here, matching the 2 lots the case can sell.
        assertEquals(2, list(r).units(c.getBlockPos()));

        // Asking for more than the case can sell clamps the line to 2.
        PlayerShops.setLineUnits(cy, r, 0, 9);
        assertEquals(2, list(r).units(c.getBlockPos()));
        // Zero removes the line, and since that was the only line, the whole list stack is gone
        // from Cy's inventory.
        PlayerShops.setLineUnits(cy, r, 0, 0);
        assertTrue(PlayerShops.findList(cy, PlayerShops.globalPos(r)).isEmpty());

        ShoppingList full = new ShoppingList(PlayerShops.globalPos(r), "", List.of());
        // MAX_ENTRIES lines at made-up positions fill the list, so the real case cannot be added.
        for (int i = 0; i < ShoppingList.MAX_ENTRIES; i++) full = full.withUnits(new BlockPos(0, 0, i), 1, c.lot());
        ItemStack stack = new ItemStack(com.alvovik.registry.ModItems.SHOPPING_LIST.get());
        stack.set(ModDataComponents.SHOPPING_LIST.get(), full);
        cy.getInventory().add(stack);
        PlayerShops.changeList(cy, c, 1);
        assertTrue(printed(out, "Your shopping list is full."), out.toString());
    }

    @Test
    void registerLinksSurviveALoadWhereverTheCasesStand() {
        // The register sits at x = 1 with a case on each side, one at the origin and one at x = 2.
        ShopRegisterBlockEntity r = newRegister(new BlockPos(1, 0, 0), ann);
        PlayerShops.link(ann, r, newCase(BlockPos.ZERO, ann, "minecraft:bread", 1, 1, 1));
        PlayerShops.link(ann, r, newCase(new BlockPos(2, 0, 0), ann, "minecraft:bread", 1, 1, 1));
        // A save and load round trip; the linked positions must come back unchanged and in the
        // order they were linked.
        r.loadWithComponents(r.saveWithoutMetadata(level.registryAccess()), level.registryAccess());
        assertEquals(List.of(BlockPos.ZERO, new BlockPos(2, 0, 0)), List.copyOf(r.linked()));
    }

    @Test
    void linkingRulesAndBreakProtection() {
        ShopRegisterBlockEntity r = newRegister(spot(), ann), other = newRegister(spot(), ann);
        DisplayCaseBlockEntity mine = newCase(spot(), ann, "minecraft:bread", 1, 1, 1);
        DisplayCaseBlockEntity hers = newCase(spot(), cy, "minecraft:bread", 1, 1, 1);
        DisplayCaseBlockEntity server = newCase(spot(), ann, "minecraft:bread", 1, 1, 1);
        server.setServer(true);
        // Server cases and cases owned by someone else are both refused.
        assertFalse(PlayerShops.link(ann, r, server) || PlayerShops.link(ann, r, hers));
        AlvovikConfig.SHOP_LINK_RANGE.set(1);
        // spot() gave r, other and mine x, x+1 and x+2, so mine is 2 blocks from r, beyond a range
        // of 1.
        assertFalse(PlayerShops.link(ann, r, mine));
        // With the range at 0 the link below goes through, so 0 sets no distance limit.
        AlvovikConfig.SHOP_LINK_RANGE.set(0);
        AlvovikConfig.MAX_CASES_PER_REGISTER.set(1);
        assertTrue(PlayerShops.link(ann, r, mine));
        DisplayCaseBlockEntity second = newCase(spot(), ann, "minecraft:bread", 1, 1, 1);
        // A second case is refused once the register holds its maximum of one.
        assertFalse(PlayerShops.link(ann, r, second));
        AlvovikConfig.MAX_CASES_PER_REGISTER.set(32);
        assertTrue(printed(out, "Server cases can't be linked to a register.") && printed(out, "You can only link your own case")
                && printed(out, "within 1 blocks") && printed(out, "This register already has 1 cases."), out.toString());
        assertTrue(PlayerShops.link(ann, other, mine)); // moves over: the first register lets go
        assertEquals(List.of(0, 1), List.of(r.linked().size(), other.linked().size()));

        // Fixed positions around the register at (0, 64, -2); free gets a display case block with
        // no owner set.
        BlockPos a = new BlockPos(2, 64, 0), b = new BlockPos(-2, 64, 0), free = new BlockPos(0, 64, 2);
        ShopRegisterBlockEntity near = newRegister(new BlockPos(0, 64, -2), ann);
        PlayerShops.link(ann, near, newCase(a, ann, "minecraft:bread", 1, 1, 1));
        newCase(b, cy, "minecraft:bread", 1, 1, 1);
        level.setBlock(free, ModBlocks.DISPLAY_CASE.get().defaultBlockState(), 3);
        host.as("Cy");
        // Cy may break neither Ann's linked case nor her register.
        assertFalse(host.breakBlock(a) || host.breakBlock(near.getBlockPos()));
        // A case with no owner can be broken by anyone.
        assertTrue(host.breakBlock(free));
        host.as("Ann");
        assertTrue(host.breakBlock(b)); // an operator may
        // Breaking a linked case drops it from the register's links.
        assertTrue(host.breakBlock(a));
        assertTrue(near.linked().isEmpty());
        AlvovikConfig.PROTECT_SHOPS.set(false);
        host.as("Cy");
        // With protection off, Cy can break Ann's register; the setting is turned back on right
        // after.
        assertTrue(host.breakBlock(near.getBlockPos()));
        AlvovikConfig.PROTECT_SHOPS.set(true);
    }
}
