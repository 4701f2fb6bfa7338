// Stand-in for Minecraft 1.21.1: Enchantment, a data-driven enchantment: weight, levels, costs and the kind of item it goes on.
package net.minecraft.world.item.enchantment;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * slots names the items it applies to: sword, digger, armor, head, chest, legs, feet, bow,
 * crossbow, trident, fishing, mace or durability (anything damageable). Treasure ones are not
 * rolled by enchanting.
 */
public record Enchantment(Component description, int weight, int maxLevel, int minBase, int minPerLevel, int maxSpan,
                          String slots, boolean treasure, boolean curse) {
    public int getMaxLevel() {
        return maxLevel;
    }

    public int getMinLevel() {
        return 1;
    }

    public int getWeight() {
        return weight;
    }

    public int getMinCost(int level) {
        return minBase + (level - 1) * minPerLevel;
    }

    public int getMaxCost(int level) {
        return getMinCost(level) + maxSpan;
    }

    /** "Sharpness III": the description plus the level numeral when the enchantment has more than one level. */
    public static Component getFullname(Holder<Enchantment> enchantment, int level) {
        MutableComponent name = enchantment.value().description().copy();
        if (enchantment.value().curse()) name.withStyle(ChatFormatting.RED);
        else name.withStyle(ChatFormatting.GRAY);
        if (level != 1 || enchantment.value().getMaxLevel() != 1) {
            name.append(" ").append(Component.translatable("enchantment.level." + level));
        }
        return name;
    }
}
