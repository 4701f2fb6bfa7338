package com.alvovik.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * A JSON writer tuned for humans reading and editing this mod's data files:
 * braces expand over lines like GSON's own pretty printer, but leaf objects —
 * objects whose values are all scalars or flat arrays of scalars — are kept on a
 * single line when they are an entry of an array, and arrays of at most four
 * scalars are kept on a single line. A leaf object that appears as an object
 * <i>field</i> still expands.
 */
public final class PrettyJson {

    /**
     * HTML escaping is turned off so characters such as < and = stay literal in the files people
     * edit.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private PrettyJson() {
    }

    /** Render {@code root} as pretty JSON text ending in a newline. */
    public static String write(JsonElement root) {
        StringBuilder sb = new StringBuilder();
        write(sb, root, 0, false);
        // The trailing newline is added once here, not by the recursive writer.
        return sb.append('\n').toString();
    }

    /**
     * {@code arrayElement} is true when this node is one entry of an array:
     * a leaf object there is written on a single line.
     */
    private static void write(StringBuilder sb, JsonElement e, int indent, boolean arrayElement) {
        if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            if (o.isEmpty()) {
                sb.append("{}");
            } else if (arrayElement && isLeaf(o)) {
                sb.append(inline(o));
            } else {
                sb.append("{\n");
                int i = 0;
                for (Map.Entry<String, JsonElement> m : o.entrySet()) {
                    // Keys go through Gson so quotes and backslashes inside them are escaped.
                    pad(sb, indent + 2).append(GSON.toJson(m.getKey())).append(": ");
                    write(sb, m.getValue(), indent + 2, false);
                    if (++i < o.size()) {
                        sb.append(',');
                    }
                    sb.append('\n');
                }
                pad(sb, indent).append('}');
            }
        } else if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            if (a.isEmpty()) {
                sb.append("[]");
            } else if (allPrimitive(a) && a.size() <= 4) {
                sb.append(inline(a));
            } else {
                sb.append("[\n");
                for (int i = 0; i < a.size(); i++) {
                    // Padding goes in before each entry, and the entry is written with
                    // arrayElement set, which lets leaf objects collapse.
                    write(pad(sb, indent + 2), a.get(i), indent + 2, true);
                    if (i < a.size() - 1) {
                        sb.append(',');
                    }
                    sb.append('\n');
                }
                pad(sb, indent).append(']');
            }
        } else {
            sb.append(GSON.toJson(e));
        }
    }

    private static boolean allPrimitive(JsonArray a) {
        for (JsonElement e : a) {
            if (!e.isJsonPrimitive()) {
                return false;
            }
        }
        return true;
    }

    /** A leaf value: an object whose every field is a scalar or a flat array of scalars. */
    private static boolean isLeaf(JsonObject o) {
        for (Map.Entry<String, JsonElement> m : o.entrySet()) {
            JsonElement v = m.getValue();
            // An empty array passes allPrimitive, so a field holding [] still leaves the object a
            // leaf.
            if (v.isJsonObject() || (v.isJsonArray() && !allPrimitive(v.getAsJsonArray()))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes any value on one line, nested objects and arrays included. Callers only pass leaves
     * or short scalar arrays.
     */
    private static String inline(JsonElement e) {
        if (e.isJsonObject()) {
            StringBuilder sb = new StringBuilder("{ ");
            int i = 0;
            for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) {
                if (i++ > 0) {
                    sb.append(", ");
                }
                sb.append(GSON.toJson(m.getKey())).append(": ").append(inline(m.getValue()));
            }
            return sb.append(" }").toString();
        }
        if (e.isJsonArray()) {
            StringBuilder sb = new StringBuilder("[");
            int i = 0;
            for (JsonElement v : e.getAsJsonArray()) {
                if (i++ > 0) {
                    sb.append(", ");
                }
                sb.append(inline(v));
            }
            return sb.append(']').toString();
        }
        return GSON.toJson(e);
    }

    private static StringBuilder pad(StringBuilder sb, int n) {
        for (int i = 0; i < n; i++) {
            sb.append(' ');
        }
        return sb;
    }
}
