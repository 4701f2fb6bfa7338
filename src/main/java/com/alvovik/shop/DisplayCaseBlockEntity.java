package com.alvovik.shop;

import com.alvovik.economy.Coins;
import com.alvovik.quest.DailyQuests;
import com.alvovik.registry.ModBlockEntities;
import com.alvovik.registry.ModDataComponents;
import com.alvovik.util.ItemSpecs;
import com.alvovik.util.Stacks;
import com.alvovik.util.Tags;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * A display case: up to 18 stacks of ONE item on sale, with a price in coins or in an item.
 * A player case is bound to its owner; a SERVER case ({@code server=true}) is managed by
 * operators, never runs out of stock and may also buy its item from players.
 * <p>
 * Stock is a template (item + data components of the first stock item) plus a count.
 */
public class DisplayCaseBlockEntity extends BlockEntity {

    public static final int STOCK_SLOTS = 18;
    public static final long MAX_COIN_PRICE = 10_000_000L;
    public static final long MAX_ITEM_PRICE = 16L * 144L;
    public static final long DEFAULT_COIN_PRICE = 10L;
    /** Lot count reported for server cases, which never run out. */
    public static final int UNLIMITED = 1_000_000;

    @Nullable private UUID owner;
    private String ownerName = "";

    /** The sold item: item + data components, count 1. */
    private ItemStack template = ItemStack.EMPTY;
    /** Total units held across the stock slots (server cases ignore it — infinite). */
    private int stockCount;
    /** Price per lot: coins while {@link #priceItem} is empty, otherwise a count of the price item. */
    private long price = DEFAULT_COIN_PRICE;
    /** Units per lot. */
    private int lotSize = 1;

    @Nullable private BlockPos register;
    private String shopName = "";
    /** The horizontal direction the case's front faces. */
    private Direction facing = Direction.NORTH;

    /** SERVER cases only: operator-managed, infinite stock. */
    private boolean server;
    /** Whether a server case BUYS its item from players. */
    private boolean buys;
    /** SERVER cases: max lots a player may buy per day; 0 = unlimited. */
    private int dailyLimit;
    private long limitDay;
    private final Map<UUID, Integer> usedToday = new HashMap<>();

