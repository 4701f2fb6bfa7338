// Stand-in for Minecraft 1.21.1: ClientPacketListener, the client's connection: registries and the online player list.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.trading.MerchantOffers;
import net.neoforged.neoforge.network.IContainerFactory;

public class ClientPacketListener {
    private final Minecraft minecraft;
    private final MinecraftServer server;

    public ClientPacketListener(Minecraft minecraft, MinecraftServer server) {
        this.minecraft = minecraft;
        this.server = server;
    }

    /** The registries the server sent; one shared instance here. */
    public RegistryAccess registryAccess() {
        return server.registryAccess();
    }

    /** The tab list: every player on the server. */
    public Collection<PlayerInfo> getOnlinePlayers() {
        // This builds new entries from the server's list on each call; the game keeps entries from
        // player-info packets.
        List<PlayerInfo> out = new ArrayList<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            out.add(new PlayerInfo(p.getGameProfile()));
        }
        return out;
    }

    /**
     * The server opened a menu for this client: builds the client menu through the type's factory (reading the
     * extra data the server wrote, if any), opens the screen registered for the type, then fills the client
     * menu from the server menu. False when the type has no screen (the real client only logs that).
     */
    public boolean handleOpenScreen(AbstractContainerMenu serverMenu, Component title,
                                    @Nullable RegistryFriendlyByteBuf extraData) {
        LocalPlayer player = minecraft.player;
        if (player == null) {
            return false;
        }
        MenuType<?> type = serverMenu.getType();
        AbstractContainerMenu clientMenu = extraData != null && type.constructor() instanceof IContainerFactory<?> f
                ? f.create(serverMenu.containerId, player.getInventory(), extraData)
                : type.create(serverMenu.containerId, player.getInventory());
        if (!MenuScreens.open(type, clientMenu, title)) {
            return false;
        }
        minecraft.gameMode.syncMenu();
        return true;
    }

    /** The server closed the menu with this id: the client closes its side and the screen. */
    public void handleContainerClose(int containerId) {
        LocalPlayer player = minecraft.player;
        if (player != null && player.containerMenu != player.inventoryMenu
                && player.containerMenu.containerId == containerId) {
            player.clientSideCloseContainer();
        }
    }

    /** Host: a ServerPlayer.MenuListener delivering the local client's menu opens and closes here. */
    public static ServerPlayer.MenuListener menuListener() {
        return new ServerPlayer.MenuListener() {
            @Override
            public void opened(ServerPlayer player, AbstractContainerMenu menu, Component title,
                               @Nullable RegistryFriendlyByteBuf extraData) {
                Minecraft mc = Minecraft.getInstance();
                if (mc.player != null && mc.player.serverPlayer() == player && mc.getConnection() != null) {
                    mc.getConnection().handleOpenScreen(menu, title, extraData);
                }
            }

            @Override
            public void closed(ServerPlayer player, AbstractContainerMenu menu) {
                Minecraft mc = Minecraft.getInstance();
                if (mc.player != null && mc.player.serverPlayer() == player && mc.getConnection() != null) {
                    mc.getConnection().handleContainerClose(menu.containerId);
                }
            }

            /** The offers of the merchant menu just opened (or just traded with), as the client receives them. */
            @Override
            public void merchantOffers(ServerPlayer player, int containerId, MerchantOffers offers, int villagerLevel, int villagerXp) {
                Minecraft mc = Minecraft.getInstance();
                if (mc.player != null && mc.player.serverPlayer() == player && mc.player.containerMenu instanceof MerchantMenu menu
                        && menu.containerId == containerId) {
                    // Level and XP are ignored here, but the game also sets them on the menu.
                    menu.setOffers(offers.copy());
                }
            }
        };
    }
}
