/*
 * Builds the Brigadier trees for quest, bank and bounty commands and sends each executed node
 * either to a static handler here or straight to Bank, PlayerBounties, EncounterManager or the
 * network screen opener. Handlers find a PlayerProfile through QuestManager.profile for the
 * calling player, or through Bank.findPlayer by name, which also reaches players who are offline.
 * When a handler changes a profile, it calls QuestManager.sync only if the owner is online. Every
 * admin node hangs under one "admin" literal, so the permission check there covers all of them.
 * Suggestion providers only propose values, so handlers that take typed ids check those ids
 * themselves.
 */
package com.alvovik.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.alvovik.data.PlayerProfile;
import com.alvovik.data.AlvovikData;
import com.alvovik.data.AlvovikJsonConfigs;
import com.alvovik.economy.Bank;
import com.alvovik.economy.Coins;
import com.alvovik.encounter.EncounterManager;
import com.alvovik.encounter.EncounterType;
import com.alvovik.guild.GuildHall;
import com.alvovik.quest.BountyBoard;
import com.alvovik.quest.DailyQuests;
import com.alvovik.quest.PlayerBounties;
import com.alvovik.quest.Quest;
import com.alvovik.quest.QuestGenerator;
import com.alvovik.quest.QuestManager;
import com.alvovik.quest.QuestSource;
import com.alvovik.quest.QuestTier;
import com.alvovik.quest.QuestType;
import com.alvovik.quest.Ranks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

/**
 * Registers and implements the /alvovik, /bank and /bounty command trees. Every handler returns its
 * Brigadier result count, which is 0 on failure.
 */
public final class AlvovikCommands {
	private AlvovikCommands() {
	}

	/**
	 * Suggests only the names of players who are online now. The argument is a plain word, so a
	 * typed name that is not suggested still parses and goes to the handler.
	 */
	private static final SuggestionProvider<CommandSourceStack> PLAYERS =
			(ctx, b) -> SharedSuggestionProvider.suggest(ctx.getSource().getOnlinePlayerNames(), b);
	private static final SuggestionProvider<CommandSourceStack> ENCOUNTERS =
			(ctx, b) -> SharedSuggestionProvider.suggest(
					Arrays.stream(EncounterType.values()).map(t -> t.id), b);
	/**
	 * HELP_TRAVELER is left out here, and giveQuest rejects it when typed, so the suggestion list
	 * and the check agree.
	 */
	private static final SuggestionProvider<CommandSourceStack> QUEST_TYPES =
			(ctx, b) -> SharedSuggestionProvider.suggest(
					Arrays.stream(QuestType.values()).filter(t -> t != QuestType.HELP_TRAVELER).map(t -> t.id), b);
	private static final SuggestionProvider<CommandSourceStack> TIERS =
			(ctx, b) -> SharedSuggestionProvider.suggest(
					Arrays.stream(QuestTier.values()).map(t -> t.id), b);
	/**
	 * These three words match the cases in top's switch. Any other word also parses and falls back
	 * to renown there.
	 */
	private static final SuggestionProvider<CommandSourceStack> TOP =
			(ctx, b) -> SharedSuggestionProvider.suggest(List.of("renown", "coins", "quests"), b);

