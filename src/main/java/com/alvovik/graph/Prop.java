package com.alvovik.graph;

import java.util.List;

/**
 * One editable field on a node, typed by its {@link PropKind}, with a default value, optional
 * choices and numeric bounds.
 */
public record Prop(
    String key,
    PropKind kind,
    String def,
    List<String> options,
    boolean required,
    double min,
    double max
) {

    public static Prop text(final String key, final String def) {
        return new Prop(key, PropKind.TEXT, def, List.of(), false, 0, 0);
    }

    public static Prop requiredText(final String key, final String def) {
        return new Prop(key, PropKind.TEXT, def, List.of(), true, 0, 0);
    }

    /**
     * Bounds are stored as doubles; integer fields are always required.
     */
    public static Prop integer(final String key, final int def, final int min, final int max) {
        return new Prop(key, PropKind.INT, String.valueOf(def), List.of(), true, min, max);
    }

    public static Prop number(final String key, final double def, final double min, final double max) {
        // The default is kept as text, so 5.0 is stored as "5" and 2.5 as "2.5".
        return new Prop(key, PropKind.NUMBER, trim(def), List.of(), true, min, max);
    }

    public static Prop bool(final String key, final boolean def) {
        // The two options let a boolean be edited like a choice.
        return new Prop(key, PropKind.BOOL, String.valueOf(def), List.of("true", "false"), true, 0, 0);
    }

    /**
     * The options list is copied, so later changes to the caller's list do not affect the prop.
     */
    public static Prop choice(final String key, final String def, final List<String> options) {
        return new Prop(key, PropKind.CHOICE, def, List.copyOf(options), true, 0, 0);
    }

    /**
     * Bounds are zero, meaning unbounded kinds such as entity or item.
     */
    public static Prop of(final String key, final PropKind kind, final String def, final boolean required) {
        return new Prop(key, kind, def, List.of(), required, 0, 0);
    }

    /** A {@link PropKind#AMOUNT} field with an upper bound. */
    public static Prop amount(final String key, final String def, final int max) {
        return new Prop(key, PropKind.AMOUNT, def, List.of(), true, 0, max);
    }

    /** A {@link PropKind#LIST} field. */
    public static Prop list(final String key, final String def) {
        return new Prop(key, PropKind.LIST, def, List.of(), false, 0, 0);
    }

    /**
     * Example: key "delay" gives "alvovik.prop.delay".
     */
    public String langKey() {
        return "alvovik.prop." + key;
    }

    /** Formats whole numbers without a trailing ".0". */
    static String trim(final double v) {
        // Infinity equals its own floor, so it is excluded to avoid a long cast; NaN fails the
        // first test and keeps String.valueOf.
        return v == Math.floor(v) && !Double.isInfinite(v)
            ? String.valueOf((long) v) : String.valueOf(v);
    }
}
