// Stand-in for Minecraft 1.21.1: MerchantOffers, the list of offers of a merchant.
package net.minecraft.world.item.trading;

import java.util.ArrayList;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

public class MerchantOffers extends ArrayList<MerchantOffer> {
    public MerchantOffers() {
    }

    private MerchantOffers(int size) {
        super(size);
    }

    /** The offer at index if the payment satisfies it, else the first offer it satisfies. */
    @Nullable
    public MerchantOffer getRecipeFor(ItemStack a, ItemStack b, int index) {
        if (index > 0 && index < size()) {
            MerchantOffer offer = get(index);
            return offer.satisfiedBy(a, b) ? offer : null;
        }
        for (MerchantOffer offer : this) {
            if (offer.satisfiedBy(a, b)) return offer;
        }
        return null;
    }

    public MerchantOffers copy() {
        MerchantOffers copy = new MerchantOffers(size());
        for (MerchantOffer offer : this) copy.add(offer.copy());
        return copy;
    }

    public ListTag save(HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (MerchantOffer offer : this) list.add(offer.save(registries));
        return list;
    }

    public static MerchantOffers load(HolderLookup.Provider registries, ListTag list) {
        MerchantOffers offers = new MerchantOffers();
        for (int i = 0; i < list.size(); i++) offers.add(MerchantOffer.load(registries, list.getCompound(i)));
        return offers;
    }
}
