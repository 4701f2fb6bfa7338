// Stand-in for Minecraft 1.21.1: LocalPlayer, the client's own player; shares UUID, name, position and the very Inventory of its ServerPlayer.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class LocalPlayer extends AbstractClientPlayer {
    private final Minecraft minecraft;
    private final ServerPlayer serverPlayer;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ServerPlayer serverPlayer) {
        super(level, serverPlayer.getGameProfile());
        this.minecraft = minecraft;
        this.serverPlayer = serverPlayer;
        setId(serverPlayer.getId());
        setUUID(serverPlayer.getUUID());
        // This is the server player's Inventory object itself; in the game the client holds its
        // own.
        shareInventory(serverPlayer.getInventory());
        syncFromServer();
    }

    /** The server-side player this client plays as. */
    public ServerPlayer serverPlayer() {
        return serverPlayer;
    }

    /** Copies position and rotation from the server player (as the server's movement packets would). */
    public void syncFromServer() {
        setPos(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ());
        setYRot(serverPlayer.getYRot());
        setXRot(serverPlayer.getXRot());
        setYHeadRot(serverPlayer.getYHeadRot());
    }

    public void setClientLevel(ClientLevel level) {
        setLevel(level);
    }

    /** Permission level as the server told the client. */
    public boolean hasPermissions(int level) {
        return serverPlayer.hasPermissions(level);
    }

    @Override
    public boolean isCreative() {
        return serverPlayer.isCreative();
    }

    @Override
    public boolean isSpectator() {
        return serverPlayer.isSpectator();
    }

    /** Chat or action bar on this client: the same player's received messages. */
    @Override
    public void displayClientMessage(Component message, boolean overlay) {
        serverPlayer.displayClientMessage(message, overlay);
    }

    @Override
    public void sendSystemMessage(Component message) {
        serverPlayer.sendSystemMessage(message);
    }

    /** The client closes its menu: the server closes its side, then the client's. */
    @Override
    public void closeContainer() {
        if (serverPlayer.containerMenu != serverPlayer.inventoryMenu) {
            serverPlayer.closeContainer();
        }
        clientSideCloseContainer();
    }

    /** Closes the menu on this side only (also when the server closed it). */
    public void clientSideCloseContainer() {
        super.closeContainer();
        minecraft.setScreen(null);
    }
}
