// Stand-in for Brigadier: Suggestion, one completion text for a span of the input.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.context.StringRange;

public record Suggestion(StringRange range, String text, Message tooltip) implements Comparable<Suggestion> {
    public Suggestion(StringRange range, String text) {
        this(range, text, null);
    }

    public StringRange getRange() { return range; }
    public String getText() { return text; }
    public Message getTooltip() { return tooltip; }

    @Override
    public int compareTo(Suggestion o) {
        // This ignores case, unlike Brigadier's compareTo, which is case-sensitive.
        return text.compareToIgnoreCase(o.text);
    }
}
