// Stand-in for Minecraft 1.21.1: HeadedModel, a model with a head part (for head-item layers).
package net.minecraft.client.model;

/**
 * Lacks the game's getHead().
 */
public interface HeadedModel {
}
