// Stand-in for Brigadier: Suggestions, the sorted completions for one span.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

public class Suggestions {
    private static final Suggestions EMPTY = new Suggestions(StringRange.at(0), List.of());

    private final StringRange range;
    private final List<Suggestion> suggestions;

    public Suggestions(StringRange range, List<Suggestion> suggestions) {
        this.range = range;
        this.suggestions = suggestions;
    }

    public List<Suggestion> getList() { return suggestions; }

    public static CompletableFuture<Suggestions> empty() {
        return CompletableFuture.completedFuture(EMPTY);
    }

    public static Suggestions merge(String command, Collection<Suggestions> input) {
        Set<Suggestion> all = new LinkedHashSet<>();
        for (Suggestions s : input) all.addAll(s.getList());
        return create(command, all);
    }

    public static Suggestions create(String command, Collection<Suggestion> suggestions) {
        if (suggestions.isEmpty()) return EMPTY;
        int start = Integer.MAX_VALUE;
        int end = Integer.MIN_VALUE;
        for (Suggestion s : suggestions) {
            start = Math.min(s.getRange().getStart(), start);
            end = Math.max(s.getRange().getEnd(), end);
        }
        StringRange range = new StringRange(start, end);
        Set<Suggestion> texts = new LinkedHashSet<>();
        for (Suggestion s : suggestions) {
            // Widen each suggestion to the common span so all replace the same text.
            String text = command.substring(range.getStart(), s.getRange().getStart()) + s.getText()
                    + command.substring(s.getRange().getEnd(), range.getEnd());
            texts.add(new Suggestion(range, text, s.getTooltip()));
        }
        List<Suggestion> sorted = new ArrayList<>(texts);
        sorted.sort(null);
        return new Suggestions(range, sorted);
    }

    @Override
    public String toString() {
        // Brigadier labels the parts as range= and suggestions=, and its range prints in a
        // different form, so this text differs from Brigadier's.
        return "Suggestions{" + range + ", " + suggestions + "}";
    }
}
