package com.alvovik.util;

import java.util.function.Consumer;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

import top.theillusivec4.curios.api.CuriosApi;

/**
 * The Curios bridge, isolated so Curios stays an optional dependency: nothing
 * here is touched unless the caller has first checked that it is loaded — this
 * class's methods load {@code CuriosApi}, which is absent otherwise.
 */
final class CuriosSlots {

    private CuriosSlots() {
    }

    /**
     * Visits every equipped Curios slot, including empty ones, so the action must accept empty
     * stacks. Nothing is visited when the player has no Curios inventory.
     */
    static void forEach(Player player, Consumer<ItemStack> action) {
        CuriosApi.getCuriosInventory(player).ifPresent(curios -> {
            IItemHandlerModifiable worn = curios.getEquippedCurios();
            // The slot count is read on each pass rather than cached.
            for (int i = 0; i < worn.getSlots(); i++) {
                action.accept(worn.getStackInSlot(i));
            }
        });
    }
}
