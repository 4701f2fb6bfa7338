// Stand-in for Minecraft 1.21.1: Font, a fixed-width font (6 px per character, 9 px lines) that measures and wraps text.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.joml.Matrix4f;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    /**
     * Every character counts 6 px, bold included. Minecraft measures each glyph, and bold adds a
     * pixel.
     */
    public static final int CHAR_WIDTH = 6;

    /** Width in pixels; section-sign formatting codes take no room. */
    public int width(String text) {
        if (text == null) {
            return 0;
        }
        int n = 0;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            if (cp == '\u00a7' && i < text.length()) {
                i++;
            } else {
                n++;
            }
        }
        return n * CHAR_WIDTH;
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(plain(text));
    }

    /** The plain characters of a sequence. */
    public static String plain(FormattedCharSequence text) {
        StringBuilder sb = new StringBuilder();
        text.accept((index, style, codePoint) -> {
            sb.appendCodePoint(codePoint);
            return true;
        });
        return sb.toString();
    }

    /** The longest start of the text that fits in maxWidth. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        return plainSubstrByWidth(text, maxWidth, false);
    }

    /** The longest start (or end, when tail) of the text that fits in maxWidth. */
    public String plainSubstrByWidth(String text, int maxWidth, boolean tail) {
        // A section-sign code counts as two characters here, unlike width() above. Minecraft's
        // version skips codes, as width() does.
        int chars = Math.max(0, maxWidth) / CHAR_WIDTH;
        int count = text.codePointCount(0, text.length());
        if (count <= chars) {
            return text;
        }
        return tail ? text.substring(text.offsetByCodePoints(text.length(), -chars))
                : text.substring(0, text.offsetByCodePoints(0, chars));
    }

    /** The start of a styled text that fits in maxWidth, keeping its styles. */
    public FormattedText substrByWidth(FormattedText text, int maxWidth) {
        List<FormattedText> parts = new ArrayList<>();
        int[] room = {Math.max(0, maxWidth) / CHAR_WIDTH};
        text.visit((style, s) -> {
            int count = s.codePointCount(0, s.length());
            if (count >= room[0]) {
                parts.add(FormattedText.of(s.substring(0, s.offsetByCodePoints(0, room[0])), style));
                return Optional.of(Boolean.TRUE);
            }
            parts.add(FormattedText.of(s, style));
            room[0] -= count;
            return Optional.empty();
        }, Style.EMPTY);
        return FormattedText.composite(parts);
    }

    /** Wraps the text into lines of at most maxWidth, breaking at spaces (or mid-word when a word is too long) and at newlines. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        StringBuilder chars = new StringBuilder();
        List<Style> styles = new ArrayList<>();
        text.visit((style, s) -> {
            s.codePoints().forEach(cp -> {
                chars.appendCodePoint(cp);
                for (int k = 0; k < Character.charCount(cp); k++) {
                    styles.add(style);
                }
            });
            return Optional.empty();
        }, Style.EMPTY);
        String all = chars.toString();
        int maxChars = Math.max(1, maxWidth / CHAR_WIDTH);
        List<FormattedCharSequence> lines = new ArrayList<>();
        int start = 0;
        while (start <= all.length()) {
            int nl = all.indexOf('\n', start);
            int paraEnd = nl < 0 ? all.length() : nl;
            int pos = start;
            do {
                int end = paraEnd;
                if (all.codePointCount(pos, paraEnd) > maxChars) {
                    int limit = all.offsetByCodePoints(pos, maxChars);
                    int space = all.lastIndexOf(' ', limit);
                    end = space > pos ? space : limit;
                }
                lines.add(line(all, styles, pos, end));
                pos = end;
                while (pos < paraEnd && all.charAt(pos) == ' ') {
                    pos++;
                }
            } while (pos < paraEnd);
            if (nl < 0) {
                break;
            }
            start = nl + 1;
        }
        return lines;
    }

    private static FormattedCharSequence line(String all, List<Style> styles, int from, int to) {
        List<FormattedCharSequence> runs = new ArrayList<>();
        int i = from;
        while (i < to) {
            Style style = styles.get(i);
            int j = i;
            while (j < to && styles.get(j).equals(style)) {
                j++;
            }
            runs.add(FormattedCharSequence.forward(all.substring(i, j), style));
            i = j;
        }
        return FormattedCharSequence.composite(runs);
    }

    /** World-space text with an outline (floating marks); draws nowhere. */
    public void drawInBatch8xOutline(FormattedCharSequence text, float x, float y, int color, int outlineColor,
                                     Matrix4f pose, MultiBufferSource buffers, int light) {
    }
}
