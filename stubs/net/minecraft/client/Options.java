// Stand-in for Minecraft 1.21.1: Options, the client settings the mod reads and the key mappings.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

/**
 * keyMappings is a growable list here, while Minecraft keeps an array.
 */
public class Options {
    /** F1: the HUD is hidden. */
    public boolean hideGui;
    /** F3+H: tooltips show ids and advanced details. */
    public boolean advancedItemTooltips;
    /** Key mappings registered through RegisterKeyMappingsEvent. */
    public final List<KeyMapping> keyMappings = new ArrayList<>();
}
