package com.alvovik.util;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** The live stacks a player carries in hand reach: main inventory, then off-hand. */
public final class Carried {

    private Carried() {
    }

    /** The stacks themselves, not copies, so callers may shrink them. */
    public static Iterable<ItemStack> stacks(Player player) {
        Inventory inv = player.getInventory();
        // A new list holding the inventory's own stacks. Adding to the list changes nothing;
        // shrinking a stack in it changes the inventory. Armour is left out.
        List<ItemStack> out = new ArrayList<>(inv.items);
        out.addAll(inv.offhand);
        return out;
    }
}
