// Stand-in for Minecraft 1.21.1 (Blaze3D): InputConstants, key codes, key objects and which keys are held.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class InputConstants {
    public static final int KEY_ESCAPE = 256;
    public static final int KEY_TAB = 258;
    public static final int KEY_LSHIFT = 340;
    public static final int KEY_LCONTROL = 341;
    public static final int KEY_LALT = 342;
    public static final int KEY_RSHIFT = 344;
    public static final int KEY_RCONTROL = 345;
    public static final int KEY_RALT = 346;
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);

    /** Keys the host currently holds down (GLFW key codes). */
    private static final Set<Integer> DOWN = new HashSet<>();

    private InputConstants() {
    }

    /**
     * Unlike Minecraft, which asks GLFW about a window handle, this only checks codes recorded
     * through setKeyDown.
     */
    public static boolean isKeyDown(int keyCode) {
        return DOWN.contains(keyCode);
    }

    public static void setKeyDown(int keyCode, boolean down) {
        if (down) {
            DOWN.add(keyCode);
        } else {
            DOWN.remove(keyCode);
        }
    }

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;

        private final Map<Integer, Key> keys = new HashMap<>();

        public Key getOrCreate(int value) {
            return keys.computeIfAbsent(value, v -> new Key(this, v));
        }
    }

    public static final class Key {
        private final Type type;
        private final int value;

        private Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        /**
         * Gives the type and number, such as keysym.256, not Minecraft's key.keyboard names.
         */
        public String getName() {
            return type.name().toLowerCase() + "." + value;
        }

        @Override
        public String toString() {
            return getName();
        }
    }
}
