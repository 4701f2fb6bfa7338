// Stand-in for Minecraft 1.21.1: MenuType, a registered kind of menu with the factory that builds its client menu.
package net.minecraft.world.inventory;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

public class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<MerchantMenu> MERCHANT = register("merchant", MerchantMenu::new);

    private final MenuSupplier<T> constructor;

    /**
     * Unlike the game's constructor, this takes no required feature flags.
     */
    public MenuType(MenuSupplier<T> constructor) {
        this.constructor = constructor;
    }

    private static <T extends AbstractContainerMenu> MenuType<T> register(String id, MenuSupplier<T> factory) {
        return Registry.register(BuiltInRegistries.MENU, ResourceLocation.withDefaultNamespace(id), new MenuType<>(factory));
    }

    /** The factory (NeoForge's IContainerFactory for menus with extra data). */
    public MenuSupplier<T> constructor() {
        return constructor;
    }

    public T create(int containerId, Inventory inventory) {
        return constructor.create(containerId, inventory);
    }

    @Override
    public String toString() {
        return BuiltInRegistries.MENU.getResourceKey(this).map(k -> k.location().toString()).orElse("MenuType[unregistered]");
    }

    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int containerId, Inventory inventory);
    }
}
