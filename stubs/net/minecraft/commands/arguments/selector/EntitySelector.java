// Stand-in for Minecraft 1.21.1: EntitySelector, a parsed @a/@p/@r/@s selector, player name or UUID, resolved against a source.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public class EntitySelector {
    /** 'a', 'p', 'r', 's', or 0 for a plain name or UUID. */
    private final char type;
    private final int maxResults;
    @Nullable
    private final String playerName;
    @Nullable
    private final UUID entityUUID;

    public EntitySelector(char type, int maxResults, @Nullable String playerName, @Nullable UUID entityUUID) {
        this.type = type;
        this.maxResults = maxResults;
        this.playerName = playerName;
        this.entityUUID = entityUUID;
    }

    public int getMaxResults() { return maxResults; }

    /**
     * No check of the source's permission to use selectors is made here, unlike the game's
     * EntitySelector, whose findPlayers first rejects selectors from a source not allowed to use
     * them.
     */
    public List<ServerPlayer> findPlayers(CommandSourceStack source) {
        List<ServerPlayer> all = source.getServer().getPlayerList().getPlayers();
        if (playerName != null) {
            ServerPlayer p = source.getServer().getPlayerList().getPlayerByName(playerName);
            return p == null ? List.of() : List.of(p);
        }
        if (entityUUID != null) {
            ServerPlayer p = source.getServer().getPlayerList().getPlayer(entityUUID);
            return p == null ? List.of() : List.of(p);
        }
        List<ServerPlayer> out = new ArrayList<>();
        switch (type) {
            case 's' -> {
                if (source.getEntity() instanceof ServerPlayer p) out.add(p);
            }
            case 'p' -> {
                Vec3 at = source.getPosition();
                all.stream().min(Comparator.comparingDouble(p -> p.position().distanceToSqr(at))).ifPresent(out::add);
            }
            case 'r' -> {
                out.addAll(all);
                Collections.shuffle(out, new java.util.Random(source.getLevel().getRandom().nextLong()));
            }
            default -> out.addAll(all);
        }
        return out.size() > maxResults ? List.copyOf(out.subList(0, maxResults)) : out;
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> players = findPlayers(source);
        if (players.size() != 1) throw EntityArgument.NO_PLAYERS_FOUND.create();
        return players.get(0);
    }
}
