// Stand-in for Minecraft 1.21.1: TagParser, reads SNBT text ({a:1b,b:"x",c:[I;1,2]}) into tags.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import com.mojang.brigadier.StringReader;

public class TagParser {
    /**
     * The dot is optional here, so an unsuffixed 1e5 becomes a double; the real unsuffixed pattern
     * needs a dot, which leaves 1e5 a string.
     */
    private static final Pattern DOUBLE = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);
    private static final Pattern INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");
    private final String text;
    private int cursor;
    private final StringReader source;

    public TagParser(String text) {
        this(text, 0);
    }

    public TagParser(String text, int cursor) {
        this.text = text;
        this.cursor = cursor;
        this.source = null;
    }

    /** Reads from the reader's cursor and moves the reader past what was read. */
    public TagParser(StringReader reader) {
        this.text = reader.getString();
        this.cursor = reader.getCursor();
        this.source = reader;
    }

    public Tag readValue() {
        Tag t = value();
        sync();
        return t;
    }

    private void sync() {
        if (source != null) {
            source.setCursor(cursor);
        }
    }

    public static CompoundTag parseTag(String text) {
        TagParser p = new TagParser(text);
        CompoundTag tag = p.struct();
        p.skipWs();
        if (p.cursor < text.length()) {
            throw p.error("Unexpected trailing data");
        }
        return tag;
    }

    /**
     * Errors here are IllegalArgumentException; the real parser throws brigadier's
     * CommandSyntaxException, so callers that catch that type will not see these.
     */
    private IllegalArgumentException error(String message) {
        return new IllegalArgumentException(message + " at position " + cursor + ": " + text.substring(0, Math.min(cursor, text.length())) + "<--[HERE]");
    }

    private void skipWs() {
        while (cursor < text.length() && Character.isWhitespace(text.charAt(cursor))) {
            cursor++;
        }
    }

    private char peek() {
        return cursor < text.length() ? text.charAt(cursor) : '\0';
    }

    private void expect(char c) {
        skipWs();
        if (peek() != c) {
            throw error("Expected '" + c + "'");
        }
        cursor++;
    }

    private static boolean unquotedChar(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
                || c == '_' || c == '-' || c == '.' || c == '+';
    }

    private String readKey() {
        skipWs();
        char c = peek();
        if (c == '"' || c == '\'') {
            return readQuoted();
        }
        int start = cursor;
        while (cursor < text.length() && unquotedChar(text.charAt(cursor))) {
            cursor++;
        }
        if (start == cursor) {
            throw error("Expected key");
        }
        return text.substring(start, cursor);
    }

    private String readQuoted() {
        char quote = text.charAt(cursor++);
        StringBuilder sb = new StringBuilder();
        while (cursor < text.length()) {
            char c = text.charAt(cursor++);
            // Any escaped character is kept as it is here (backslash n gives n); brigadier's
            // StringReader allows only the quote or a backslash after one and throws otherwise.
            if (c == '\\' && cursor < text.length()) {
                sb.append(text.charAt(cursor++));
            } else if (c == quote) {
                return sb.toString();
            } else {
                sb.append(c);
            }
        }
        throw error("Unclosed quoted string");
    }

    private Tag value() {
        skipWs();
        char c = peek();
        if (c == '{') {
            return struct();
        } else if (c == '[') {
            return readList();
        } else if (c == '"' || c == '\'') {
            return StringTag.valueOf(readQuoted());
        }
        int start = cursor;
        while (cursor < text.length() && unquotedChar(text.charAt(cursor))) {
            cursor++;
        }
        if (start == cursor) {
            throw error("Expected value");
        }
        return typed(text.substring(start, cursor));
    }

    private static Tag typed(String s) {
        try {
            char last = Character.toLowerCase(s.charAt(s.length() - 1));
            String body = s.substring(0, s.length() - 1);
            if (last == 'b' && INT.matcher(body).matches()) {
                return ByteTag.valueOf(Byte.parseByte(body));
            } else if (last == 's' && INT.matcher(body).matches()) {
                return ShortTag.valueOf(Short.parseShort(body));
            } else if (last == 'l' && INT.matcher(body).matches()) {
                return LongTag.valueOf(Long.parseLong(body));
            } else if (last == 'f' && DOUBLE.matcher(body).matches()) {
                return FloatTag.valueOf(Float.parseFloat(body));
            } else if (last == 'd' && DOUBLE.matcher(body).matches()) {
                return DoubleTag.valueOf(Double.parseDouble(body));
            } else if (INT.matcher(s).matches()) {
                return IntTag.valueOf(Integer.parseInt(s));
            } else if (DOUBLE.matcher(s).matches()) {
                return DoubleTag.valueOf(Double.parseDouble(s));
            } else if (s.equalsIgnoreCase("true")) {
                return ByteTag.ONE;
            } else if (s.equalsIgnoreCase("false")) {
                return ByteTag.ZERO;
            }
        } catch (NumberFormatException ignored) {
            // out of range: kept as text, as the real parser does
        }
        return StringTag.valueOf(s);
    }

    private CompoundTag struct() {
        expect('{');
        CompoundTag tag = new CompoundTag();
        skipWs();
        while (peek() != '}') {
            String key = readKey();
            expect(':');
            tag.put(key, value());
            skipWs();
            if (peek() != ',') {
                break;
            }
            cursor++;
            skipWs();
        }
        expect('}');
        return tag;
    }

    private Tag readList() {
        expect('[');
        skipWs();
        if (cursor + 1 < text.length() && text.charAt(cursor + 1) == ';' && "BIL".indexOf(peek()) >= 0) {
            char kind = text.charAt(cursor);
            cursor += 2;
            List<Number> values = new ArrayList<>();
            skipWs();
            while (peek() != ']') {
                if (!(value() instanceof NumericTag n)) {
                    throw error("Expected number in array");
                }
                values.add(n.getAsNumber());
                skipWs();
                if (peek() != ',') {
                    break;
                }
                cursor++;
                skipWs();
            }
            expect(']');
            return kind == 'B' ? new ByteArrayTag(values) : kind == 'I' ? new IntArrayTag(values) : new LongArrayTag(values);
        }
        ListTag list = new ListTag();
        while (peek() != ']') {
            Tag value = value();
            if (!list.addTag(list.size(), value)) {
                throw error("Can't insert " + value + " into list");
            }
            skipWs();
            if (peek() != ',') {
                break;
            }
            cursor++;
            skipWs();
        }
        expect(']');
        return list;
    }
}