    /**
     * Every stock slot must hold the same item and components, so the template and a single count
     * describe all stock.
     */
    private final ItemStackHandler stock = new ItemStackHandler(STOCK_SLOTS) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            // A shopping list can never be stocked, whatever the other slots hold.
            if (stack.getItem() instanceof ShoppingListItem) return false;
            // The slot being written is skipped so that replacing the only stack in the case can
            // bring in a different item.
            ItemStack first = firstStock(slot);
            return first.isEmpty() || ItemStack.isSameItemSameComponents(first, stack);
        }

        @Override
        protected void onContentsChanged(int slot) {
            // The template and count are recomputed on every stock change, so stockCount never
            // lags behind the slots.
            refreshStock();
            markUpdated();
        }
    };

    private final ItemStackHandler priceItem = new ItemStackHandler(1) {
        @Override
        protected void onContentsChanged(int slot) {
            markUpdated();
        }
    };

    public DisplayCaseBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.DISPLAY_CASE.get(), pos, state);
    }

    public boolean isOwner(Player player) {
        return owner != null && owner.equals(player.getUUID());
    }

    @Nullable
    public UUID owner() {
        return owner;
    }

    public String ownerName() {
        return ownerName;
    }

    public void setOwner(Player player) {
        owner = player.getUUID();
        ownerName = player.getGameProfile().getName();
        markUpdated();
    }

    public ItemStackHandler stock() {
        return stock;
    }

    /** The first non-empty stock stack outside {@code ignoredSlot} (empty if there is none). */
    private ItemStack firstStock(int ignoredSlot) {
        for (int i = 0; i < stock.getSlots(); i++) {
            if (i != ignoredSlot && !stock.getStackInSlot(i).isEmpty()) return stock.getStackInSlot(i);
        }
        return ItemStack.EMPTY;
    }

    private void refreshStock() {
        int total = 0;
        ItemStack first = ItemStack.EMPTY;
        for (int i = 0; i < stock.getSlots(); i++) {
            ItemStack s = stock.getStackInSlot(i);
            if (s.isEmpty()) continue;
            if (first.isEmpty()) first = s;
            // Stacks that differ from the first are not counted, so a mismatched stack can never
            // be sold.
            if (ItemStack.isSameItemSameComponents(first, s)) total += s.getCount();
        }
        // An emptied case keeps its last template, so it still shows what it sold and lot() stays
        // non-empty.
        if (!first.isEmpty()) template = first.copyWithCount(1);
        stockCount = total;
    }

    public ItemStack template() {
        return template;
    }

    public int stockCount() {
        return stockCount;
    }

    public int lotSize() {
        return lotSize;
    }

    /** Lots a player could buy: server cases are infinite, real cases limited by stock. */
    public int lotsAvailable() {
        if (template.isEmpty()) return 0;
        // Example: 130 units in lots of 64 gives 2 lots; the 2 leftover units are not offered.
        return server ? UNLIMITED : stockCount / Math.max(1, lotSize);
    }

    /** Lots {@code player} can still buy TODAY, for a SERVER case's daily limit (real cases have none). */
    public int availableFor(Player player) {
        int lots = lotsAvailable();
        if (!server || dailyLimit <= 0) return lots;
        // Example: limit 5 with 3 used leaves 2, capped by the lots in stock; overspending past
        // the limit yields 0, never a negative number.
        return Math.min(lots, Math.max(0, dailyLimit - used(player)));
    }

    /** A single lot as a stack (a copy of the template; stock is not touched). */
    public ItemStack lot() {
        if (template.isEmpty()) return ItemStack.EMPTY;
        return template.copyWithCount(lotSize);
    }

    /**
     * Hands out {@code lots} lots for a purchase: server cases mint the items; real cases
     * extract from the stock. Returns the removed stacks for the caller to deliver.
     */
    public List<ItemStack> takeLots(int lots) {
        List<ItemStack> out = new ArrayList<>();
        if (server) {
            // Server cases mint whole stacks; for example 3 lots of 40 with a max stack of 64
            // yields stacks of 64 and 56.
            int left = lots * lotSize;
            while (left > 0) {
                out.add(template.copyWithCount(Math.min(left, template.getMaxStackSize())));
                left -= template.getMaxStackSize();
            }
            return out;
        }
        int remaining = lots * lotSize;
        for (int i = 0; i < stock.getSlots() && remaining > 0; i++) {
            ItemStack s = stock.getStackInSlot(i);
            if (s.isEmpty() || !ItemStack.isSameItemSameComponents(s, template)) continue;
            // Extraction is real (not simulated), so the stock listener refreshes stockCount after
            // each slot.
            ItemStack taken = stock.extractItem(i, Math.min(remaining, s.getCount()), false);
            remaining -= taken.getCount();
            out.add(taken);
        }
        return out;
    }

    public ItemStackHandler priceSlot() {
        return priceItem;
    }

    public ItemStack priceItem() {
        return priceItem.getStackInSlot(0);
    }

    /** The price per lot: coins, or a count of the price item when one is set. */
    public long price() {
        return price;
    }

    public void setPriceItem(ItemStack item) {
        ItemStack next = item.isEmpty() ? ItemStack.EMPTY : item.copyWithCount(1);
        ItemStack current = priceItem();
        // Setting the same price item again changes nothing and keeps the price.
        if (ItemStack.isSameItemSameComponents(current, next) && current.isEmpty() == next.isEmpty()) {
            return;
        }
        // Switching between coins and an item resets the price to that currency's default.
        if (current.isEmpty() != next.isEmpty()) price = next.isEmpty() ? DEFAULT_COIN_PRICE : 1;
        priceItem.setStackInSlot(0, next);
    }

    /** Sets the price per lot (coins, or an item count when a price item is set) and the lot size. */
    public void setListing(long amount, int lot) {
        // The cap depends on the currency now in the price slot, so set the price item before the
        // listing.
        price = Math.max(1, Math.min(amount, priceItem().isEmpty() ? MAX_COIN_PRICE : MAX_ITEM_PRICE));
        // The lot size is kept within 1..64, so it always fits in a single stack.
        lotSize = Math.max(1, Math.min(lot, 64));
        markUpdated();
    }

    public MutableComponent priceText(int lots) {
        ItemStack item = priceItem();
        if (item.isEmpty()) return Coins.text(price * lots);
        return Component.translatable("alvovik.reward.item", price * lots, ItemSpecs.displayName(item));
    }

    /** What one purchase takes from the buyer's inventory. */
    public ItemStack priceStack(int lots) {
        return priceItem().isEmpty() ? ItemStack.EMPTY
                : priceItem().copyWithCount((int) Math.min(Integer.MAX_VALUE, price * lots));
    }

    @Nullable
    public BlockPos register() {
        return register;
    }

    public String shopName() {
        return shopName;
    }

    public void setRegister(@Nullable BlockPos pos, String name) {
        register = pos;
        // Unlinking also clears the shop name, so a name never outlives its link.
        shopName = pos == null ? "" : name;
        markUpdated();
    }

    public void setShopName(String name) {
        shopName = name;
        markUpdated();
    }

    public Direction facing() {
        return facing;
    }

    public void setFacing(Direction direction) {
        facing = direction.getAxis().isHorizontal() ? direction : Direction.NORTH;
        markUpdated();
    }

    public boolean isServer() {
        return server;
    }

    public void setServer(boolean value) {
        server = value;
        // Only server cases may buy, so turning the server flag off also drops buying.
        if (!value) buys = false;
        markUpdated();
    }

    /** SERVER cases only: will the server BUY its item from players? */
    public boolean buys() {
        return buys;
    }

    public void setBuys(boolean value) {
        // A player case ignores requests to buy.
        buys = server && value;
        markUpdated();
    }

    /** SERVER cases only: max lots a player may buy per day (0 = unlimited). */
    public int dailyLimit() {
        return dailyLimit;
    }

    public void setDailyLimit(int lots) {
        dailyLimit = Math.max(0, Math.min(lots, 9999));
        markUpdated();
    }

    /** Lots {@code player} has bought on this case today (resets when the day rolls over). */
    public int used(Player player) {
        // Usage is reset lazily here when the day changes, not by a timer.
        rollDay();
        return usedToday.getOrDefault(player.getUUID(), 0);
    }

    public void recordUse(Player player, int lots) {
        // Player cases and zero or negative amounts are never recorded.
        if (!server || lots <= 0) return;
        rollDay();
        usedToday.merge(player.getUUID(), lots, Integer::sum);
        setChanged();
    }

    private void rollDay() {
        long today = DailyQuests.today();
        if (limitDay != today) {
            limitDay = today;
            usedToday.clear();
        }
    }

    /** May this player manage this case? Server cases: operators. Else: owner. */
    public boolean canManage(Player player) {
        return server ? player.hasPermissions(2) : isOwner(player);
    }

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder components) {
        super.collectImplicitComponents(components);
        if (register != null && level != null) {
            // The link travels with the dropped block as a dimension-qualified position plus the
            // shop name.
            components.set(ModDataComponents.SHOP_LINK.get(), new ShopLink(GlobalPos.of(level.dimension(), register), shopName));
        }
    }

    public void markUpdated() {
        setChanged();
        // Block updates are only sent from the server; the client just marks the entity dirty.
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    /**
     * These fields are written both to disk and to clients; stock slots and daily usage are saved
     * to disk only.
     */
    private void writeShared(CompoundTag tag, HolderLookup.Provider registries) {
        if (owner != null) Tags.store(tag, "owner", UUIDUtil.CODEC, owner);
        tag.putString("ownerName", ownerName);
        if (!template.isEmpty()) tag.put("template", Stacks.save(registries, template));
        tag.putInt("stockCount", stockCount);
        tag.putLong("price", price);
        tag.putInt("lotSize", lotSize);
        if (!priceItem().isEmpty()) tag.put("priceItem", Stacks.save(registries, priceItem()));
        if (register != null) Tags.store(tag, "register", BlockPos.CODEC, register);
        if (!shopName.isEmpty()) tag.putString("shopName", shopName);
        tag.putString("facing", facing.getSerializedName());
        // Server-only fields are omitted for player cases and read back as false or 0.
        if (server) {
            tag.putBoolean("server", true);
            tag.putBoolean("buys", buys);
            tag.putInt("dailyLimit", dailyLimit);
        }
    }

    private HolderLookup.Provider registries() {
        return level != null ? level.registryAccess() : RegistryAccess.EMPTY;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        writeShared(tag, registries);
        tag.put("stock", Stacks.saveHandler(stock, registries));
        if (!usedToday.isEmpty()) {
            CompoundTag used = new CompoundTag();
            usedToday.forEach((id, lots) -> used.putInt(id.toString(), lots));
            tag.put("usedToday", used);
            tag.putLong("limitDay", limitDay);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        readSaved(tag, registries);
    }

    private void readSaved(CompoundTag tag, HolderLookup.Provider registries) {
        owner = Tags.read(tag, "owner", UUIDUtil.CODEC).orElse(null);
        ownerName = Tags.str(tag, "ownerName", "");
        template = tag.contains("template") ? Stacks.load(registries, Tags.compound(tag, "template")) : ItemStack.EMPTY;
        stockCount = Tags.integer(tag, "stockCount", 0);
        // Missing or zero lot sizes load as 1, so divisions by lotSize never see 0.
        lotSize = Math.max(1, Tags.integer(tag, "lotSize", 0));
        ItemStack item = tag.contains("priceItem") ? Stacks.load(registries, Tags.compound(tag, "priceItem")) : ItemStack.EMPTY;
        if (tag.contains("price")) {
            price = Tags.lng(tag, "price", 0L);
        } else {
            // Without a "price" key, the price comes from "priceCoins" for coin prices, or from
            // the saved price item's count.
            price = item.isEmpty()
                    ? (tag.contains("priceCoins") ? Tags.lng(tag, "priceCoins", 0L) : DEFAULT_COIN_PRICE)
                    : item.getCount();
        }
        // The price slot always holds a count of 1; the amount lives in price.
        priceItem.setStackInSlot(0, item.isEmpty() ? ItemStack.EMPTY : item.copyWithCount(1));
        register = Tags.read(tag, "register", BlockPos.CODEC).orElse(null);
        shopName = Tags.str(tag, "shopName", "");
        Direction savedFacing = Direction.byName(Tags.str(tag, "facing", ""));
        facing = savedFacing != null && savedFacing.getAxis().isHorizontal() ? savedFacing : Direction.NORTH;
        server = Tags.bool(tag, "server", false);
        buys = server && Tags.bool(tag, "buys", false);
        dailyLimit = Tags.integer(tag, "dailyLimit", 0);
        // Only disk data has "stock"; client update tags skip this, keeping the synced template
        // and stockCount as sent.
        if (tag.contains("stock")) {
            Stacks.loadHandler(stock, registries, Tags.compound(tag, "stock"));
            refreshStock();
            usedToday.clear();
            CompoundTag used = Tags.compound(tag, "usedToday");
            for (String key : used.getAllKeys()) {
                // Keys that are not valid UUIDs are skipped instead of failing the whole load.
                try { usedToday.put(UUID.fromString(key), Tags.integer(used, key, 0)); }
                catch (IllegalArgumentException ignored) {}
            }
            limitDay = Tags.lng(tag, "limitDay", 0L);
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        writeShared(tag, registries);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
