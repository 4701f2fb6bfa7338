// Stand-in for NeoForge 21.1: ItemFishedEvent, a player reels in items; cancelling discards them.
package net.neoforged.neoforge.event.entity.player;

import java.util.List;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.ICancellableEvent;

public class ItemFishedEvent extends PlayerEvent implements ICancellableEvent {
    private final List<ItemStack> stacks;

    public ItemFishedEvent(Player player, List<ItemStack> stacks, int rodDamage) {
        super(player);
        // Ignores rodDamage, which NeoForge exposes.
        this.stacks = stacks;
    }

    public List<ItemStack> getDrops() { return stacks; }
}
