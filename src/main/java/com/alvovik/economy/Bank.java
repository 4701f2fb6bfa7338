/*
 * Keeps each player's stored coin balance and moves value between that balance, the coins in their
 * inventory, and other players' balances. Every balance change goes through add, which floors the
 * balance at zero and writes a log entry, and most operations then call QuestManager.sync for each
 * affected online player. Failures are reported in the action bar for pocket operations and in
 * chat for transfers, and they return false before anything has changed. tick may be called as
 * often as the server likes, because a day stamp on each profile limits interest to one payment
 * per day.
 */
package com.alvovik.economy;

import com.alvovik.AlvovikConfig;
import com.alvovik.data.PlayerProfile;
import com.alvovik.data.AlvovikData;
import com.alvovik.quest.DailyQuests;
import com.alvovik.quest.QuestManager;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;

/**
 * The bank account: moving coins between a player's inventory and their
 * stored balance, transfers between players, and daily interest.
 *
 * Balance changes go through {@link #add}, which never lets a balance drop
 * below zero and logs every movement.
 */
public final class Bank {
	/** Largest single withdrawal. */
	public static final long MAX_WITHDRAW = 640_000L;

	private Bank() {}

	/**
	 * Looks up the profile by UUID in the server-wide data store; the callers here use the result
	 * without a null check.
	 */
	public static PlayerProfile account(ServerPlayer player) {
		return AlvovikData.get(player.level().getServer()).profile(player.getUUID());
	}

	/**
	 * A zero amount returns early, so no log entry is written. A debit larger than the balance
	 * floors it at zero while the log still records the full amount: balance 30 with amount -50
	 * leaves 0 and logs -50. The callers below check the balance first, so this does not happen
	 * through them.
	 */
	public static void add(PlayerProfile profile, long amount, String reasonKey, String reasonDetail) {
		if (amount == 0) return;
		profile.balance = Math.max(0, profile.balance + amount);
		profile.log(amount, reasonKey, reasonDetail);
	}

	// --- Spending --------------------------------------------------------

	/**
	 * Takes a price. Carried coins are spent first; the bank is only touched
	 * for the remainder. All or nothing: a purchase that cannot be paid in
	 * full changes nothing.
	 */
	public static boolean charge(ServerPlayer player, long price, boolean allowBank, String reasonKey, String reasonDetail) {
		// A non-positive price counts as paid without touching coins or balance.
		if (price <= 0) return true;
		long carried = Coins.count(player);

		// When carried coins cover the whole price, Coins.take makes any change, and the balance,
		// the log and the quest sync are all left alone.
		if (carried >= price) return Coins.take(player, price);
		if (!allowBank) return false;

		PlayerProfile profile = account(player);
		// Example: carrying 30 against a price of 100 needs 70 from the bank. The balance is
		// checked before any coin is removed, so a failed charge leaves the inventory intact.
		long fromBank = price - carried;
		if (profile.balance < fromBank) return false;

		// Spends every carried coin. The return value is ignored because count already showed this
		// much is carried; when carried is 0 the take does nothing.
		Coins.take(player, carried);
		add(profile, -fromBank, reasonKey, reasonDetail);
		QuestManager.sync(player);
		return true;
	}

	/** What {@link #charge} would have to work with, before committing. */
	public static long spendable(ServerPlayer player, boolean allowBank) {
		// Only the sum of the two sources, with nothing reserved, so a later charge can still fail
		// if coins or balance change in between.
		return Coins.count(player) + (allowBank ? account(player).balance : 0);
	}

	// --- Moving between pocket and bank ---------------------------------

	public static boolean deposit(ServerPlayer player, long amount) {
		if (amount <= 0) return false;
		// Coins.take may break a larger coin and hand back change: depositing 50 while holding
		// only one platinum removes 1000 and returns 950 as coins. Only the requested amount is
		// credited.
		if (!Coins.take(player, amount)) {
			player.displayClientMessage(Component.translatable("alvovik.bank.not_carried")
					.withStyle(ChatFormatting.RED), true);
			return false;
		}
		add(account(player), amount, "alvovik.tx.deposit", "");
		player.displayClientMessage(Component.translatable("alvovik.bank.deposited", Coins.text(amount)), true);
		player.playSound(SoundEvents.EXPERIENCE_ORB_PICKUP, 0.6f, 1.2f);
		QuestManager.sync(player);
		return true;
	}

	/** Deposits every coin the player carries. */
	public static long depositAll(ServerPlayer player) {
		// Clears coin stacks from the main inventory and the offhand and sums their value.
		long total = Coins.removeAll(player);
		if (total <= 0) {
			player.displayClientMessage(Component.translatable("alvovik.bank.no_coins")
					.withStyle(ChatFormatting.RED), true);
			return 0;
		}
		add(account(player), total, "alvovik.tx.deposit", "");
		player.displayClientMessage(Component.translatable("alvovik.bank.deposited", Coins.text(total)), true);
		player.playSound(SoundEvents.EXPERIENCE_ORB_PICKUP, 0.6f, 1.2f);
		QuestManager.sync(player);
		return total;
	}

