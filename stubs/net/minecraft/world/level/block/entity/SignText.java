// Stand-in for Minecraft 1.21.1: SignText, the four lines, colour and glow of one sign side.
package net.minecraft.world.level.block.entity;

import java.util.Arrays;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;

public class SignText {
    public static final int LINES = 4;
    private final Component[] messages;
    private final DyeColor color;
    private final boolean hasGlowingText;

    public SignText() {
        this(emptyMessages(), DyeColor.BLACK, false);
    }

    public SignText(Component[] messages, DyeColor color, boolean glowing) {
        this.messages = messages.clone();
        this.color = color;
        this.hasGlowingText = glowing;
    }

    private static Component[] emptyMessages() {
        Component[] m = new Component[LINES];
        Arrays.fill(m, Component.empty());
        return m;
    }

    public Component getMessage(int line, boolean filtered) {
        // The filtered flag is ignored; the game's SignText keeps a separate filtered copy of each
        // line and returns it when the flag is true.
        return messages[line];
    }

    public Component[] getMessages(boolean filtered) {
        return messages.clone();
    }

    public SignText setMessage(int line, Component message) {
        Component[] m = messages.clone();
        m[line] = message;
        return new SignText(m, color, hasGlowingText);
    }

    public DyeColor getColor() {
        return color;
    }

    public SignText setColor(DyeColor c) {
        return new SignText(messages, c, hasGlowingText);
    }

    public boolean hasGlowingText() {
        return hasGlowingText;
    }

    public SignText setHasGlowingText(boolean glowing) {
        return new SignText(messages, color, glowing);
    }
}
