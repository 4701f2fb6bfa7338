/*
 * Builds the mod's single creative tab, titled from the itemGroup.alvovik translation key and
 * shown with a gold coin icon. Its contents are accepted in the order below, which is the order
 * players see, and each item holder is read only when the tab fills, after items are registered.
 */
package com.alvovik.registry;

import com.alvovik.shop.ShopMaterial;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.DyeColor;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModCreativeTabs {
    private ModCreativeTabs() {}

    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "alvovik");

    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MAIN =
            TABS.register("main", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.alvovik"))
                    .icon(() -> ModItems.GOLD_COIN.get().getDefaultInstance())
                    .displayItems((params, output) -> {
                        output.accept(ModItems.BOUNTY_BOARD.get());
                        output.accept(ModItems.QUEST_BOARD.get());
                        output.accept(ModItems.BANK_COUNTER.get());
                        output.accept(ModItems.ATM.get());
                        // One display case per ShopMaterial, in enum order, all carrying red,
                        // which matches the block's default colour; no other colour appears in the
                        // tab.
                        for (ShopMaterial m : ShopMaterial.values()) {
                            output.accept(m.stack(ModItems.DISPLAY_CASE.get(), DyeColor.RED));
                        }
                        // Shop Register in each material, without a colour.
                        for (ShopMaterial m : ShopMaterial.values()) {
                            output.accept(m.stack(ModItems.SHOP_REGISTER.get(), null));
                        }
                        output.accept(ModItems.QUEST_JOURNAL.get());
                        output.accept(ModItems.QUEST_SCROLL.get());
                        output.accept(ModItems.COIN_POUCH.get());
                        output.accept(ModItems.COPPER_COIN.get());
                        output.accept(ModItems.SILVER_COIN.get());
                        output.accept(ModItems.GOLD_COIN.get());
                        output.accept(ModItems.PLATINUM_COIN.get());
                        output.accept(ModItems.ADMIN_STICK.get());
                    })
                    .build());
}
