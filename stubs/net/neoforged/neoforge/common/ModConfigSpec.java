// Stand-in for NeoForge 21.1: ModConfigSpec, typed config values with defaults, ranges and comments, kept in a TOML file.
package net.neoforged.neoforge.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Keeps its values itself and reads and writes its own TOML file through load and save, where
 * NeoForge hands storage to NightConfig and the loader's config tracker.
 */
public class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private Path file;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
        for (ConfigValue<?> v : values) v.spec = this;
    }

    /**
     * NeoForge returns the values as a nested config keyed by path, not as this flat list.
     */
    public List<ConfigValue<?>> getValues() {
        return values;
    }

    public boolean isLoaded() {
        return file != null;
    }

    /** Host: read the TOML file (missing or invalid entries fall back to the default), then write it back corrected. */
    public void load(Path path) {
        this.file = path;
        Map<String, Object> raw = Files.exists(path) ? readToml(path) : Map.of();
        for (ConfigValue<?> v : values) v.load(raw.get(String.join(".", v.path)));
        save();
    }

    /** Writes every value to the bound file; a no-op until the host has loaded the spec. */
    public void save() {
        if (file == null) return;
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            Files.writeString(file, toToml(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private String toToml() {
        StringBuilder out = new StringBuilder();
        List<String> section = List.of();
        for (ConfigValue<?> v : values) {
            List<String> parent = v.path.subList(0, v.path.size() - 1);
            if (!parent.equals(section)) {
                section = parent;
                if (!parent.isEmpty()) {
                    out.append('\n').append("\t".repeat(parent.size() - 1))
                            .append('[').append(String.join(".", parent)).append("]\n");
                }
            }
            String indent = "\t".repeat(parent.size());
            for (String line : v.commentLines()) out.append(indent).append('#').append(line).append('\n');
            out.append(indent).append(v.path.get(v.path.size() - 1)).append(" = ")
                    .append(write(v.get())).append('\n');
        }
        return out.toString();
    }

    private static String write(Object value) {
        if (value instanceof String s) {
            return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
        }
        if (value instanceof Enum<?> e) return write(e.name());
        if (value instanceof List<?> list) {
            List<String> parts = new ArrayList<>();
            for (Object o : list) parts.add(write(o));
            return "[" + String.join(", ", parts) + "]";
        }
        return String.valueOf(value);
    }

    // ---- a small TOML reader: [sections], key = value, strings, numbers, booleans, arrays ----

    private static Map<String, Object> readToml(Path path) {
        Map<String, Object> out = new LinkedHashMap<>();
        String prefix = "";
        try {
            // Each line is parsed on its own, so an array or string spanning several lines, which
            // the TOML NeoForge reads allows, counts as unreadable here and its entry falls back
            // to the default.
            for (String line : Files.readAllLines(path, StandardCharsets.UTF_8)) {
                String t = line.strip();
                if (t.isEmpty() || t.startsWith("#")) continue;
                if (t.startsWith("[")) {
                    int end = t.indexOf(']');
                    prefix = t.substring(1, end < 0 ? t.length() : end).strip() + ".";
                    continue;
                }
                int eq = t.indexOf('=');
                if (eq < 0) continue;
                String key = unquote(t.substring(0, eq).strip());
                Cursor c = new Cursor(t.substring(eq + 1));
                try {
                    out.put(prefix + key, c.value());
                } catch (RuntimeException ignored) {
                    // An unreadable value counts as missing, so the default is used.
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out;
    }

    private static String unquote(String key) {
        return key.length() >= 2 && key.startsWith("\"") && key.endsWith("\"") ? key.substring(1, key.length() - 1) : key;
    }

    private static final class Cursor {
        private final String s;
        private int i;

        Cursor(String s) {
            this.s = s;
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '"' || c == '\'') {
                StringBuilder b = new StringBuilder();
                i++;
                while (s.charAt(i) != c) {
                    char ch = s.charAt(i++);
                    if (ch == '\\' && c == '"') {
                        char esc = s.charAt(i++);
                        b.append(switch (esc) {
                            case 'n' -> '\n';
                            case 't' -> '\t';
                            default -> esc;
                        });
                    } else {
                        b.append(ch);
                    }
                }
                i++;
                return b.toString();
            }
            if (c == '[') {
                i++;
                List<Object> list = new ArrayList<>();
                ws();
                while (s.charAt(i) != ']') {
                    list.add(value());
                    ws();
                    if (s.charAt(i) == ',') i++;
                    ws();
                }
                i++;
                return list;
            }
            int start = i;
            while (i < s.length() && ",]#".indexOf(s.charAt(i)) < 0) i++;
            String word = s.substring(start, i).strip().replace("_", "");
            if (word.equals("true") || word.equals("false")) return Boolean.parseBoolean(word);
            if (word.matches("[+-]?\\d+")) return Long.parseLong(word);
            return Double.parseDouble(word);
        }
    }

    // ---- values ----

    public static class ConfigValue<T> implements Supplier<T> {
        final List<String> path;
        final T defaultValue;
        final List<String> comment;
        final Predicate<Object> validator;
        ModConfigSpec spec;
        private T value;

        ConfigValue(List<String> path, T defaultValue, List<String> comment, Predicate<Object> validator) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
            this.validator = validator;
        }

        public List<String> getPath() { return path; }
        public T getDefault() { return defaultValue; }
        public ModConfigSpec getSpec() { return spec; }

        /** The loaded or set value; the default until the host has loaded the file. */
        @Override
        public T get() {
            // NeoForge throws IllegalStateException when a value is read before its config is
            // loaded; this stub gives the default.
            return value != null ? value : defaultValue;
        }

        public void set(T value) {
            this.value = Objects.requireNonNull(value);
        }

        public void save() {
            if (spec != null) spec.save();
        }

        List<String> commentLines() {
            return comment;
        }

        /** Turns a raw TOML value into this value's type, or null when it does not fit. */
        Object convert(Object raw) {
            return raw;
        }

        /** A raw value (as the file holds it) in this value's type when the spec accepts it, else null. */
        @SuppressWarnings("unchecked")
        public T accept(Object raw) {
            Object converted = convert(raw);
            return converted != null && defaultValue.getClass().isInstance(converted) && validator.test(converted)
                    ? (T) converted : null;
        }

        void load(Object raw) {
            T accepted = raw == null ? null : accept(raw);
            // An out-of-range number from the file falls back to the default here, where
            // NeoForge's correction clamps it to the nearest bound.
            value = accepted != null ? accepted : defaultValue;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean def, List<String> comment) {
            super(path, def, comment, o -> o instanceof Boolean);
        }

        public boolean getAsBoolean() { return get(); }
    }

    /** Shared range handling of the number values. */
    abstract static class RangedValue<T extends Number & Comparable<T>> extends ConfigValue<T> {
        final T min;
        final T max;

        RangedValue(List<String> path, T def, T min, T max, List<String> comment) {
            super(path, def, comment, null);
            this.min = min;
            this.max = max;
        }

        @Override
        List<String> commentLines() {
            List<String> lines = new ArrayList<>(comment);
            lines.add("Range: " + (min.equals(minOfType()) ? "< " + max
                    : max.equals(maxOfType()) ? "> " + min : min + " ~ " + max));
            return lines;
        }

        abstract T minOfType();

        abstract T maxOfType();

        @Override
        @SuppressWarnings("unchecked")
        public T accept(Object raw) {
            T v = raw instanceof Number n ? (T) convert(n) : null;
            return v != null && v.compareTo(min) >= 0 && v.compareTo(max) <= 0 ? v : null;
        }

        @Override
        public void set(T value) {
            super.set(value);
        }
    }

    public static class IntValue extends RangedValue<Integer> {
        IntValue(List<String> path, int def, int min, int max, List<String> comment) {
            super(path, def, min, max, comment);
        }

        public int getAsInt() { return get(); }
        @Override Integer minOfType() { return Integer.MIN_VALUE; }
        @Override Integer maxOfType() { return Integer.MAX_VALUE; }

        @Override
        Object convert(Object raw) {
            return raw instanceof Number n && n.doubleValue() == n.longValue()
                    && n.longValue() >= Integer.MIN_VALUE && n.longValue() <= Integer.MAX_VALUE ? n.intValue() : null;
        }
    }

    public static class LongValue extends RangedValue<Long> {
        LongValue(List<String> path, long def, long min, long max, List<String> comment) {
            super(path, def, min, max, comment);
        }

        public long getAsLong() { return get(); }
        @Override Long minOfType() { return Long.MIN_VALUE; }
        @Override Long maxOfType() { return Long.MAX_VALUE; }

        @Override
        Object convert(Object raw) {
            return raw instanceof Number n && n.doubleValue() == n.longValue() ? n.longValue() : null;
        }
    }

    public static class DoubleValue extends RangedValue<Double> {
        DoubleValue(List<String> path, double def, double min, double max, List<String> comment) {
            super(path, def, min, max, comment);
        }

        public double getAsDouble() { return get(); }
        @Override Double minOfType() { return -Double.MAX_VALUE; }
        @Override Double maxOfType() { return Double.MAX_VALUE; }

        @Override
        Object convert(Object raw) {
            return raw instanceof Number n ? n.doubleValue() : null;
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        private final Class<T> clazz;

        EnumValue(List<String> path, T def, List<String> comment) {
            super(path, def, comment, o -> true);
            this.clazz = def.getDeclaringClass();
        }

        @Override
        List<String> commentLines() {
            List<String> lines = new ArrayList<>(comment);
            lines.add("Allowed Values: " + String.join(", ",
                    Arrays.stream(clazz.getEnumConstants()).map(Enum::name).toList()));
            return lines;
        }

        @Override
        Object convert(Object raw) {
            if (!(raw instanceof String s)) return null;
            for (T constant : clazz.getEnumConstants()) {
                if (constant.name().equalsIgnoreCase(s)) return constant;
            }
            return null;
        }
    }

    /** A list value; numbers read from the file take the type of the default's elements. */
    static class ListValue<T> extends ConfigValue<List<? extends T>> {
        ListValue(List<String> path, List<? extends T> def, Predicate<Object> elementValidator, List<String> comment) {
            super(path, List.copyOf(def), comment, o -> o instanceof List<?> l && l.stream().allMatch(elementValidator));
        }

        @Override
        Object convert(Object raw) {
            if (!(raw instanceof List<?> list)) return null;
            Object sample = getDefault().isEmpty() ? null : getDefault().get(0);
            List<Object> out = new ArrayList<>();
            for (Object o : list) {
                if (o instanceof Number n && sample instanceof Integer) {
                    if (n.longValue() != n.doubleValue() || n.longValue() != n.intValue()) return null;
                    out.add(n.intValue());
                } else if (o instanceof Number n && sample instanceof Double) {
                    out.add(n.doubleValue());
                } else {
                    out.add(o);
                }
            }
            return List.copyOf(out);
        }

        @Override
        @SuppressWarnings("unchecked")
        public List<? extends T> accept(Object raw) {
            Object converted = convert(raw);
            return converted != null && validator.test(converted) ? (List<? extends T>) converted : null;
        }
    }

    // ---- builder ----

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final List<String> currentPath = new ArrayList<>();
        private List<String> comment = List.of();

        public Builder comment(String comment) {
            this.comment = List.of(comment.split("\n"));
            return this;
        }

        public Builder comment(String... comment) {
            List<String> lines = new ArrayList<>();
            for (String c : comment) lines.addAll(List.of(c.split("\n")));
            this.comment = lines;
            return this;
        }

        public Builder translation(String key) {
            // Ignores the key; NeoForge stores it so the config screen can label the value.
            return this;
        }

        public Builder push(String path) {
            // Unlike NeoForge, a pending comment is not attached to the section here; it stays for
            // the next defined value.
            currentPath.addAll(List.of(path.split("\\.")));
            return this;
        }

        public Builder push(List<String> path) {
            currentPath.addAll(path);
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            if (count > currentPath.size()) throw new IllegalArgumentException("Attempted to pop " + count
                    + " elements when we only had: " + currentPath);
            for (int i = 0; i < count; i++) currentPath.remove(currentPath.size() - 1);
            return this;
        }

        private List<String> path(String name) {
            List<String> p = new ArrayList<>(currentPath);
            p.addAll(List.of(name.split("\\.")));
            return List.copyOf(p);
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            comment = List.of();
            return value;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(path(path), defaultValue, comment));
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            Class<?> type = defaultValue.getClass();
            return add(new ConfigValue<>(path(path), defaultValue, comment, type::isInstance));
        }

        public <T> ConfigValue<T> define(String path, T defaultValue, Predicate<Object> validator) {
            return add(new ConfigValue<>(path(path), defaultValue, comment, validator));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(path(path), defaultValue, min, max, comment));
        }

        public LongValue defineInRange(String path, long defaultValue, long min, long max) {
            return add(new LongValue(path(path), defaultValue, min, max, comment));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(path(path), defaultValue, min, max, comment));
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            return add(new EnumValue<>(path(path), defaultValue, comment));
        }

        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue,
                                                             Supplier<T> newElementSupplier,
                                                             Predicate<Object> elementValidator) {
            // newElementSupplier is ignored; NeoForge uses it when the config screen adds a list
            // element.
            return add(new ListValue<T>(path(path), defaultValue, elementValidator, comment));
        }

        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue,
                                                             Predicate<Object> elementValidator) {
            return add(new ListValue<T>(path(path), defaultValue, elementValidator, comment));
        }

        public ModConfigSpec build() {
            if (!currentPath.isEmpty()) throw new IllegalStateException("Unpopped config sections: " + currentPath);
            return new ModConfigSpec(values);
        }
    }

    @Override
    public String toString() {
        return "ModConfigSpec" + values.stream().map(v -> String.join(".", v.path)).toList()
                + (file == null ? "" : " @ " + file);
    }
}
