// Stand-in for Brigadier: ParsedArgument, an argument value with its span.
package com.mojang.brigadier.context;

public record ParsedArgument<S, T>(StringRange range, T result) {
    public ParsedArgument(int start, int end, T result) {
        this(StringRange.between(start, end), result);
    }

    public T getResult() { return result; }
}
