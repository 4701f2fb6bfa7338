package com.alvovik.economy;

import com.alvovik.registry.ModItems;

import net.minecraft.world.item.Item;

/** The four denominations. Values are in copper coins. */
public enum Coin {
	COPPER(1),
	SILVER(10),
	GOLD(100),
	PLATINUM(1000);

	public final long value;

	Coin(long value) {
		this.value = value;
	}

	public Item item() {
		return switch (this) {
			case COPPER -> ModItems.COPPER_COIN.get();
			case SILVER -> ModItems.SILVER_COIN.get();
			case GOLD -> ModItems.GOLD_COIN.get();
			case PLATINUM -> ModItems.PLATINUM_COIN.get();
		};
	}

	/** Largest first, so change always comes out in the fewest coins. */
	public static final Coin[] DESCENDING = {PLATINUM, GOLD, SILVER, COPPER};
}
