// Stand-in for Minecraft 1.21.1: EntityArgument, a player argument: @a @p @r @s, a player name or a UUID.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;

/**
 * Parses players only, with just the limit and name options and fixed English error texts; the
 * game's parser takes many more options, such as type, distance and sort, and uses translation
 * keys.
 */
public class EntityArgument implements ArgumentType<EntitySelector> {
    public static final SimpleCommandExceptionType ERROR_NOT_SINGLE_PLAYER = new SimpleCommandExceptionType(
            new LiteralMessage("Only one player is allowed, but the provided selector allows more than one"));
    public static final SimpleCommandExceptionType ERROR_ONLY_PLAYERS_ALLOWED = new SimpleCommandExceptionType(
            new LiteralMessage("Only players may be affected by this command, but the provided selector includes entities"));
    public static final SimpleCommandExceptionType NO_PLAYERS_FOUND =
            new SimpleCommandExceptionType(new LiteralMessage("No player was found"));
    public static final SimpleCommandExceptionType ERROR_SELECTORS_NOT_ALLOWED =
            new SimpleCommandExceptionType(new LiteralMessage("Selector not allowed"));
    public static final SimpleCommandExceptionType ERROR_INVALID_NAME_OR_UUID =
            new SimpleCommandExceptionType(new LiteralMessage("Invalid name or UUID"));
    public static final DynamicCommandExceptionType ERROR_UNKNOWN_SELECTOR_TYPE =
            new DynamicCommandExceptionType(t -> new LiteralMessage("Unknown selector type '" + t + "'"));
    public static final DynamicCommandExceptionType ERROR_UNKNOWN_OPTION =
            new DynamicCommandExceptionType(o -> new LiteralMessage("Unknown option '" + o + "'"));

    private static final List<String> SELECTORS = List.of("@p", "@a", "@r", "@s");

    private final boolean single;

    private EntityArgument(boolean single) {
        this.single = single;
    }

    public static EntityArgument player() {
        return new EntityArgument(true);
    }

    public static EntityArgument players() {
        return new EntityArgument(false);
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findSinglePlayer(context.getSource());
    }

    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        List<ServerPlayer> players = context.getArgument(name, EntitySelector.class).findPlayers(context.getSource());
        if (players.isEmpty()) throw NO_PLAYERS_FOUND.create();
        return players;
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        return parse(reader, true);
    }

    @Override
    public <S> EntitySelector parse(StringReader reader, S source) throws CommandSyntaxException {
        // Selectors need permission level 2, as in the game.
        boolean allowSelectors = !(source instanceof CommandSourceStack s) || s.hasPermission(2);
        return parse(reader, allowSelectors);
    }

    private EntitySelector parse(StringReader reader, boolean allowSelectors) throws CommandSyntaxException {
        int start = reader.getCursor();
        EntitySelector selector;
        if (reader.canRead() && reader.peek() == '@') {
            if (!allowSelectors) throw ERROR_SELECTORS_NOT_ALLOWED.createWithContext(reader);
            reader.skip();
            if (!reader.canRead()) throw ERROR_UNKNOWN_SELECTOR_TYPE.createWithContext(reader, "@");
            char c = reader.read();
            int limit = switch (c) {
                case 'p', 'r', 's' -> 1;
                case 'a' -> Integer.MAX_VALUE;
                case 'e' -> {
                    reader.setCursor(start);
                    // @e is rejected outright here; the game parses its options first and rejects
                    // it only when the selector can match non-players, so @e[type=player] works
                    // there.
                    throw ERROR_ONLY_PLAYERS_ALLOWED.createWithContext(reader);
                }
                default -> {
                    reader.setCursor(start);
                    throw ERROR_UNKNOWN_SELECTOR_TYPE.createWithContext(reader, "@" + c);
                }
            };
            String name = null;
            if (reader.canRead() && reader.peek() == '[') {
                reader.skip();
                while (reader.canRead() && reader.peek() != ']') {
                    reader.skipWhitespace();
                    int optionStart = reader.getCursor();
                    String option = reader.readUnquotedString();
                    reader.skipWhitespace();
                    reader.expect('=');
                    reader.skipWhitespace();
                    switch (option) {
                        // A limit below 1 is raised to 1 here, where the game rejects it with an
                        // error.
                        case "limit" -> limit = Math.max(1, reader.readInt());
                        case "name" -> name = reader.readString();
                        default -> {
                            reader.setCursor(optionStart);
                            throw ERROR_UNKNOWN_OPTION.createWithContext(reader, option);
                        }
                    }
                    reader.skipWhitespace();
                    if (reader.canRead() && reader.peek() == ',') reader.skip();
                }
                reader.expect(']');
            }
            // A name option forces a single result and drops the selector letter, unlike the game,
            // where it is only a filter.
            selector = new EntitySelector(name != null ? 0 : c, name != null ? 1 : limit, name, null);
        } else {
            String text = readWord(reader);
            UUID uuid = null;
            try {
                uuid = UUID.fromString(text);
            } catch (IllegalArgumentException notUuid) {
                if (text.isEmpty() || text.length() > 16) {
                    reader.setCursor(start);
                    throw ERROR_INVALID_NAME_OR_UUID.createWithContext(reader);
                }
            }
            selector = uuid != null ? new EntitySelector((char) 0, 1, null, uuid)
                    : new EntitySelector((char) 0, 1, text, null);
        }
        if (single && selector.getMaxResults() > 1) {
            reader.setCursor(start);
            throw ERROR_NOT_SINGLE_PLAYER.createWithContext(reader);
        }
        return selector;
    }

    private static String readWord(StringReader reader) {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        return reader.getString().substring(start, reader.getCursor());
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        if (!(context.getSource() instanceof SharedSuggestionProvider source)) return Suggestions.empty();
        List<String> options = new ArrayList<>(source.getOnlinePlayerNames());
        if (!(source instanceof CommandSourceStack s) || s.hasPermission(2)) options.addAll(SELECTORS);
        return SharedSuggestionProvider.suggest(options, builder);
    }
}