	/**
	 * Three roots are registered here, and TwitchCommands adds its own. Admin subcommands are
	 * reached only through /alvovik admin.
	 */
	public static void register(CommandDispatcher<CommandSourceStack> d) {
		// A bare /alvovik prints help. Player-only subcommands call getPlayerOrException, which
		// throws a command error when the source is not a player, such as the server console.
		d.register(Commands.literal("alvovik")
				.executes(ctx -> help(ctx.getSource()))
				.then(Commands.literal("list")
						.executes(ctx -> list(ctx.getSource().getPlayerOrException())))
				// Screen 0 is the journal.
				.then(Commands.literal("journal").executes(ctx -> {
					com.alvovik.network.AlvovikNetwork.openScreen(
							ctx.getSource().getPlayerOrException(),
							com.alvovik.network.AlvovikNetwork.SCREEN_JOURNAL,
							net.minecraft.core.BlockPos.ZERO, true);
					return 1;
				}))
				.then(Commands.literal("rank")
						.executes(ctx -> rank(ctx.getSource().getPlayerOrException())))
				.then(Commands.literal("top")
						.executes(ctx -> top(ctx.getSource(), "renown"))
						.then(Commands.argument("by", StringArgumentType.word()).suggests(TOP)
								.executes(ctx -> top(ctx.getSource(),
										StringArgumentType.getString(ctx, "by")))))
				.then(Commands.literal("contract")
						.then(Commands.literal("accept").executes(ctx -> {
							// The result is 1 whatever acceptContract does, because nothing is
							// returned from it here.
							EncounterManager.acceptContract(ctx.getSource().getPlayerOrException());
							return 1;
						}))
						.then(Commands.literal("decline").executes(ctx -> {
							EncounterManager.declineContract(ctx.getSource().getPlayerOrException());
							return 1;
						})))
				.then(admin()));

		// A bare /bank and /bank balance run the same handler. longArg(1) stops a zero or negative
		// pay amount at parse time, so Bank.transfer only gets amounts of 1 or more, and its
		// boolean becomes the result 1 or 0.
		d.register(Commands.literal("bank")
				.executes(ctx -> balance(ctx.getSource().getPlayerOrException()))
				.then(Commands.literal("balance")
						.executes(ctx -> balance(ctx.getSource().getPlayerOrException())))
				.then(Commands.literal("pay")
						.then(Commands.argument("player", StringArgumentType.word()).suggests(PLAYERS)
								.then(Commands.argument("amount", LongArgumentType.longArg(1))
										.executes(ctx -> Bank.transfer(
														ctx.getSource().getPlayerOrException(),
														StringArgumentType.getString(ctx, "player"),
														LongArgumentType.getLong(ctx, "amount")) ? 1 : 0)))));

		// A bare /bounty and /bounty list both run wanted. As with pay, a placed amount must be at
		// least 1 before PlayerBounties.place is reached.
		d.register(Commands.literal("bounty")
				.executes(ctx -> wanted(ctx.getSource()))
				.then(Commands.literal("list").executes(ctx -> wanted(ctx.getSource())))
				.then(Commands.literal("place")
						.then(Commands.argument("player", StringArgumentType.word()).suggests(PLAYERS)
								.then(Commands.argument("amount", LongArgumentType.longArg(1))
										.executes(ctx -> PlayerBounties.place(
														ctx.getSource().getPlayerOrException(),
														StringArgumentType.getString(ctx, "player"),
														LongArgumentType.getLong(ctx, "amount")) ? 1 : 0)))));

		// TwitchCommands adds its own root after these three, using the same dispatcher.
		TwitchCommands.register(d);
	}

