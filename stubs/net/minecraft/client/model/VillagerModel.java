// Stand-in for Minecraft 1.21.1: VillagerModel, the villager body model.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;

public class VillagerModel<T extends Entity> extends EntityModel<T> implements HeadedModel {
    /**
     * Root part ignored.
     */
    public VillagerModel(ModelPart root) {
    }
}
