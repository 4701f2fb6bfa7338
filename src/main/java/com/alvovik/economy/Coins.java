package com.alvovik.economy;

import com.alvovik.item.CoinItem;
import com.alvovik.util.Carried;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Turning between the four coin items and a single balance figure, and moving
 * coins in and out of a player's inventory. The bank account itself lives in
 * {@link Bank}.
 */
public final class Coins {
	private Coins() {}

	/** Total value of a coin stack. Zero for anything else. */
	public static long value(ItemStack stack) {
		if (!(stack.getItem() instanceof CoinItem coin)) return 0;
		// The count is widened to long before multiplying, so a large stack of platinum cannot
		// overflow an int.
		return coin.coin().value * (long) stack.getCount();
	}

	/** Total value of the coins a player carries. */
	public static long count(Player player) {
		long total = 0;
		for (ItemStack stack : Carried.stacks(player)) total += value(stack);
		return total;
	}

	/**
	 * Stacks that represent a value, split so change comes out in the most
	 * compact coins. A stack never holds more than 64 of one denomination.
	 */
	public static List<ItemStack> toStacks(long value) {
		List<ItemStack> out = new ArrayList<>();
		long remaining = value;
		for (Coin coin : Coin.DESCENDING) {
			// Greedy split. 1,234 becomes 1 platinum, 2 gold, 3 silver and 4 copper, and no stack
			// ever holds more than 64 coins.
			long count = remaining / coin.value;
			remaining -= count * coin.value;
			while (count > 0) {
				int stackSize = (int) Math.min(count, 64);
				out.add(new ItemStack(coin.item(), stackSize));
				count -= stackSize;
			}
		}
		return out;
	}

	/** Pays value out to a player as coins placed into their inventory. */
	public static void give(Player player, long value) {
		if (value <= 0) return;
		for (ItemStack stack : toStacks(value)) player.getInventory().placeItemBackInInventory(stack);
	}

	/**
	 * Removes value from the player, smallest coins first, making change where
	 * exact change is impossible (a single platinum covering a 50-copper price
	 * gives back 950). All-or-nothing: returns false and touches nothing if
	 * they cannot cover it.
	 */
	public static boolean take(Player player, long price) {
		if (price <= 0) return true;
		// This pre-check is what makes the method all-or-nothing: once it passes, the loop below
		// always reaches the price.
		if (count(player) < price) return false;

		long removed = 0;
		for (int i = Coin.DESCENDING.length - 1; i >= 0; i--) {
			Coin coin = Coin.DESCENDING[i];
			for (ItemStack stack : Carried.stacks(player)) {
				if (!(stack.getItem() instanceof CoinItem c) || c.coin() != coin) continue;
				long needed = price - removed;
				// Rounds up within a denomination, so a coin can overshoot. 5 copper owed paid in
				// silver uses 1 silver, and the 5 extra come back as change.
				int used = (int) Math.min(stack.getCount(), (needed + coin.value - 1) / coin.value);
				stack.shrink(used);
				removed += used * coin.value;
				// Stops as soon as the price is covered, so larger coins stay untouched once the
				// smaller ones are enough.
				if (removed >= price) break;
			}
			if (removed >= price) break;
		}

		// change: the denomination we overshot by goes back as coins
		long change = removed - price;
		if (change > 0) give(player, change);
		return true;
	}

	/** Empties all coin stacks and returns their value. Used by the bank. */
	public static long removeAll(Player player) {
		long total = 0;
		NonNullList<ItemStack> items = player.getInventory().items;
		for (int i = 0; i < items.size(); i++) {
			long v = value(items.get(i));
			if (v > 0) {
				total += v;
				items.set(i, ItemStack.EMPTY);
			}
		}
		long offhand = value(player.getOffhandItem());
		if (offhand > 0) {
			total += offhand;
			// Slot 40 is the offhand slot in this inventory, read through getOffhandItem above.
			player.getInventory().setItem(Inventory.SLOT_OFFHAND, ItemStack.EMPTY);
		}
		return total;
	}

	/** Converts all loose coins into the largest denominations they fit into. */
	public static long condense(Player player) {
		long total = removeAll(player);
		// Everything is taken and given back, so any coins that do not fit in the inventory are
		// handled by placeItemBackInInventory.
		give(player, total);
		return total;
	}

	public static String format(long value) {
		return String.format(Locale.ROOT, "%,d", value);
	}

	public static MutableComponent text(long value) {
		// The singular key is used only for exactly 1; zero and every other value take the plural
		// key.
		return Component.translatable(value == 1 ? "alvovik.coin" : "alvovik.coins", format(value))
				.withStyle(ChatFormatting.GOLD);
	}
}
