/*
 * Registers the mod's items under the alvovik namespace: four coin tiers, the coin pouch, quest
 * journal and scroll, block items for the boards, bank counter and ATM, the two shop block items,
 * the shopping list and an admin stick. Each entry is a lazy holder whose object is built when the
 * item registry fires, and the block items read their blocks from ModBlocks, so those blocks must
 * be registered first.
 */
package com.alvovik.registry;

import com.alvovik.economy.Coin;
import com.alvovik.item.CoinItem;
import com.alvovik.item.CoinPouchItem;
import com.alvovik.item.QuestJournalItem;
import com.alvovik.item.QuestScrollItem;
import com.alvovik.shop.ShopBlockItem;
import com.alvovik.shop.ShoppingListItem;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModItems {
    private ModItems() {}

    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("alvovik");

    /**
     * Each coin item wraps its Coin tier; rarity only colours the name, rising from none on copper
     * and silver to uncommon on gold and rare on platinum.
     */
    public static final DeferredItem<CoinItem> COPPER_COIN =
            ITEMS.register("copper_coin", () -> new CoinItem(Coin.COPPER, new Item.Properties()));

    public static final DeferredItem<CoinItem> SILVER_COIN =
            ITEMS.register("silver_coin", () -> new CoinItem(Coin.SILVER, new Item.Properties()));

    public static final DeferredItem<CoinItem> GOLD_COIN =
            ITEMS.register("gold_coin", () -> new CoinItem(Coin.GOLD,
                    new Item.Properties().rarity(Rarity.UNCOMMON)));

    public static final DeferredItem<CoinItem> PLATINUM_COIN =
            ITEMS.register("platinum_coin", () -> new CoinItem(Coin.PLATINUM,
                    new Item.Properties().rarity(Rarity.RARE)));

    /**
     * Pouches stack to 16, unlike the journal and shopping list, which are limited to one per
     * stack.
     */
    public static final DeferredItem<CoinPouchItem> COIN_POUCH =
            ITEMS.register("coin_pouch", () -> new CoinPouchItem(new Item.Properties().stacksTo(16)));

    public static final DeferredItem<QuestJournalItem> QUEST_JOURNAL =
            ITEMS.register("quest_journal", () -> new QuestJournalItem(new Item.Properties().stacksTo(1)));

    public static final DeferredItem<QuestScrollItem> QUEST_SCROLL =
            ITEMS.register("quest_scroll", () -> new QuestScrollItem(
                    new Item.Properties().stacksTo(16).rarity(Rarity.UNCOMMON)));

    /**
     * registerSimpleBlockItem makes a plain BlockItem with default properties for the given
     * deferred block.
     */
    public static final DeferredItem<BlockItem> BOUNTY_BOARD =
            ITEMS.registerSimpleBlockItem("bounty_board", ModBlocks.BOUNTY_BOARD);

    public static final DeferredItem<BlockItem> QUEST_BOARD =
            ITEMS.registerSimpleBlockItem("quest_board", ModBlocks.QUEST_BOARD);

    public static final DeferredItem<BlockItem> BANK_COUNTER =
            ITEMS.registerSimpleBlockItem("bank_counter", ModBlocks.BANK_COUNTER);

    public static final DeferredItem<BlockItem> ATM =
            ITEMS.registerSimpleBlockItem("atm", ModBlocks.ATM);

    // Shop block items; their material and colour are set per stack.
    public static final DeferredItem<ShopBlockItem> DISPLAY_CASE =
            ITEMS.register("display_case",
                    () -> new ShopBlockItem(ModBlocks.DISPLAY_CASE.get(), new Item.Properties()));

    /**
     * Uses the same ShopBlockItem class as the display case, so material and colour come from the
     * stack, as the creative tab sets them.
     */
    public static final DeferredItem<ShopBlockItem> SHOP_REGISTER =
            ITEMS.register("shop_register",
                    () -> new ShopBlockItem(ModBlocks.SHOP_REGISTER.get(), new Item.Properties()));

    public static final DeferredItem<ShoppingListItem> SHOPPING_LIST =
            ITEMS.register("shopping_list",
                    () -> new ShoppingListItem(new Item.Properties().stacksTo(1)));

    /**
     * A plain Item with no behaviour of its own here, one per stack and shown with epic rarity.
     */
    public static final DeferredItem<Item> ADMIN_STICK =
            ITEMS.register("admin_stick", () -> new Item(new Item.Properties().stacksTo(1).rarity(Rarity.EPIC)));

}
