// Stand-in for NeoForge 21.1: TradeWithVillagerEvent, a player completed a trade with a villager.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.MerchantOffer;

public class TradeWithVillagerEvent extends PlayerEvent {
    private final AbstractVillager villager;

    public TradeWithVillagerEvent(Player player, MerchantOffer offer, AbstractVillager villager) {
        super(player);
        // Ignores offer; NeoForge has getMerchantOffer.
        this.villager = villager;
    }

    public AbstractVillager getAbstractVillager() { return villager; }
}