	/**
	 * Builds the admin branch. The requires check on this literal hides and blocks every child
	 * node for sources below permission level 2.
	 */
	private static LiteralArgumentBuilder<CommandSourceStack> admin() {
		// The coins ops work on the stored balance. take clamps to what is there, so balance 50
		// with take 80 calls add(-50) and ends at 0. set adds the difference, so balance 30 with
		// set 100 calls add(70). All three go through Bank.add with the same admin reason key.
		return Commands.literal("admin").requires(s -> s.hasPermission(2))
				.then(Commands.literal("panel").executes(ctx -> {
					com.alvovik.network.AlvovikNetwork.openScreen(
							ctx.getSource().getPlayerOrException(),
							com.alvovik.network.AlvovikNetwork.SCREEN_ADMIN,
							net.minecraft.core.BlockPos.ZERO, true);
					return 1;
				}))
				.then(Commands.literal("coins")
						.then(balanceOp("give", (p, a) ->
								Bank.add(p, a, "alvovik.tx.admin", "")))
						.then(balanceOp("take", (p, a) ->
								Bank.add(p, -Math.min(a, p.balance), "alvovik.tx.admin", "")))
						.then(balanceOp("set", (p, a) ->
								Bank.add(p, a - p.balance, "alvovik.tx.admin", ""))))
				.then(Commands.literal("givecoins")
						.then(Commands.argument("targets", EntityArgument.players())
								.then(Commands.argument("amount", LongArgumentType.longArg(1, 640000))
										.executes(ctx -> {
											// amount is limited to 1..640000 by the argument, and
											// that amount goes to each target.
											long amount = LongArgumentType.getLong(ctx, "amount");
											Collection<ServerPlayer> targets =
													EntityArgument.getPlayers(ctx, "targets");
											for (ServerPlayer p : targets) {
												Coins.give(p, amount);
											}
											ctx.getSource().sendSuccess(() -> Component
													.translatable("alvovik.cmd.gave_coins",
															Coins.text(amount), targets.size()), true);
											// The count is the number of matched targets, since
											// nothing is returned from Coins.give.
											return targets.size();
										}))))
				.then(Commands.literal("renown")
						.then(renownOp("add", (p, a) -> p.renown = (int) Math.max(0, p.renown + a)))
						.then(renownOp("set", (p, a) -> p.renown = (int) Math.max(0, a))))
				.then(Commands.literal("daily")
						.then(Commands.literal("reset")
								.then(Commands.argument("targets", EntityArgument.players())
										.executes(ctx -> {
											// Every matched player gets a reset, and the count
											// returned is how many targets there were.
											Collection<ServerPlayer> targets =
													EntityArgument.getPlayers(ctx, "targets");
											for (ServerPlayer p : targets) {
												PlayerProfile profile = QuestManager.profile(p);
												// A day far in the past, so the dailies reroll immediately.
												profile.dailyDay = -9223372036854775807L;
												// ensure runs inside this command right after the
												// day is pushed back, so the reroll does not wait
												// for a later check.
												DailyQuests.ensure(p);
											}
											ctx.getSource().sendSuccess(() -> Component
													.translatable("alvovik.cmd.daily_reset", targets.size()), true);
											return targets.size();
										}))))
				.then(Commands.literal("board")
						.then(Commands.literal("refresh").executes(ctx -> {
							// This refresh acts on the whole server's board and not on one player.
							BountyBoard.refresh(ctx.getSource().getServer());
							ctx.getSource().sendSuccess(() -> Component
									.translatable("alvovik.cmd.board_refreshed"), true);
							return 1;
						})))
				.then(Commands.literal("guild")
						.executes(ctx -> buildGuild(ctx.getSource(), false))
						.then(Commands.literal("stand")
								.executes(ctx -> buildGuild(ctx.getSource(), true))))
				// Inspect a player's profile, or remove one of their active quests.
				.then(Commands.literal("player")
						.then(Commands.argument("player", StringArgumentType.word())
								.suggests(KNOWN_PLAYERS)
								.executes(ctx -> playerView(ctx.getSource(),
										StringArgumentType.getString(ctx, "player")))
								.then(Commands.literal("remove")
										.then(Commands.argument("quest",
												com.mojang.brigadier.arguments.IntegerArgumentType.integer(1))
												.executes(ctx -> removeQuest(ctx.getSource(),
														StringArgumentType.getString(ctx, "player"),
														com.mojang.brigadier.arguments.IntegerArgumentType
																.getInteger(ctx, "quest")))))))
				.then(Commands.literal("encounter")
						.then(Commands.argument("targets", EntityArgument.players())
								.executes(ctx -> encounter(ctx, null))
								.then(Commands.argument("type", StringArgumentType.word())
										.suggests(ENCOUNTERS)
										.executes(ctx -> encounter(ctx,
												StringArgumentType.getString(ctx, "type"))))))
				.then(Commands.literal("quest")
						.then(Commands.argument("targets", EntityArgument.players())
								.executes(ctx -> giveQuest(ctx, null, null))
								.then(Commands.argument("type", StringArgumentType.word())
										.suggests(QUEST_TYPES)
										.executes(ctx -> giveQuest(ctx,
												StringArgumentType.getString(ctx, "type"), null))
										.then(Commands.argument("tier", StringArgumentType.word())
												.suggests(TIERS)
												.executes(ctx -> giveQuest(ctx,
														StringArgumentType.getString(ctx, "type"),
														StringArgumentType.getString(ctx, "tier")))))))
				.then(Commands.literal("reload")
						.executes(ctx -> {
							// Reloads the JSON configs and reports any problems. The result is 1
							// even when problems were found; the problems only show in chat.
							List<String> problems = AlvovikJsonConfigs.load(ctx.getSource().getServer());
							report(ctx.getSource(), problems, "alvovik.cmd.reloaded");
							return 1;
						}))
				.then(Commands.literal("validate")
						.executes(ctx -> {
							// The result of validate is copied into an ArrayList, so addAll can
							// append the graph report whatever kind of list validate returns.
							List<String> problems = new ArrayList<>(
									AlvovikJsonConfigs.validate(ctx.getSource().getServer().registryAccess()));
							problems.addAll(com.alvovik.graph.GraphStore.report());
							report(ctx.getSource(), problems, "alvovik.cmd.valid");
							return 1;
						}))
				// Toggle the dialog graphs, or open the graph editor (screen 8).
				.then(Commands.literal("graphs")
						.then(Commands.literal("on").executes(ctx -> setGraphs(ctx.getSource(), true)))
						.then(Commands.literal("off").executes(ctx -> setGraphs(ctx.getSource(), false)))
						.then(Commands.literal("editor").executes(ctx -> {
							// Needs a player source, like the other screen-opening nodes.
							com.alvovik.network.AlvovikNetwork.openScreen(
									ctx.getSource().getPlayerOrException(),
									com.alvovik.network.AlvovikNetwork.SCREEN_GRAPHS,
									net.minecraft.core.BlockPos.ZERO, true);
							return 1;
						})))
				.then(TwitchCommands.admin());
	}

