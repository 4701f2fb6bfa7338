/*
 * Gathers the item-handler capabilities of a player's carried stacks into a fresh list. of walks
 * the main inventory, off-hand and armour in that order, then the equipped Curios slots only when
 * that mod is loaded; add filters each stack.
 */
package com.alvovik.util;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * The item handlers of every stack a player is carrying — main inventory,
 * off-hand, armour, and (if Curios is present) the equipped Curios slots.
 */
public final class CarriedContainers {

    private CarriedContainers() {
    }

    public static List<IItemHandler> of(Player player) {
        List<IItemHandler> out = new ArrayList<>();
        Inventory inv = player.getInventory();
        // Handlers appear in the result in this list order, so callers see inventory containers
        // before off-hand and armour ones.
        for (List<ItemStack> list : List.of(inv.items, inv.offhand, inv.armor)) {
            for (ItemStack stack : list) {
                add(out, stack);
            }
        }
        if (ModList.get().isLoaded("curios")) {
            CuriosSlots.forEach(player, stack -> add(out, stack));
        }
        return out;
    }

    private static void add(List<IItemHandler> out, ItemStack stack) {
        // Empty stacks are skipped before any capability lookup.
        if (stack.isEmpty()) {
            return;
        }
        // A stack with no item handler yields null and is left out.
        IItemHandler contents = stack.getCapability(Capabilities.ItemHandler.ITEM);
        if (contents != null) {
            out.add(contents);
        }
    }
}
