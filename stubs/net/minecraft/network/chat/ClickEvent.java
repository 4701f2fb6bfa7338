// Stand-in for Minecraft 1.21.1: ClickEvent, what clicking a piece of chat text does.
package net.minecraft.network.chat;

import java.util.Objects;

import javax.annotation.Nullable;

public class ClickEvent {
    private final Action action;
    private final String value;

    public ClickEvent(Action action, String value) {
        this.action = action;
        this.value = value;
    }

    public Action getAction() {
        return action;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ClickEvent c && c.action == action && Objects.equals(c.value, value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(action, value);
    }

    @Override
    public String toString() {
        return "ClickEvent{action=" + action + ", value='" + value + "'}";
    }

    public enum Action {
        OPEN_URL("open_url"),
        OPEN_FILE("open_file"),
        RUN_COMMAND("run_command"),
        SUGGEST_COMMAND("suggest_command"),
        CHANGE_PAGE("change_page"),
        COPY_TO_CLIPBOARD("copy_to_clipboard");

        private final String name;

        Action(String name) {
            this.name = name;
        }

        public String getSerializedName() {
            return name;
        }

        @Nullable
        public static Action byName(String name) {
            for (Action a : values()) {
                if (a.name.equals(name)) {
                    return a;
                }
            }
            return null;
        }
    }
}
