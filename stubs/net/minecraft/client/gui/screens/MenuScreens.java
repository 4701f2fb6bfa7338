// Stand-in for Minecraft 1.21.1: MenuScreens, the screen constructor for each menu type; opens the screen of a client menu.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.client.gui.screens.inventory.MerchantScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public final class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    static { // the game's own screens
        register(MenuType.MERCHANT, MerchantScreen::new);
    }

    private MenuScreens() {
    }

    public static <M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>> void register(
            MenuType<? extends M> type, ScreenConstructor<M, U> factory) {
        if (SCREENS.put(type, factory) != null) {
            throw new IllegalStateException("Duplicate attempt to register a screen for " + type);
        }
    }

    /**
     * Opens the screen registered for the menu's type over a client menu already built, making it the
     * local player's open menu. False when no screen is registered for the type.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static boolean open(MenuType<?> type, AbstractContainerMenu menu, Component title) {
        ScreenConstructor factory = SCREENS.get(type);
        Minecraft mc = Minecraft.getInstance();
        if (factory == null || mc.player == null) {
            return false;
        }
        // The game's MenuScreens builds the menu from the type and a container id, while this stub
        // uses the caller's menu as given.
        mc.player.containerMenu = menu;
        mc.setScreen(factory.create(menu, mc.player.getInventory(), title));
        return true;
    }

    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> {
        U create(T menu, Inventory inventory, Component title);
    }
}
