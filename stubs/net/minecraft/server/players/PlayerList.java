// Stand-in for Minecraft 1.21.1: PlayerList, the players online and the operators with their levels.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, Integer> ops = new HashMap<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /** Logs a player in: into the list and into its level (the host posts the login event). */
    public void placeNewPlayer(ServerPlayer player) {
        // No saved data is loaded and no join message is sent, unlike the game.
        if (players.contains(player)) return;
        players.add(player);
        if (player.level() instanceof ServerLevel level) level.addNewPlayer(player);
    }

    /** Logs a player out: out of the list and out of its level. */
    public void remove(ServerPlayer player) {
        // The player's data is not saved first, unlike the game.
        players.remove(player);
        if (player.level() instanceof ServerLevel level) level.removeEntity(player);
    }

    public List<ServerPlayer> getPlayers() {
        return List.copyOf(players);
    }

    @Nullable
    public ServerPlayer getPlayer(UUID uuid) {
        for (ServerPlayer p : players) if (p.getUUID().equals(uuid)) return p;
        return null;
    }

    @Nullable
    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getGameProfile().getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public int getPlayerCount() {
        return players.size();
    }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        server.sendSystemMessage(message);
        for (ServerPlayer p : getPlayers()) p.sendSystemMessage(message, overlay);
    }

    // ---- operators ----

    public void op(GameProfile profile, int level) {
        ops.put(profile.getId(), level);
    }

    public void deop(GameProfile profile) {
        ops.remove(profile.getId());
    }

    /** The op level of a player, 0 when not an operator. */
    public int getOpLevel(UUID uuid) {
        return ops.getOrDefault(uuid, 0);
    }
}
