// Stand-in for Minecraft 1.21.1: VillagerData, the type, profession and level of a villager.
package net.minecraft.world.entity.npc;

public record VillagerData(VillagerType type, VillagerProfession profession, int level) {
    public static final int MIN_VILLAGER_LEVEL = 1;

    public VillagerData {
        level = Math.max(MIN_VILLAGER_LEVEL, level);
    }

    public VillagerType getType() {
        return type;
    }

    public VillagerProfession getProfession() {
        return profession;
    }

    public int getLevel() {
        return level;
    }
}
