// Stand-in for Minecraft 1.21.1: EntityHitResult, a hit on an entity.
package net.minecraft.world.phys;

import net.minecraft.world.entity.Entity;

public class EntityHitResult extends HitResult {
    public EntityHitResult(Entity entity) {
        this(entity, entity.position());
    }

    public EntityHitResult(Entity entity, Vec3 location) {
        // The entity is dropped; Minecraft keeps it for getEntity().
        super(location);
    }

    @Override
    public Type getType() {
        return Type.ENTITY;
    }
}
