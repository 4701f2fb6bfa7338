// Stand-in for Minecraft 1.21.1: MerchantOffer, one trade: costs, result and uses.
package net.minecraft.world.item.trading;

import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class MerchantOffer {
    private final ItemCost baseCostA;
    private final Optional<ItemCost> costB;
    private final ItemStack result;
    private int uses;
    private final int maxUses;
    private boolean rewardExp = true;
    private int specialPriceDiff;
    private int demand;
    private final float priceMultiplier;
    private final int xp;

    public MerchantOffer(ItemCost baseCostA, ItemStack result, int maxUses, int xp, float priceMultiplier) {
        this(baseCostA, Optional.empty(), result, maxUses, xp, priceMultiplier);
    }

    public MerchantOffer(ItemCost baseCostA, Optional<ItemCost> costB, ItemStack result, int maxUses, int xp, float priceMultiplier) {
        this(baseCostA, costB, result, 0, maxUses, xp, priceMultiplier);
    }

    public MerchantOffer(ItemCost baseCostA, Optional<ItemCost> costB, ItemStack result, int uses, int maxUses, int xp, float priceMultiplier) {
        this(baseCostA, costB, result, uses, maxUses, xp, priceMultiplier, 0);
    }

    public MerchantOffer(ItemCost baseCostA, Optional<ItemCost> costB, ItemStack result, int uses, int maxUses, int xp,
                         float priceMultiplier, int demand) {
        this.baseCostA = baseCostA;
        this.costB = costB;
        this.result = result;
        this.uses = uses;
        this.maxUses = maxUses;
        this.xp = xp;
        this.priceMultiplier = priceMultiplier;
        this.demand = demand;
    }

    /** Cost A with demand and special price applied (clamped to 1..max stack size). */
    public ItemStack getCostA() {
        ItemStack stack = baseCostA.itemStack();
        int base = stack.getCount();
        int demandDiff = Math.max(0, (int) Math.floor(base * demand * priceMultiplier));
        stack.setCount(Math.max(1, Math.min(base + demandDiff + specialPriceDiff, stack.getMaxStackSize())));
        return stack;
    }

    public ItemStack getCostB() {
        return costB.map(ItemCost::itemStack).orElse(ItemStack.EMPTY);
    }

    public ItemStack getResult() {
        return result;
    }

    public ItemStack assemble() {
        return result.copy();
    }

    public int getUses() {
        return uses;
    }

    /**
     * Uses only ever rise here, and demand is fixed at construction. This stub has no counterpart
     * to vanilla's resetUses or updateDemand, so a restock never clears isOutOfStock.
     */
    public void increaseUses() {
        uses++;
    }

    public int getXp() {
        return xp;
    }

    public boolean isOutOfStock() {
        return uses >= maxUses;
    }

    /** True when the two payment stacks cover the costs. */
    public boolean satisfiedBy(ItemStack a, ItemStack b) {
        if (!baseCostA.test(a) || a.getCount() < getCostA().getCount()) return false;
        if (costB.isEmpty()) return b.isEmpty();
        return costB.get().test(b) && b.getCount() >= costB.get().count();
    }

    /** Removes the costs from the payment stacks; false when they do not cover them. */
    public boolean take(ItemStack a, ItemStack b) {
        if (!satisfiedBy(a, b)) return false;
        a.shrink(getCostA().getCount());
        if (costB.isPresent()) b.shrink(costB.get().count());
        return true;
    }

    public MerchantOffer copy() {
        MerchantOffer copy = new MerchantOffer(baseCostA, costB, result.copy(), uses, maxUses, xp, priceMultiplier, demand);
        copy.specialPriceDiff = specialPriceDiff;
        copy.rewardExp = rewardExp;
        return copy;
    }

    public CompoundTag save(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.put("buy", saveCost(baseCostA));
        costB.ifPresent(c -> tag.put("buyB", saveCost(c)));
        tag.put("sell", result.saveOptional(registries));
        tag.putInt("uses", uses);
        tag.putInt("maxUses", maxUses);
        tag.putBoolean("rewardExp", rewardExp);
        tag.putInt("xp", xp);
        tag.putFloat("priceMultiplier", priceMultiplier);
        tag.putInt("specialPrice", specialPriceDiff);
        tag.putInt("demand", demand);
        return tag;
    }

    public static MerchantOffer load(HolderLookup.Provider registries, CompoundTag tag) {
        MerchantOffer offer = new MerchantOffer(loadCost(tag.getCompound("buy")),
                tag.contains("buyB") ? Optional.of(loadCost(tag.getCompound("buyB"))) : Optional.empty(),
                ItemStack.parseOptional(registries, tag.getCompound("sell")), tag.getInt("uses"), tag.getInt("maxUses"),
                tag.getInt("xp"), tag.getFloat("priceMultiplier"), tag.getInt("demand"));
        offer.rewardExp = tag.getBoolean("rewardExp");
        offer.specialPriceDiff = tag.getInt("specialPrice");
        return offer;
    }

    private static CompoundTag saveCost(ItemCost cost) {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", cost.item().getRegisteredName());
        tag.putInt("count", cost.count());
        return tag;
    }

    private static ItemCost loadCost(CompoundTag tag) {
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.tryParse(tag.getString("id")));
        return new ItemCost(item, Math.max(1, tag.getInt("count")));
    }
}
