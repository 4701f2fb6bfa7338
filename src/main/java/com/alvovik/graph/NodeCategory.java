package com.alvovik.graph;

/**
 * What kind of job a node does. Drives wiring: a trigger has no input port, an action has
 * done/failed, a condition has pass/fail, and modifiers/flow have a single out.
 */
public enum NodeCategory {
    /**
     * Colors are ARGB with full alpha.
     */
    TRIGGER("trigger", 0xFF8A3FB8),
    CONDITION("condition", 0xFF3F7FB8),
    MODIFIER("modifier", 0xFF3FA06A),
    FLOW("flow", 0xFF9A8A3F),
    ACTION("action", 0xFFB8573F);

    public final String id;
    public final int color;

    NodeCategory(String id, int color) {
        this.id = id;
        this.color = color;
    }

    public String langKey() {
        return "alvovik.graph.category." + id;
    }
}
