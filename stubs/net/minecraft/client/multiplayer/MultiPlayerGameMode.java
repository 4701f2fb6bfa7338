// Stand-in for Minecraft 1.21.1: MultiPlayerGameMode, the client's actions on the server; here menu clicks applied to the server menu.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;
    private final ServerPlayer serverPlayer;

    public MultiPlayerGameMode(Minecraft minecraft, ServerPlayer serverPlayer) {
        this.minecraft = minecraft;
        this.serverPlayer = serverPlayer;
    }

    /** A slot click: applied to the server menu (as the server would on the click packet), then mirrored to the client menu. */
    public void handleInventoryMouseClick(int containerId, int slotId, int button, ClickType type, Player player) {
        // The click runs on the server menu first. The game's client runs it on its own menu and
        // sends the changes.
        AbstractContainerMenu menu = serverPlayer.containerMenu;
        if (menu.containerId == containerId && menu.stillValid(serverPlayer)
                && (slotId == AbstractContainerMenu.SLOT_CLICKED_OUTSIDE || slotId >= 0 && slotId < menu.slots.size())) {
            menu.clicked(slotId, button, type, serverPlayer);
            menu.broadcastChanges();
        }
        syncMenu();
    }

    /** A menu button press: the server menu's clickMenuButton. */
    public void handleInventoryButtonClick(int containerId, int buttonId) {
        AbstractContainerMenu menu = serverPlayer.containerMenu;
        if (menu.containerId == containerId && menu.stillValid(serverPlayer)
                && menu.clickMenuButton(serverPlayer, buttonId)) {
            menu.broadcastChanges();
        }
        syncMenu();
    }

    /** An offer picked on the trading screen (the select-trade packet): the server menu moves its payment into the payment slots. */
    public void handleSelectTrade(int containerId, int index) {
        if (serverPlayer.containerMenu instanceof MerchantMenu menu && menu.containerId == containerId && menu.stillValid(serverPlayer)) {
            menu.setSelectionHint(index);
            menu.tryMoveItems(index);
        }
        syncMenu();
    }

    /**
     * Brings the client menu in line with the server menu: slot contents, the carried stack and the data
     * slots, as the server's sync packets would. Closes the client side when the server closed the menu.
     */
    public void syncMenu() {
        LocalPlayer player = minecraft.player;
        if (player == null || player.containerMenu == player.inventoryMenu) {
            return;
        }
        AbstractContainerMenu client = player.containerMenu;
        AbstractContainerMenu server = serverPlayer.containerMenu;
        if (server.containerId != client.containerId) {
            player.clientSideCloseContainer();
            return;
        }
        int n = Math.min(client.slots.size(), server.slots.size());
        for (int i = 0; i < n; i++) {
            ItemStack s = server.slots.get(i).getItem();
            if (!ItemStack.matches(client.slots.get(i).getItem(), s)) {
                client.slots.get(i).set(s.copy());
            }
        }
        client.setCarried(server.getCarried().copy());
        int n2 = Math.min(client.getDataSlotCount(), server.getDataSlotCount());
        for (int i = 0; i < n2; i++) {
            client.setData(i, server.getDataValue(i));
        }
    }
}