	/** Shows a player's stats, active quests and dailies. */
	private static int playerView(CommandSourceStack source, String name) {
		// The lookup is by name through stored data, so offline players can be inspected too.
		// Their details come from the saved profile.
		var maybe = Bank.findPlayer(source.getServer(), name);
		if (maybe.isEmpty()) {
			source.sendFailure(Component.translatable("alvovik.unknown_player", name));
			return 0;
		}
		final var p = maybe.get();
		// The online lookup is by UUID. It is null when the player is offline, and that changes
		// both the header and the carried-coins field.
		ServerPlayer online = source.getServer().getPlayerList().getPlayer(p.uuid);

		source.sendSuccess(() -> Component.translatable("alvovik.cmd.player.header",
				p.name, Component.translatable(online != null ? "alvovik.cmd.player.online"
						: "alvovik.cmd.player.offline"))
				.withStyle(ChatFormatting.GOLD), false);

		// Carried coins can only be counted on a live player, so offline players show the
		// translated unknown text instead.
		Component carrying = online != null
				? Coins.text(Coins.count(online))
				: Component.translatable("alvovik.cmd.player.unknown");
		source.sendSuccess(() -> Component.translatable("alvovik.cmd.player.stats",
				Ranks.name(Ranks.rankFor(p.renown)), p.renown, Coins.text(p.balance), carrying,
				p.questsCompleted, Coins.text(p.totalEarned), p.streak)
				.withStyle(ChatFormatting.GRAY), false);

		source.sendSuccess(() -> Component.translatable("alvovik.cmd.player.quests",
				QuestManager.usedSlots(p), QuestManager.slots(p))
				.withStyle(ChatFormatting.YELLOW), false);
		if (p.active.isEmpty()) {
			source.sendSuccess(() -> Component.translatable("alvovik.cmd.player.no_quests")
					.withStyle(ChatFormatting.GRAY), false);
		}
		// Each entry carries its slot number - the argument of the remove click.
		for (int i = 0; i < p.active.size(); i++) {
			// n is 1-based to match removeQuest, whose quest argument has a minimum of 1. The
			// first active quest gets "remove 1".
			final int n = i + 1;
			Quest q = p.active.get(i);
			// Clickable button that runs the remove command for this slot.
			MutableComponent remove = Component.translatable("alvovik.cmd.player.remove")
					.withStyle(s -> s.withColor(ChatFormatting.RED)
							.withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
									"/alvovik admin player " + p.name + " remove " + n))
							.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
									Component.translatable("alvovik.cmd.player.remove_hover"))));
			// Each line is the slot number, then the quest description, then the red remove
			// button.
			source.sendSuccess(() -> Component.literal(" " + n + ". ")
					.append(QuestManager.describeForChat(q)).append(" ").append(remove), false);
		}

		// Only dailies marked completed are counted. The header then shows done against the total,
		// such as 2 of 3.
		long done = p.daily.stream().filter(d -> d.completed).count();
		source.sendSuccess(() -> Component.translatable("alvovik.cmd.player.dailies",
				done, p.daily.size()).withStyle(ChatFormatting.AQUA), false);
		for (Quest q : p.daily) {
			source.sendSuccess(() -> Component.literal(" ").append(QuestManager.describeForChat(q)), false);
		}
		return 1;
	}

	/**
	 * Suggests every stored profile name, offline players included, and skips empty names. admin()
	 * uses this field before the line that declares it. That is allowed because the use is inside
	 * a method body, which runs after class initialization has set it.
	 */
	private static final SuggestionProvider<CommandSourceStack> KNOWN_PLAYERS = (ctx, b) -> {
		List<String> names = new ArrayList<>();
		AlvovikData.get(ctx.getSource().getServer()).profiles()
				.forEach(p -> { if (!p.name.isEmpty()) names.add(p.name); });
		return SharedSuggestionProvider.suggest(names, b);
	};

	/** Removes a player's active quest by its 1-based slot number. */
	private static int removeQuest(CommandSourceStack source, String name, int index) {
		var maybe = Bank.findPlayer(source.getServer(), name);
		if (maybe.isEmpty()) {
			source.sendFailure(Component.translatable("alvovik.unknown_player", name));
			return 0;
		}
		PlayerProfile p = maybe.get();
		if (index > p.active.size()) {
			source.sendFailure(Component.translatable("alvovik.cmd.player.no_such_quest",
					p.name, index));
			return 0;
		}
		// The quest leaves the list before the cleanup below, and the removed object is what gets
		// passed to that cleanup.
		Quest q = p.active.remove(index - 1);
		// End any linked encounter and hand board offers back to the board.
		net.minecraft.server.MinecraftServer server = source.getServer();
		// An empty encounterTag means no encounter is linked, so endEncounter is only called for
		// quests that have one.
		if (!q.encounterTag.isEmpty()) {
			EncounterManager.endEncounter(server, q, false);
		}
		// Only board quests give their offer back, matched by the quest id. Quests from other
		// sources are just dropped.
		if (q.source == QuestSource.BOARD) {
			BountyBoard.returnOffer(server, q.id);
		}
		// An online owner gets a message and a sync. An offline owner's profile is changed with no
		// notice.
		ServerPlayer online = server.getPlayerList().getPlayer(p.uuid);
		if (online != null) {
			online.sendSystemMessage(Component.translatable("alvovik.msg.quest_removed", q.title())
					.withStyle(ChatFormatting.GRAY));
			QuestManager.sync(online);
		}
		source.sendSuccess(() -> Component.translatable("alvovik.cmd.player.removed",
				q.title(), p.name), true);
		return 1;
	}

	/** Build the guild hall (or, with {@code stand}, just a board stand) in front of the player. */
	private static int buildGuild(CommandSourceStack source, boolean stand) throws CommandSyntaxException {
		ServerPlayer player = source.getPlayerOrException();
		if (stand) {
			com.alvovik.guild.BoardStand.buildInFront(player.serverLevel(),
					player.blockPosition(), player.getDirection());
		} else {
			GuildHall.buildInFront(player.serverLevel(), player.blockPosition(), player.getDirection());
		}
		source.sendSuccess(() -> Component.translatable(stand
				? "alvovik.cmd.stand_built" : "alvovik.cmd.guild_built"), true);
		return 1;
	}

	/** Turn the dialog graphs on or off and save the config. */
	private static int setGraphs(CommandSourceStack source, boolean on) {
		// The value is set and then saved, so the new value is written to the config file as well
		// as changed in memory.
		com.alvovik.AlvovikConfig.GRAPHS_ENABLED.set(on);
		com.alvovik.AlvovikConfig.SPEC.save();
		source.sendSuccess(() -> Component.translatable(
				on ? "alvovik.graph.all_on" : "alvovik.graph.all_off")
				.withStyle(on ? ChatFormatting.GREEN : ChatFormatting.RED), true);
		return 1;
	}

	/**
	 * An action on a profile with the parsed amount, shared by the coins and renown branches.
	 */
	private interface ProfileOp { void apply(PlayerProfile p, long amount); }

	/**
	 * Builds "<name> <player> <amount>" for the coins ops. The player is resolved by name, offline
	 * included, and an unknown name gives result 0. The op runs on the stored profile, an online
	 * owner is synced, and the new balance is reported. amount is at least 0 here, unlike pay.
	 */
	private static LiteralArgumentBuilder<CommandSourceStack> balanceOp(String name, ProfileOp op) {
		return Commands.literal(name)
				.then(Commands.argument("player", StringArgumentType.word()).suggests(PLAYERS)
						.then(Commands.argument("amount", LongArgumentType.longArg(0))
								.executes(ctx -> {
									var p = Bank.findPlayer(ctx.getSource().getServer(),
											StringArgumentType.getString(ctx, "player"));
									if (p.isEmpty()) {
										ctx.getSource().sendFailure(Component.translatable(
												"alvovik.unknown_player",
												StringArgumentType.getString(ctx, "player")));
										return 0;
									}
									// The success lambda below reads p.get().balance after this
									// line, so the message shows the balance after the op.
									op.apply(p.get(), LongArgumentType.getLong(ctx, "amount"));
									syncIfOnline(ctx.getSource(), p.get().uuid);
									ctx.getSource().sendSuccess(() -> Component.translatable(
											"alvovik.cmd.balance_now", p.get().name,
											Coins.text(p.get().balance)), true);
									return 1;
								})));
	}

	/**
	 * Same node shape as balanceOp, but it reports renown and the rank that renown now gives.
	 * Since amount is at least 0, add can only raise renown, and set can set it to any value from
	 * 0 up.
	 */
	private static LiteralArgumentBuilder<CommandSourceStack> renownOp(String name, ProfileOp op) {
		return Commands.literal(name)
				.then(Commands.argument("player", StringArgumentType.word()).suggests(PLAYERS)
						.then(Commands.argument("amount", LongArgumentType.longArg(0))
								.executes(ctx -> {
									var p = Bank.findPlayer(ctx.getSource().getServer(),
											StringArgumentType.getString(ctx, "player"));
									if (p.isEmpty()) {
										ctx.getSource().sendFailure(Component.translatable(
												"alvovik.unknown_player",
												StringArgumentType.getString(ctx, "player")));
										return 0;
									}
									op.apply(p.get(), LongArgumentType.getLong(ctx, "amount"));
									syncIfOnline(ctx.getSource(), p.get().uuid);
									ctx.getSource().sendSuccess(() -> Component.translatable(
											"alvovik.cmd.renown_now", p.get().name,
											p.get().renown, Ranks.name(Ranks.rankFor(p.get().renown))), true);
									return 1;
								})));
	}

	/**
	 * Syncs only if the UUID belongs to an online player. For offline players it does nothing.
	 */
	private static void syncIfOnline(CommandSourceStack source, java.util.UUID id) {
		ServerPlayer p = source.getServer().getPlayerList().getPlayer(id);
		if (p != null) QuestManager.sync(p);
	}

	/**
	 * An unknown type id fails the whole command before any target is touched. With no type, each
	 * target draws its own random type from that player's RNG, so two targets can get different
	 * encounters. The result is the number of encounters that start reports as started, which can
	 * be lower than the target count.
	 */
	private static int encounter(CommandContext<CommandSourceStack> ctx, String typeId)
			throws CommandSyntaxException {
		Collection<ServerPlayer> targets = EntityArgument.getPlayers(ctx, "targets");
		EncounterType type = typeId == null ? null : EncounterType.byId(typeId);
		if (typeId != null && type == null) {
			ctx.getSource().sendFailure(Component.translatable("alvovik.cmd.unknown_encounter", typeId));
			return 0;
		}
		int started = 0;
		for (ServerPlayer p : targets) {
			EncounterType t = type != null ? type
					: EncounterType.values()[p.getRandom().nextInt(EncounterType.values().length)];
			if (EncounterManager.start(p, t)) started++;
		}
		final int n = started;
		if (n == 0) {
			ctx.getSource().sendFailure(Component.translatable("alvovik.cmd.encounter_failed"));
		} else {
			ctx.getSource().sendSuccess(() -> Component.translatable("alvovik.cmd.encounter_started", n), true);
		}
		return n;
	}

	/**
	 * With no type, generate runs with a filter that accepts any type. With no tier, each target
	 * gets a random tier up to Ranks.maxRank. A quest counts only when generation gives a non-null
	 * quest and QuestManager.accept returns true, and the result is that count.
	 */
	private static int giveQuest(CommandContext<CommandSourceStack> ctx, String typeId, String tierId)
			throws CommandSyntaxException {
		Collection<ServerPlayer> targets = EntityArgument.getPlayers(ctx, "targets");
		QuestType type = typeId == null ? null : QuestType.byId(typeId);
		// HELP_TRAVELER is rejected with the same unknown_type message as an id that does not
		// exist.
		if (typeId != null && (type == null || type == QuestType.HELP_TRAVELER)) {
			ctx.getSource().sendFailure(Component.translatable("alvovik.cmd.unknown_type", typeId));
			return 0;
		}
		int given = 0;
		for (ServerPlayer p : targets) {
			// The tier id is passed to byId with no check here, unlike the type id above.
			QuestTier tier = tierId != null ? QuestTier.byId(tierId)
					: QuestGenerator.randomTier(Ranks.maxRank(), p.getRandom(), false);
			QuestGenerator.Context gen = QuestGenerator.Context.forPlayer(p, QuestSource.ADMIN);
			Quest q = type != null
					? QuestGenerator.build(gen, tier, type, p.getRandom())
					: QuestGenerator.generate(gen, tier, t -> true, p.getRandom());
			if (q != null && QuestManager.accept(p, q, false)) {
				given++;
			}
		}
		final int n = given;
		if (n == 0) {
			ctx.getSource().sendFailure(Component.translatable("alvovik.cmd.quest_failed"));
		} else {
			ctx.getSource().sendSuccess(() -> Component.translatable("alvovik.cmd.quest_given", n), true);
		}
		return n;
	}

	/**
	 * With no problems, only the ok message is sent. Otherwise the header gives the full count and
	 * at most 15 lines follow: 40 problems show "40" and the first 15 entries.
	 */
	private static void report(CommandSourceStack source, List<String> problems, String okKey) {
		if (problems.isEmpty()) {
			source.sendSuccess(() -> Component.translatable(okKey).withStyle(ChatFormatting.GREEN), true);
			return;
		}
		source.sendSuccess(() -> Component.translatable("alvovik.cmd.problems", problems.size())
				.withStyle(ChatFormatting.YELLOW), true);
		// subList uses min(15, size), so lists shorter than 15 are printed whole.
		for (String p : problems.subList(0, Math.min(15, problems.size()))) {
			source.sendSuccess(() -> Component.literal(" - " + p).withStyle(ChatFormatting.GRAY), false);
		}
	}

	/**
	 * Sends one line per key. Only the first key ends in "header", so it is the only gold line and
	 * the rest are gray.
	 */
	private static int help(CommandSourceStack source) {
		for (String key : List.of("alvovik.help.header", "alvovik.help.journal", "alvovik.help.list",
				"alvovik.help.rank", "alvovik.help.top", "alvovik.help.bank", "alvovik.help.pay", "alvovik.help.bounty",
				"alvovik.help.blocks", "alvovik.help.shops", "alvovik.help.twitch", "alvovik.help.admin")) {
			source.sendSuccess(() -> Component.translatable(key)
					.withStyle(key.endsWith("header") ? ChatFormatting.GOLD : ChatFormatting.GRAY), false);
		}
		return 1;
	}

	/**
	 * Shows the caller's own profile: the used and total slots, each active quest, then the daily
	 * header with the streak and each daily.
	 */
	private static int list(ServerPlayer player) {
		PlayerProfile profile = QuestManager.profile(player);
		player.sendSystemMessage(Component.translatable("alvovik.list.active",
						QuestManager.usedSlots(profile), QuestManager.slots(profile))
				.withStyle(ChatFormatting.GOLD));
		if (profile.active.isEmpty()) {
			player.sendSystemMessage(Component.translatable("alvovik.list.none")
					.withStyle(ChatFormatting.GRAY));
		}
		for (Quest q : profile.active) {
			player.sendSystemMessage(Component.literal(" ").append(QuestManager.describeForChat(q)));
		}
		player.sendSystemMessage(Component.translatable("alvovik.list.daily", profile.streak)
				.withStyle(ChatFormatting.AQUA));
		for (Quest q : profile.daily) {
			player.sendSystemMessage(Component.literal(" ").append(QuestManager.describeForChat(q)));
		}
		return 1;
	}

	/**
	 * Shows the current rank and renown, plus how much renown the next rank needs, such as renown
	 * 120 with a threshold of 200 showing 80. When threshold(rank + 1) is not positive, the
	 * next-rank hint is left off.
	 */
	private static int rank(ServerPlayer player) {
		PlayerProfile profile = QuestManager.profile(player);
		int rank = Ranks.rankFor(profile.renown);
		int next = Ranks.threshold(rank + 1);
		MutableComponent line = Component.translatable("alvovik.rank.info",
				Ranks.name(rank).withStyle(ChatFormatting.GOLD), profile.renown);
		if (next > 0) {
			line.append(" ").append(Component.translatable("alvovik.rank.next",
					next - profile.renown, Ranks.name(rank + 1)));
		}
		player.sendSystemMessage(line);
		// The bonus and discount fractions are multiplied by 100 and rounded for display, so 0.15
		// shows as 15.
		player.sendSystemMessage(Component.translatable("alvovik.rank.perks",
						Ranks.questSlots(rank), Math.round(Ranks.rewardBonus(rank) * 100),
						Math.round(Ranks.shopDiscount(rank) * 100))
				.withStyle(ChatFormatting.GRAY));
		return 1;
	}

	/**
	 * Shows the stored balance and, next to it, the coins counted on the player.
	 */
	private static int balance(ServerPlayer player) {
		PlayerProfile profile = QuestManager.profile(player);
		player.sendSystemMessage(Component.translatable("alvovik.bank.balance",
				Coins.text(profile.balance), Coins.text(Coins.count(player))));
		return 1;
	}

	/** Lists every player with a bounty on them, highest total first. */
	private static int wanted(CommandSourceStack source) {
		AlvovikData data = AlvovikData.get(source.getServer());
		if (data.wanted.isEmpty()) {
			source.sendSuccess(() -> Component.translatable("alvovik.wanted.none")
					.withStyle(ChatFormatting.GRAY), false);
			return 0;
		}
		source.sendSuccess(() -> Component.translatable("alvovik.wanted.header")
				.withStyle(ChatFormatting.RED), false);
		// Each wanted UUID is paired with its total from wantedTotal, so sorting happens once on
		// fixed values.
		List<Map.Entry<java.util.UUID, Long>> totals = new ArrayList<>();
		for (java.util.UUID id : data.wanted.keySet()) {
			totals.add(Map.entry(id, data.wantedTotal(id)));
		}
		// reversed makes this descending, so the largest total is listed first.
		totals.sort(Comparator.comparingLong((Map.Entry<java.util.UUID, Long> e) -> e.getValue()).reversed());
		for (Map.Entry<java.util.UUID, Long> e : totals) {
			String name = data.profile(e.getKey()).name;
			source.sendSuccess(() -> Component.literal(" " + name + " - ")
					.withStyle(ChatFormatting.GRAY).append(Coins.text(e.getValue())), false);
		}
		return totals.size();
	}

	/**
	 * The ranking key is chosen from the word. Any word other than coins or quests ranks by renown
	 * and gets the renown header. Every value, including renown and quest counts, is printed
	 * through Coins.format.
	 */
	private static int top(CommandSourceStack source, String by) {
		java.util.function.ToLongFunction<PlayerProfile> key = switch (by) {
			case "coins" -> p -> p.balance;
			case "quests" -> p -> p.questsCompleted;
			default -> p -> p.renown;
		};
		List<PlayerProfile> profiles = new ArrayList<>();
		AlvovikData.get(source.getServer()).profiles().forEach(profiles::add);
		// Sorted descending by the chosen key. List.sort is stable, so tied profiles keep the
		// order profiles() gave them.
		profiles.sort(Comparator.comparingLong(key).reversed());
		source.sendSuccess(() -> Component.translatable("alvovik.top." +
				(by.equals("coins") || by.equals("quests") ? by : "renown"))
				.withStyle(ChatFormatting.GOLD), false);
		// Lists at most the first 10 profiles, but the result is the total number of profiles and
		// not the number shown.
		for (int i = 0; i < Math.min(10, profiles.size()); i++) {
			PlayerProfile p = profiles.get(i);
			final int place = i + 1;
			source.sendSuccess(() -> Component.literal(" " + place + ". " + p.name + " - "
					+ Coins.format(key.applyAsLong(p))).withStyle(ChatFormatting.GRAY), false);
		}
		return profiles.size();
	}
}
