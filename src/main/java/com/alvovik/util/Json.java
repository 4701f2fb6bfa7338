package com.alvovik.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Lenient reads from hand-edited JSON: a key that is absent, null or of another type gives the
 * default, and objects and arrays are never null so calls can be chained.
 */
public final class Json {

    private Json() {
    }

    /** The object under key; a new empty object when absent or not an object. */
    public static JsonObject obj(JsonObject o, String key) {
        // A JSON null fails the instanceof, like an absent key. The new object is not put into o,
        // so writes to it are lost.
        return o != null && o.get(key) instanceof JsonObject child ? child : new JsonObject();
    }

    /** The array under key; a new empty array when absent or not an array. */
    public static JsonArray arr(JsonObject o, String key) {
        return o != null && o.get(key) instanceof JsonArray child ? child : new JsonArray();
    }

    /** The object elements of an array, skipping anything else. */
    public static Iterable<JsonObject> objects(JsonArray array) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : array) {
            // Nulls, primitives and nested arrays are skipped.
            if (e instanceof JsonObject o) out.add(o);
        }
        return out;
    }

    /** The string elements of the array under key. */
    public static List<String> strings(JsonObject o, String key) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : arr(o, key)) {
            // Numbers and booleans come back as text: [1, "a", true, null] gives "1", "a", "true".
            if (e.isJsonPrimitive()) out.add(e.getAsString());
        }
        return out;
    }

    public static String str(JsonObject o, String key, String def) {
        JsonElement e = primitive(o, key);
        // Any primitive is read as text, so a number 5 gives "5".
        return e == null ? def : e.getAsString();
    }

    public static int i(JsonObject o, String key, int def) {
        JsonElement e = primitive(o, key);
        // A quoted "5" is a string and gives def; a number 2.7 is cut to 2.
        return e != null && e.getAsJsonPrimitive().isNumber() ? e.getAsInt() : def;
    }

    public static double d(JsonObject o, String key, double def) {
        JsonElement e = primitive(o, key);
        return e != null && e.getAsJsonPrimitive().isNumber() ? e.getAsDouble() : def;
    }

    public static boolean b(JsonObject o, String key, boolean def) {
        JsonElement e = primitive(o, key);
        // Only a real JSON boolean counts; the string "true" gives def.
        return e != null && e.getAsJsonPrimitive().isBoolean() ? e.getAsBoolean() : def;
    }

    /**
     * A {@code [lo, hi]} pair under key, as the admin panel writes it; {min, max} when absent. The
     * pair is returned as written, not sorted.
     */
    public static int[] range(JsonObject o, String key, int min, int max) {
        JsonArray a = arr(o, key);
        // Example: [10, 3] gives {10, 3}, while [5] or [1, 2, 3] gives {min, max}.
        if (a.size() == 2 && a.get(0).isJsonPrimitive() && a.get(1).isJsonPrimitive()) {
            return new int[] {a.get(0).getAsInt(), a.get(1).getAsInt()};
        }
        return new int[] {min, max};
    }

    private static JsonElement primitive(JsonObject o, String key) {
        // A null object reads as if the key were absent.
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonPrimitive() ? e : null;
    }
}
