// Stand-in for Minecraft 1.21.1: ItemInHandRenderer, draws held items (nowhere here).
package net.minecraft.client.renderer;

public class ItemInHandRenderer {
}
