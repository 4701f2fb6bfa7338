// Stand-in for Minecraft 1.21.1: CommandSource, where a command's feedback goes (a player, the console ...).
package net.minecraft.commands;

import java.util.function.Consumer;
import net.minecraft.network.chat.Component;

public interface CommandSource {
    CommandSource NULL = new CommandSource() {
        @Override public void sendSystemMessage(Component message) {}
        @Override public boolean acceptsSuccess() { return false; }
        @Override public boolean acceptsFailure() { return false; }
        @Override public boolean shouldInformAdmins() { return false; }
    };

    void sendSystemMessage(Component message);

    boolean acceptsSuccess();

    boolean acceptsFailure();

    boolean shouldInformAdmins();

    /** A source that hands every message to {@code sink} (the server console, a player's chat ...). */
    static CommandSource of(Consumer<Component> sink) {
        return new CommandSource() {
            @Override public void sendSystemMessage(Component message) { sink.accept(message); }
            @Override public boolean acceptsSuccess() { return true; }
            @Override public boolean acceptsFailure() { return true; }
            @Override public boolean shouldInformAdmins() { return true; }
        };
    }
}
