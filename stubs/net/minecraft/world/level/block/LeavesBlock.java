// Stand-in for Minecraft 1.21.1: LeavesBlock, tree leaves (ignored by the no-leaves heightmap).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Has no distance, persistent or waterlogged state, unlike Minecraft's leaves.
 */
public class LeavesBlock extends Block {
    public LeavesBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
