// Stand-in for Minecraft 1.21.1: VillagerModel, the villager body model.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;

public class VillagerModel<T extends Entity> extends EntityModel<T> implements HeadedModel {
    private final ModelPart root;

    public VillagerModel(ModelPart root) {
        this.root = root;
    }

    public ModelPart root() {
        return root;
    }

    @Override
    public ModelPart getHead() {
        return root;
    }
}
