// Stand-in for Minecraft 1.21.1: ServerPlayerGameMode, a server player's game mode (and the abilities it gives).
package net.minecraft.server.level;

import javax.annotation.Nullable;

import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    /** Sets the mode and the abilities it gives; false when it was already that mode. */
    public boolean changeGameModeForPlayer(GameType type) {
        if (type == gameModeForPlayer) return false;
        gameModeForPlayer = type;
        Abilities abilities = player.getAbilities();
        abilities.instabuild = type == GameType.CREATIVE;
        abilities.mayfly = type == GameType.CREATIVE || type == GameType.SPECTATOR;
        abilities.invulnerable = abilities.mayfly;
        abilities.flying = type == GameType.SPECTATOR || type == GameType.CREATIVE && abilities.flying;
        abilities.mayBuild = !type.isBlockPlacingRestricted();
        return true;
    }

    public GameType getGameModeForPlayer() {
        return gameModeForPlayer;
    }

    public boolean isSurvival() {
        return gameModeForPlayer.isSurvival();
    }
}
