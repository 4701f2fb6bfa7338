// Stand-in for Minecraft 1.21.1: OwnableEntity, an entity that can have an owner (tamed pets).
package net.minecraft.world.entity;

import javax.annotation.Nullable;

public interface OwnableEntity {
    @Nullable
    LivingEntity getOwner();
}