	public static boolean withdraw(ServerPlayer player, long amount) {
		PlayerProfile profile = account(player);
		// Nothing changes until every check passes. The limit is tested before the balance, so
		// 640,001 is refused even when the balance would cover it.
		if (amount <= 0) return false;
		if (amount > MAX_WITHDRAW) {
			player.displayClientMessage(Component.translatable("alvovik.bank.withdraw_limit", Coins.text(MAX_WITHDRAW))
					.withStyle(ChatFormatting.RED), true);
			return false;
		}
		if (profile.balance < amount) {
			player.displayClientMessage(Component.translatable("alvovik.bank.insufficient")
					.withStyle(ChatFormatting.RED), true);
			return false;
		}
		// Debits first, then Coins.give pays out in the largest denominations, in stacks of at
		// most 64.
		add(profile, -amount, "alvovik.tx.withdraw", "");
		Coins.give(player, amount);
		player.displayClientMessage(Component.translatable("alvovik.bank.withdrew", Coins.text(amount)), true);
		player.playSound(SoundEvents.EXPERIENCE_ORB_PICKUP, 0.6f, 0.9f);
		QuestManager.sync(player);
		return true;
	}

	// --- Transfers -------------------------------------------------------

	/**
	 * Moves balance, not coins. Fails unless the amount is positive and the
	 * sender's balance covers it.
	 */
	public static boolean transfer(ServerPlayer from, String recipientName, long amount) {
		if (amount <= 0) {
			from.sendSystemMessage(Component.translatable("alvovik.bank.bad_amount")
					.withStyle(ChatFormatting.RED));
			return false;
		}
		AlvovikData data = AlvovikData.get(from.level().getServer());
		// The recipient may be offline; findPlayer falls back to the stored profiles by name.
		Optional<PlayerProfile> recipient = findPlayer(from.level().getServer(), recipientName);
		if (recipient.isEmpty()) {
			from.sendSystemMessage(Component.translatable("alvovik.unknown_player", recipientName)
					.withStyle(ChatFormatting.RED));
			return false;
		}
		PlayerProfile to = recipient.get();
		// Compares UUIDs rather than names, so any name that resolves to the sender is refused.
		if (to.uuid.equals(from.getUUID())) {
			from.sendSystemMessage(Component.translatable("alvovik.bank.self_transfer")
					.withStyle(ChatFormatting.RED));
			return false;
		}

		PlayerProfile sender = data.profile(from.getUUID());
		if (sender.balance < amount) {
			from.sendSystemMessage(Component.translatable("alvovik.bank.insufficient")
					.withStyle(ChatFormatting.RED));
			return false;
		}

		// Each side is logged with the other party's name as detail; the balance check above keeps
		// the sender's debit from being floored.
		add(sender, -amount, "alvovik.tx.sent", to.name);
		add(to, amount, "alvovik.tx.received", sender.name);

		from.sendSystemMessage(Component.translatable("alvovik.bank.sent", Coins.text(amount), to.name)
				.withStyle(ChatFormatting.GREEN));
		// Only an online recipient gets the message, the sound and a quest sync. An offline
		// recipient's profile is still credited.
		ServerPlayer online = from.level().getServer().getPlayerList().getPlayer(to.uuid);
		if (online != null) {
			online.sendSystemMessage(Component.translatable("alvovik.bank.received", Coins.text(amount), sender.name)
					.withStyle(ChatFormatting.GREEN));
			online.playSound(SoundEvents.EXPERIENCE_ORB_PICKUP, 0.6f, 1.4f);
			QuestManager.sync(online);
		}
		QuestManager.sync(from);
		return true;
	}

	public static Optional<PlayerProfile> findPlayer(MinecraftServer server, String name) {
		AlvovikData data = AlvovikData.get(server);
		// An online player with that name takes priority; otherwise the stored profiles are
		// searched by name, which may come back empty.
		ServerPlayer online = server.getPlayerList().getPlayerByName(name);
		if (online != null) return Optional.of(data.profile(online.getUUID()));
		return data.findByName(name);
	}

	// --- Interest --------------------------------------------------------

	/**
	 * A daily percentage of the balance, capped by config. Balances below the
	 * configured minimum earn nothing.
	 */
	public static long interestFor(long balance) {
		// Example with a 2 percent rate: a balance of 1,234 gives 24.68, floored to 24, then
		// capped by MAX_INTEREST. A balance exactly at the minimum still qualifies.
		if (balance < AlvovikConfig.MIN_BALANCE_FOR_INTEREST.get()) return 0;
		long raw = (long) Math.floor(balance * AlvovikConfig.INTEREST_PERCENT.get() / 100.0);
		return Math.min(raw, AlvovikConfig.MAX_INTEREST.get());
	}

	/** Pays each online player at most one interest a day. */
	public static void tick(MinecraftServer server) {
		// Players who are offline are handled on the first tick after they are online, using their
		// balance at that moment.
		long day = DailyQuests.today();
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			PlayerProfile profile = QuestManager.profile(player);
			if (profile.interestDay == day) continue;
			// The day is stamped before the amount is computed. A player whose balance earns
			// nothing still uses up that day's check, so depositing later the same day pays no
			// interest until the next day.
			profile.interestDay = day;

			long interest = interestFor(profile.balance);
			if (interest <= 0) continue;
			add(profile, interest, "alvovik.tx.interest", "");
			player.sendSystemMessage(Component.translatable("alvovik.bank.interest", Coins.text(interest))
					.withStyle(ChatFormatting.GRAY));
			QuestManager.sync(player);
		}
	}
}
