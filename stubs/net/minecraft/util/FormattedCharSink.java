// Stand-in for Minecraft 1.21.1: FormattedCharSink, receives styled code points one at a time.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSink {
    /** False stops the walk. */
    boolean accept(int index, Style style, int codePoint);
}
