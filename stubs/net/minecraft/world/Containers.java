// Stand-in for Minecraft 1.21.1: Containers, dropping container contents into the world as item entities.
package net.minecraft.world;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class Containers {
    private Containers() {
    }

    /** Spawns the stack (in pieces of at most its max stack size) as item entities; the stack is emptied. */
    public static void dropItemStack(Level level, double x, double y, double z, ItemStack stack) {
        while (!stack.isEmpty()) {
            // Minecraft uses random piece sizes, offsets and motion.
            ItemStack part = stack.split(Math.max(1, stack.getMaxStackSize()));
            ItemEntity entity = new ItemEntity(level, x, y, z, part);
            entity.setDefaultPickUpDelay();
            level.addFreshEntity(entity);
        }
    }
}
