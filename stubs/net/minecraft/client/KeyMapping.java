// Stand-in for Minecraft 1.21.1: KeyMapping, a named key binding with a queue of clicks.
package net.minecraft.client;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.platform.InputConstants;

import net.neoforged.neoforge.client.settings.IKeyConflictContext;

public class KeyMapping implements Comparable<KeyMapping> {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

    private final String name;
    private final String category;
    private final InputConstants.Key defaultKey;
    private final IKeyConflictContext conflictContext;
    private InputConstants.Key key;
    private int clickCount;

    public KeyMapping(String name, IKeyConflictContext context, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.category = category;
        this.conflictContext = context;
        this.defaultKey = type.getOrCreate(keyCode);
        this.key = defaultKey;
        ALL.put(name, this);
    }

    /** A press of the key: every mapping bound to it and active in the current context gets a click. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping m : ALL.values()) {
            if (m.key == key && m.conflictContext.isActive()) {
                m.clickCount++;
            }
        }
    }

    public static Map<String, KeyMapping> all() {
        return ALL;
    }

    public boolean matches(int keyCode, int scanCode) {
        return keyCode == InputConstants.UNKNOWN.getValue()
                ? key.getType() == InputConstants.Type.SCANCODE && key.getValue() == scanCode
                : key.getType() == InputConstants.Type.KEYSYM && key.getValue() == keyCode;
    }

    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    /** Host helper: one press of this mapping, as if its key were pressed in game. */
    public void press() {
        clickCount++;
    }

    public String getName() {
        return name;
    }

    @Override
    public int compareTo(KeyMapping other) {
        // This compares raw category and name strings. Minecraft sorts categories by its fixed
        // category order and names by their translated text.
        return category.equals(other.category) ? name.compareTo(other.name) : category.compareTo(other.category);
    }
}
