package com.alvovik.graph;

/** How a node property is edited. */
public enum PropKind {
    /**
     * Each kind selects an editor; adding one needs editor support where props are shown.
     */
    TEXT,
    INT,
    NUMBER,
    BOOL,
    CHOICE,
    ENTITY,
    ITEM,
    EFFECT,
    SOUND,
    AMOUNT,
    LIST
}
