// Stand-in for Minecraft 1.21.1: InteractionHand, the hand a player acts with.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
