// Stand-in for Minecraft 1.21.1: SoundType, a block's sound set (sounds are no-ops; only volume and pitch are kept).
package net.minecraft.world.level.block;

public class SoundType {
    public static final SoundType WOOD = new SoundType(1.0F, 1.0F);
    public static final SoundType GRAVEL = new SoundType(1.0F, 1.0F);
    public static final SoundType GRASS = new SoundType(1.0F, 1.0F);
    public static final SoundType STONE = new SoundType(1.0F, 1.0F);
    public static final SoundType METAL = new SoundType(1.0F, 1.5F);
    public static final SoundType GLASS = new SoundType(1.0F, 1.0F);
    public static final SoundType WOOL = new SoundType(1.0F, 1.0F);
    public static final SoundType SAND = new SoundType(1.0F, 1.0F);
    public static final SoundType SNOW = new SoundType(1.0F, 1.0F);
    public static final SoundType LANTERN = new SoundType(1.0F, 1.0F);
    public static final SoundType CHAIN = new SoundType(1.0F, 1.0F);
    public static final SoundType BAMBOO_WOOD = new SoundType(1.0F, 1.0F);
    public static final SoundType NETHER_WOOD = new SoundType(1.0F, 1.0F);

    /**
     * Neither value is stored, unlike the game's SoundType, which keeps volume, pitch and its five
     * sound events and returns them through getters.
     */
    public SoundType(float volume, float pitch) {
    }
}
