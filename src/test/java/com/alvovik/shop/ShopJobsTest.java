/*
 * Runs the shop blocks end to end through a host with a local client. Dev owns the cases and Bob
 * buys from them. Tests place blocks, click screen pixels, type into boxes and press keys, then
 * check the block entities, inventories, coins, HUD text and chat lines in out. asOwner clears
 * both players' dailies and makes Dev the local client before each test; client reorders the
 * logins whenever the other player must see the screens. The pixel positions used by clickSlot and
 * retype assume the current screen layouts, so moving a widget means changing these numbers.
 */
package com.alvovik.shop;

import static com.alvovik.TestRuns.hold;
import static com.alvovik.TestRuns.printed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvovik.TestRuns;
import com.alvovik.economy.Bank;
import com.alvovik.economy.Coins;
import com.alvovik.quest.QuestManager;

import host.Host;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/** Display cases, registers and checkout with an owner (Dev, op) and a customer (Bob) through the host driver. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ShopJobsTest {
    /**
     * Every line the host reports, tagged with the player it went to, such as "[Bob] (action bar)
     * ..."; asOwner clears it before each test.
     */
    private final List<String> out = new ArrayList<>();
    private Host host;

    @BeforeAll
    void start() throws Exception {
        Path run = TestRuns.folder("shop-jobs");
        host = new Host(run, out::add);
        host.start();
        host.login("Dev", 4);
        host.login("Bob", 0);
    }

    @AfterAll
    void stop() {
        host.stop();
    }

    @BeforeEach
    void asOwner() {
        // A daily trade quest of either player would pay its reward in the middle of a purchase.
        QuestManager.profile(host.as("Bob")).daily.clear();
        QuestManager.profile(host.as("Dev")).daily.clear();
        // Dev must be the local client, because the stocking and linking steps go through his
        // screens.
        client("Dev", "Bob");
        out.clear();
    }

    /** Logs both out and back in, the first one on the local client (it gets the screens). */
    private void client(String local, String other) {
        // If the player is already local, switching to them is enough, with no logout.
        if (host.isLocal(host.as(local))) {
            host.as(local);
            return;
        }
        // Both log out, then the chosen player logs in first, which makes them the local client.
        host.logout(other);
        host.logout(local);
        host.login(local, -1);
        host.login(other, -1);
        host.as(local);
    }

    private int slotOf(String id) {
        var inv = host.player().getInventory();
        // Searches slots 0 to 35 (hotbar and main rows) by registry id and returns the first
        // match, so tests keep only one stack of the item they look for.
        for (int i = 0; i < 36; i++) if (BuiltInRegistries.ITEM.getKey(inv.getItem(i).getItem()).toString().equals(id)) return i;
        throw new AssertionError("no " + id);
    }

    /** Clicks a menu slot of the open container screen (menu slot numbers, or the player's inventory index + offset). */
    private void clickSlot(int menuSlot) {
        var screen = (AbstractContainerScreen<?>) host.minecraft().screen;
        var slot = screen.getMenu().slots.get(menuSlot);
        // Both screens are 176 pixels wide and centred, with a height of 186 for the display case
        // and 206 for the others. The +8 hits the middle of a 16-pixel slot: on a screen 427 wide,
        // a slot at x 8 is clicked at 125 + 8 + 8 = 141.
        int height = screen instanceof com.alvovik.client.screen.DisplayCaseScreen ? 186 : 206;
        host.click((screen.width - 176) / 2 + slot.x + 8, (screen.height - height) / 2 + slot.y + 8);
    }

    /** The case menu's slot for an inventory index (main rows from 19, hotbar from 46). */
    private static int caseSlot(int inventoryIndex) {
        // Hotbar indexes 0 to 8 map to menu slots 46 to 54, and main indexes 9 to 35 map to 19 to
        // 45: index 3 gives 49, and index 12 gives 22.
        return inventoryIndex < 9 ? 46 + inventoryIndex : inventoryIndex + 10;
    }

    /** Replaces the text of a box drawn at x, y with width w. */
    private void retype(int x, int y, int w, String text) {
        // Clicking near the right end of the box puts the cursor after its text, and 9 backspaces
        // clear it, which is enough for the short values these tests type.
        host.click(x + w - 2, y + 8);
        for (int i = 0; i < 9; i++) host.press("backspace");
        host.type(text);
    }

    private static String name(net.minecraft.world.item.Item item) {
        return item.getDescription().getString();
    }

    private DisplayCaseBlockEntity caseAt(BlockPos pos) {
        return (DisplayCaseBlockEntity) host.player().level().getBlockEntity(pos);
    }

    /** Dev places a case and stocks it from the menu: count of item, lot and price typed into the boxes. */
    private DisplayCaseBlockEntity stockedCase(BlockPos pos, String item, int count, int lot, int price) {
        host.give("alvovik:display_case", 1);
        hold(host, "alvovik:display_case");
        host.place(pos);
        host.give(item, count);
        // Using the top face opens the case menu. The first click picks up the item's whole stack
        // from the inventory, and the second drops it into stock slot 0.
        host.useOn(pos, Direction.UP);
        clickSlot(caseSlot(slotOf(item)));
        clickSlot(0);
        // The lot box sits at (161, 89) and the price box at (251, 89); escape closes the menu.
        retype(161, 89, 24, String.valueOf(lot));
        retype(251, 89, 44, String.valueOf(price));
        host.press("escape");
        return caseAt(pos);
    }

    @Test
    void displayCasesPlayerAndServer() {
        // The block_state component sets the case's material and colour on the item.
        host.give("alvovik:display_case[minecraft:block_state={material:\"cherry\",color:\"blue\"}]", 1);
        hold(host, "alvovik:display_case");
        BlockPos pos = new BlockPos(2, 64, 0);
        host.place(pos);
        // A case standing alone connects on no side.
        assertEquals("alvovik:display_case[color=blue,east=false,material=cherry,north=false,south=false,west=false]",
                Host.stateString(host.player().level().getBlockState(pos)));
        host.give("minecraft:stone", 3);
        host.give("minecraft:bread", 40);
        host.useOn(pos, Direction.UP);
        // Clicking an inventory slot and then slot 0 moves the bread stack into the case.
        clickSlot(caseSlot(slotOf("minecraft:bread")));
        clickSlot(0);
        int stone = caseSlot(slotOf("minecraft:stone"));
        clickSlot(stone);
        clickSlot(1); // one item per case: the stone stays carried
        clickSlot(stone);
        retype(161, 89, 24, "4");
        retype(251, 89, 44, "25");
        host.press("escape");
        DisplayCaseBlockEntity c = caseAt(pos);
        // All 40 loaves are in stock, at lots of 4 for 25 each, with Dev as owner; the 3 stone
        // went back to the inventory.
        assertEquals(List.of(40, 4, 25L, "Dev", 3), List.of(c.stockCount(), c.lotSize(), c.price(), c.ownerName(),
                host.player().getInventory().countItem(Items.STONE)));
        host.minecraft().lookAt(pos, Direction.UP);
        // The case is linked to no register yet, so it shows "Not for sale".
        assertTrue(host.hudText().contains("Not for sale"), host.hudText());

        host.as("Bob");
        host.useOn(pos, Direction.UP);
        // Bob cannot buy from a case with no register, cannot break Dev's case, and cannot use the
        // admin stick, which leaves the case a player case.
        assertTrue(printed(out, "[Bob] (action bar) Not for sale"), out.toString());
        assertFalse(host.breakBlock(pos));
        assertTrue(printed(out, "[Bob] (action bar) This shop belongs to Dev."), out.toString());
        host.give("alvovik:admin_stick", 1);
        hold(host, "alvovik:admin_stick");
        host.useOn(pos, Direction.UP);
        assertTrue(printed(out, "[Bob] (action bar) Operators only") && !c.isServer(), out.toString());

        host.as("Dev");
        host.give("alvovik:admin_stick", 1);
        hold(host, "alvovik:admin_stick");
        BlockPos server = new BlockPos(-2, 64, 0);
        // The server case sells lots of 2 diamonds for 30 coins each.
        DisplayCaseBlockEntity sc = stockedCase(server, "minecraft:diamond", 2, 2, 30);
        hold(host, "alvovik:admin_stick");
        host.useOn(server, Direction.UP);
        assertTrue(printed(out, "This is now a server case.") && sc.isServer(), out.toString());
        // The box at (209, 111) holds the daily limit, set here to 3 lots.
        retype(209, 111, 40, "3");
        host.press("escape");
        host.minecraft().lookAt(server, Direction.UP);
        String hud = host.hudText();
        assertTrue(hud.contains("2 for 30 coins") && hud.contains("Limit: 3 per day") && hud.contains("Server Shop"), hud);

        host.as("Bob");
        host.player().getInventory().clearContent();
        host.useOn(server, Direction.UP);
        // With an empty inventory, Bob is told the full price of one lot.
        assertTrue(printed(out, "[Bob] (action bar) You still need: 30 coins"), out.toString());
        // Two gold coins count as 200 coins: Bob has 200 - 90 = 110 left after buying 3 lots, and
        // 110 + 90 = 200 after selling them back.
        host.give("alvovik:gold_coin", 2);
        host.useOn(server, Direction.UP);
        host.player().setShiftKeyDown(true);
        // One plain use buys a lot. A shift use wants a stack's worth but the limit of 3 leaves 2
        // lots, and the next shift use hits the limit, giving 6 diamonds in all.
        host.useOn(server, Direction.UP); // a stack's worth, capped by the daily limit
        host.useOn(server, Direction.UP);
        host.player().setShiftKeyDown(false);
        assertTrue(printed(out, "Bought 1× 2 " + name(Items.DIAMOND) + " for 30 coins") && printed(out, "Bought 2× 2 " + name(Items.DIAMOND) + " for 60 coins")
                && printed(out, "You've reached today's limit for this case."), out.toString());
        assertEquals(List.of(6, 110L), List.of(host.player().getInventory().countItem(Items.DIAMOND), Coins.count(host.player())));

        host.as("Dev");
        hold(host, "alvovik:admin_stick");
        host.useOn(server, Direction.UP);
        // "Sells" switches the case to buying from players, and clearing the limit box leaves no
        // daily limit (0).
        host.click("Sells");
        retype(209, 111, 40, "");
        host.press("escape");
        assertEquals(List.of(true, 0), List.of(sc.buys(), sc.dailyLimit()));
        host.as("Bob");
        host.player().setShiftKeyDown(true);
        // A shift use sells all 6 diamonds as 3 lots of 2 for 90 coins, bringing Bob back to 200.
        host.useOn(server, Direction.UP);
        host.player().setShiftKeyDown(false);
        assertTrue(printed(out, "[Bob] (action bar) Sold 3× 2 " + name(Items.DIAMOND) + " for 90 coins"), out.toString());
        assertEquals(200L, Coins.count(host.player()));

        host.as("Dev");
        host.player().setShiftKeyDown(true);
        // Dev still holds the admin stick, and a shift use with it turns the case back into his
        // player case.
        host.useOn(server, Direction.UP);
        host.player().setShiftKeyDown(false);
        assertTrue(printed(out, "This is a player case again.") && !sc.isServer() && sc.isOwner(host.player()), out.toString());
        host.give("alvovik:shop_register", 1);
        hold(host, "alvovik:shop_register");
        host.useOn(pos, Direction.UP); // the register item takes the case along
        BlockPos regPos = new BlockPos(2, 64, 2);
        host.place(regPos);
        // Breaking the case drops its whole stock of 40 loaves next to the case item.
        assertTrue(host.breakBlock(pos));
        var drops = host.player().level().getEntitiesOfClass(ItemEntity.class, new net.minecraft.world.phys.AABB(pos).inflate(1));
        assertTrue(drops.stream().anyMatch(e -> e.getItem().is(Items.BREAD) && e.getItem().getCount() == 40));
        // The dropped items are not picked up until 10 ticks have passed; then playerTouch hands
        // them to Dev.
        host.tick(10);
        drops.forEach(e -> e.playerTouch(host.player()));
        hold(host, "alvovik:display_case");
        host.place(pos); // the dropped case keeps its material, colour and shop
        assertTrue(Host.stateString(host.player().level().getBlockState(pos)).contains("color=blue,east=false,material=cherry"));
        // The placed case is linked again to the register at regPos.
        assertEquals(regPos, caseAt(pos).register());
    }

    @Test
    void registerLinksTillAndBreak() {
        BlockPos casePos = new BlockPos(2, 64, 3);
        // The apple case sells single apples for 5 coins each.
        DisplayCaseBlockEntity c = stockedCase(casePos, "minecraft:apple", 10, 1, 5);
        host.useOn(casePos, Direction.UP);
        // "Link" puts Dev into linking mode, so his next use of a register links this case.
        host.click("Link");
        assertTrue(printed(out, "Now click your shop register to link this case."), out.toString());

        host.give("alvovik:shop_register[minecraft:block_state={material:\"spruce\"}]", 1);
        hold(host, "alvovik:shop_register");
        BlockPos regPos = new BlockPos(0, 64, 3);
        host.place(regPos);
        assertEquals("alvovik:shop_register[material=spruce]", Host.stateString(host.player().level().getBlockState(regPos)));
        // The use comes right after linking mode was entered, so it links the case instead of
        // opening the register.
        host.useOn(regPos, Direction.UP);
        assertTrue(printed(out, "[Dev] (action bar) Linked to Dev's Shop"), out.toString());
        ShopRegisterBlockEntity r = (ShopRegisterBlockEntity) host.player().level().getBlockEntity(regPos);
        assertEquals(List.of(casePos), List.copyOf(r.linked()));

        host.useOn(regPos, Direction.UP);
        // A second use opens the register screen, which shows how many cases are linked.
        assertTrue(host.screenText().contains("1 cases"), host.screenText());
        // The name box is at (133, 35) with a width of 160; the new name is passed on to the
        // linked case as its shop name.
        retype(133, 35, 160, "Dev's Bakery");
        host.press("escape");
        assertEquals(List.of("Dev's Bakery", "Dev's Bakery"), List.of(r.displayName(), c.shopName()));
        host.minecraft().lookAt(regPos, Direction.UP);
        assertTrue(host.hudText().contains("Dev's Bakery"), host.hudText());

        host.as("Bob");
        assertFalse(host.breakBlock(regPos));
        host.as("Dev");
        // Inserted straight into till slot 0, so breaking the register has earnings to drop.
        r.till().insertItem(0, host.stack("minecraft:emerald", 7), false); // earnings (the checkout job makes them for real)
        // Bob was refused above; the owner can break the register, and the till's 7 emeralds drop
        // with it.
        assertTrue(host.breakBlock(regPos));
        var drops = host.player().level().getEntitiesOfClass(ItemEntity.class, new net.minecraft.world.phys.AABB(regPos).inflate(1));
        assertTrue(drops.stream().anyMatch(e -> e.getItem().is(Items.EMERALD) && e.getItem().getCount() == 7), drops.toString());
        // Breaking the register unlinks its cases, so the case goes back to "Not for sale".
        assertNull(c.register());
        host.minecraft().lookAt(casePos, Direction.UP);
        assertTrue(host.hudText().contains("Not for sale"), host.hudText());

        host.tick(10);
        drops.forEach(e -> e.playerTouch(host.player()));
        hold(host, "alvovik:shop_register");
        host.place(regPos); // the dropped register carries its links and name
        // Placing the register re-links the case and reports it, and the block entity keeps the
        // custom name.
        assertTrue(printed(out, "1 cases linked"), out.toString());
        r = (ShopRegisterBlockEntity) host.player().level().getBlockEntity(regPos);
        assertEquals(List.of("Dev's Bakery", regPos), List.of(r.displayName(), c.register()));
    }

    @Test
    void shoppingListAndCheckout() {
        // Both cases and the register sit on one row, so Dev reaches all three from where he
        // stands.
        BlockPos breadPos = new BlockPos(2, 64, -3), applePos = new BlockPos(3, 64, -3), regPos = new BlockPos(0, 64, -3);
        DisplayCaseBlockEntity bread = stockedCase(breadPos, "minecraft:bread", 40, 4, 25);
        DisplayCaseBlockEntity apples = stockedCase(applePos, "minecraft:apple", 10, 1, 1);
        host.give("minecraft:emerald", 1);
        host.useOn(applePos, Direction.UP);
        int emerald = caseSlot(slotOf("minecraft:emerald"));
        clickSlot(emerald);
        // Putting an emerald in the price slot makes emeralds the apples' currency; the price box
        // then sets 2 emeralds per apple.
        clickSlot(DisplayCaseMenu.PRICE_SLOT);
        clickSlot(emerald);
        host.tick(1);
        retype(251, 89, 44, "2");
        host.press("escape");
        assertEquals(List.of(Items.EMERALD, 2L), List.of(apples.priceItem().getItem(), apples.price()));
        host.give("alvovik:shop_register", 1);
        hold(host, "alvovik:shop_register");
        // Using the register item on the cases first makes the placed register link both, in the
        // order they were used.
        host.useOn(breadPos, Direction.UP); // the register item takes both cases along
        host.useOn(applePos, Direction.UP);
        host.place(regPos);
        ShopRegisterBlockEntity r = (ShopRegisterBlockEntity) host.player().level().getBlockEntity(regPos);
        assertEquals(List.of(breadPos, applePos), List.copyOf(r.linked()));
        // The owner's bank balance before checkout; coin payments go into it, as checked after
        // paying.
        long ownerBank = Bank.account(host.player()).balance;

        // Bob becomes the local client so that he sees the checkout screen.
        client("Bob", "Dev");
        host.player().getInventory().clearContent();
        host.useOn(regPos, Direction.UP);
        assertTrue(printed(out, "You have no shopping list for Dev's Shop."), out.toString());
        host.give("alvovik:gold_coin", 2);
        host.give("minecraft:emerald", 5);
        // Three plain uses put 3 lots of bread on the list, which is 75 coins at 25 each. The
        // shift use removes one lot, and a shift use on the apples, which are not on the list yet,
        // only gets a message.
        for (int i = 0; i < 3; i++) host.useOn(breadPos, Direction.UP);
        host.player().setShiftKeyDown(true);
        host.useOn(breadPos, Direction.UP);
        host.useOn(applePos, Direction.UP);
        host.player().setShiftKeyDown(false);
        assertTrue(printed(out, "On your list: 3× 4 " + name(Items.BREAD) + " for 75 coins") && printed(out, "That isn't on your shopping list."), out.toString());
        host.useOn(applePos, Direction.UP);
        // Two plain uses put 2 apples on the list.
        host.useOn(applePos, Direction.UP);

        host.useOn(regPos, Direction.UP);
        String screen = host.screenText();
        assertTrue(screen.startsWith("== CheckoutScreen") && screen.contains("2× 4 " + name(Items.BREAD))
                && screen.contains("2× " + name(Items.APPLE)) && screen.contains("Total: 50 coins"), screen);
        host.click("+");
        // "+" brings the bread back to 3 lots, so paying takes 75 coins and 2 × 2 = 4 emeralds for
        // 12 loaves and 2 apples, 14 items.
        host.click("Pay");
        assertTrue(printed(out, "[Bob] Bought 14 items for 75 coins + 4× " + name(Items.EMERALD) + " at Dev's Shop")
                && printed(out, "[Dev] Bob bought 3× 4 " + name(Items.BREAD) + ", 2× " + name(Items.APPLE) + " at Dev's Shop"), out.toString());
        var inv = host.player().getInventory();
        // Bob has 12 loaves, 2 apples and 5 - 4 = 1 emerald, with 200 - 75 = 125 coins left, and
        // the shopping list item is used up.
        assertEquals(List.of(12, 2, 1, 125L, 0), List.of(inv.countItem(Items.BREAD), inv.countItem(Items.APPLE),
                inv.countItem(Items.EMERALD), Coins.count(host.player()), inv.countItem(com.alvovik.registry.ModItems.SHOPPING_LIST.get())));
        // Stock falls by what was sold: 40 - 12 = 28 loaves and 10 - 2 = 8 apples.
        assertEquals(List.of(28, 8), List.of(bread.stockCount(), apples.stockCount()));
        // Paying closes the checkout screen.
        assertEquals("", host.screenText());

        client("Dev", "Bob");
        // The 75 coins went to the owner's bank, while the emeralds wait in the register's till.
        assertEquals(ownerBank + 75, Bank.account(host.player()).balance);
        host.useOn(regPos, Direction.UP);
        assertTrue(host.screenText().contains("<4 minecraft:emerald>"), host.screenText());
        int emeralds = host.player().getInventory().countItem(Items.EMERALD);
        // "Collect" moves the 4 emeralds from till slot 0 into Dev's inventory and leaves the till
        // empty.
        host.click("Collect");
        host.press("escape");
        assertEquals(emeralds + 4, host.player().getInventory().countItem(Items.EMERALD));
        assertTrue(r.till().getStackInSlot(0).isEmpty());
    }
}
