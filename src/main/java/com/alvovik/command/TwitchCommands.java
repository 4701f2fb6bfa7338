/*
 * Builds two Brigadier trees for the twitch command. The player tree resolves the calling player
 * and hands it to a TwitchManager action. The admin tree's test and chat branches resolve a target
 * player, pass its UUID, a trigger id, an amount, a viewer name and a message to
 * TwitchManager.simulate, and report how many runs resulted. register() adds the player tree to
 * the dispatcher directly. admin() only returns a builder, so the caller must attach it to some
 * tree.
 */
package com.alvovik.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.alvovik.graph.NodeCategory;
import com.alvovik.graph.NodeType;
import com.alvovik.graph.NodeTypes;
import com.alvovik.twitch.TwitchManager;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * {@code twitch} commands — the player-facing account commands, plus the admin {@code test}
 * and {@code chat} simulations.
 */
public final class TwitchCommands {

    /** Trigger ids only of the twitch scope. */
    private static final SuggestionProvider<CommandSourceStack> TRIGGERS = (ctx, builder)
            -> SharedSuggestionProvider.suggest(NodeTypes.in(NodeCategory.TRIGGER).stream()
            .filter(t -> t.scope == NodeType.Scope.TWITCH).map(t -> t.id), builder);

    private TwitchCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> d) {
        // A bare twitch runs the same status action as twitch status. The effects literal has no
        // executes of its own, so it only works with on or off.
        d.register(Commands.literal("twitch")
                .executes(ctx -> run(ctx, TwitchManager::status))
                .then(Commands.literal("link").executes(ctx -> run(ctx, TwitchManager::link)))
                .then(Commands.literal("unlink").executes(ctx -> run(ctx, TwitchManager::unlink)))
                .then(Commands.literal("status").executes(ctx -> run(ctx, TwitchManager::status)))
                .then(Commands.literal("live").executes(ctx -> run(ctx, TwitchManager::listLive)))
                .then(Commands.literal("effects")
                        .then(Commands.literal("on").executes(ctx
                                -> run(ctx, p -> TwitchManager.setEffects(p, true))))
                        .then(Commands.literal("off").executes(ctx
                                -> run(ctx, p -> TwitchManager.setEffects(p, false))))));
    }

    private static int run(CommandContext<CommandSourceStack> ctx, PlayerAction action)
            throws CommandSyntaxException {
        // getPlayerOrException throws CommandSyntaxException when the source is not a player, for
        // example the server console, and the action is then never run.
        action.run(ctx.getSource().getPlayerOrException());
        // The result is 1 whatever the action did, so success or failure inside TwitchManager is
        // not reflected in the command result.
        return 1;
    }

    /**
     * {@code twitch ...} — the admin tree.
     */
    static LiteralArgumentBuilder<CommandSourceStack> admin() {
        // In test, each optional argument has its own executes: trigger alone gives amount 1, and
        // user can only follow amount. The amount is bounded to 0..1000000 by the argument type.
        // test always passes an empty message.
        return Commands.literal("twitch")
                // Fire a twitch trigger at a player, without real viewers: the amount
                // defaults to 1 and the user to a test viewer.
                .then(Commands.literal("test")
                        .then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.argument("trigger", StringArgumentType.word())
                                        .suggests(TRIGGERS)
                                        .executes(ctx -> test(ctx, 1, "TestViewer", ""))
                                        .then(Commands.argument("amount", DoubleArgumentType.doubleArg(0, 1000000))
                                                .executes(ctx -> test(ctx, DoubleArgumentType.getDouble(ctx, "amount"),
                                                        "TestViewer", ""))
                                                .then(Commands.argument("user", StringArgumentType.word())
                                                        .executes(ctx -> test(ctx,
                                                                DoubleArgumentType.getDouble(ctx, "amount"),
                                                                StringArgumentType.getString(ctx, "user"), "")))))))
                // A simulated chat message from the given viewer.
                .then(Commands.literal("chat")
                        .then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.argument("user", StringArgumentType.word())
                                        .then(Commands.argument("message", StringArgumentType.greedyString())
                                                .executes(ctx -> {
                                                    ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
                                                    // Chat uses the fixed trigger id twitch_chat with
                                                    // amount 1. Unlike test, it does no NodeTypes lookup
                                                    // or scope check first.
                                                    int runs = TwitchManager.simulate(
                                                            ctx.getSource().getServer(), target.getUUID(),
                                                            "twitch_chat", 1,
                                                            StringArgumentType.getString(ctx, "user"),
                                                            StringArgumentType.getString(ctx, "message"));
                                                    return reportRuns(ctx.getSource(), runs);
                                                })))));
    }

    private static int test(CommandContext<CommandSourceStack> ctx, double amount,
                            String user, String message) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
        String trigger = StringArgumentType.getString(ctx, "trigger");
        NodeType type = NodeTypes.get(trigger);
        // The TRIGGERS suggestions are only hints, and any word can be typed. Ids that are
        // unregistered or registered outside the twitch scope are therefore rejected here, before
        // anything is simulated.
        if (type == null || type.scope != NodeType.Scope.TWITCH) {
            ctx.getSource().sendFailure(
                    Component.translatable("alvovik.twitch.unknown_trigger", trigger));
            // Returning 0 marks the command as failed, after the failure message has been sent.
            return 0;
        }

        int runs = TwitchManager.simulate(ctx.getSource().getServer(), target.getUUID(),
                trigger, amount, user, message);
        return reportRuns(ctx.getSource(), runs);
    }

    private static int reportRuns(CommandSourceStack source, int runs) {
        // Broadcast is true, so other operators also see the report. It is green when at least one
        // run happened and yellow for zero runs.
        source.sendSuccess(() -> Component.translatable("alvovik.graph.test_runs", runs)
                .withStyle(runs > 0 ? ChatFormatting.GREEN : ChatFormatting.YELLOW), true);
        // The run count becomes the command result, so zero runs yields 0, just as an unknown
        // trigger does.
        return runs;
    }

    /**
     * Single-method interface so register can pass method references such as TwitchManager::link,
     * or lambdas with a fixed flag, like the ones for setEffects.
     */
    private interface PlayerAction {
        void run(ServerPlayer player);
    }
}
