// Stand-in for Brigadier: CommandSyntaxException, a command error with its input position.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

public class CommandSyntaxException extends Exception {
    public static final int CONTEXT_AMOUNT = 10;

    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(CommandExceptionType type, Message message) {
        this(type, message, null, -1);
    }

    public CommandSyntaxException(CommandExceptionType type, Message message, String input, int cursor) {
        // The type argument is dropped and stack traces are disabled here; Brigadier keeps the
        // type for getType and records stack traces by default.
        super(message.getString(), null, false, false);
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    @Override
    public String getMessage() {
        String text = message.getString();
        String context = getContext();
        return context == null ? text : text + " at position " + cursor + ": " + context;
    }

    public Message getRawMessage() { return message; }
    public String getInput() { return input; }
    public int getCursor() { return cursor; }

    /** The last few characters before the error, marked as Minecraft shows them. */
    public String getContext() {
        if (input == null || cursor < 0) return null;
        int at = Math.min(input.length(), cursor);
        StringBuilder b = new StringBuilder();
        if (at > CONTEXT_AMOUNT) b.append("...");
        b.append(input, Math.max(0, at - CONTEXT_AMOUNT), at);
        b.append("<--[HERE]");
        return b.toString();
    }
}
