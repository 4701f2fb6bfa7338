/*
 * Registers the menu types for the display case and shop register screens.
 */
package com.alvovik.registry;

import com.alvovik.shop.DisplayCaseMenu;
import com.alvovik.shop.ShopRegisterMenu;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModMenus {
    private ModMenus() {}

    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "alvovik");

    /**
     * IMenuTypeExtension.create lets the client build the menu through fromNetwork from the window
     * id, inventory and the extra buffer the server sends when opening, so both sides must write
     * and read that buffer in the same order.
     */
    public static final Supplier<MenuType<DisplayCaseMenu>> DISPLAY_CASE =
            MENUS.register("display_case",
                    () -> IMenuTypeExtension.create(DisplayCaseMenu::fromNetwork));

    public static final Supplier<MenuType<ShopRegisterMenu>> SHOP_REGISTER =
            MENUS.register("shop_register",
                    () -> IMenuTypeExtension.create(ShopRegisterMenu::fromNetwork));
}
