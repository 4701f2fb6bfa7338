// Stand-in for Minecraft 1.21.1: CollisionContext, who asks for a shape (unused detail here).
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
    CollisionContext EMPTY = new CollisionContext() {};

    static CollisionContext empty() {
        return EMPTY;
    }
}
