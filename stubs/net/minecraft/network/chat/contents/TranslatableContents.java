// Stand-in for Minecraft 1.21.1: TranslatableContents, a lang key with arguments, resolved through Language when read.
package net.minecraft.network.chat.contents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public class TranslatableContents implements ComponentContents {
    public static final Object[] NO_ARGS = new Object[0];
    private static final Pattern FORMAT_PATTERN = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");

    private final String key;
    @Nullable
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, @Nullable String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String getKey() {
        return key;
    }

    @Nullable
    public String getFallback() {
        return fallback;
    }

    public Object[] getArgs() {
        return args;
    }

    /** The translated pattern split into literal pieces and arguments; a bad pattern shows as plain text. */
    private List<FormattedText> decompose() {
        Language language = Language.getInstance();
        String format = fallback != null ? language.getOrDefault(key, fallback) : language.getOrDefault(key);
        try {
            List<FormattedText> parts = new ArrayList<>();
            Matcher m = FORMAT_PATTERN.matcher(format);
            int pos = 0;
            int next = 0;
            while (m.find(pos)) {
                if (m.start() > pos) {
                    parts.add(FormattedText.of(format.substring(pos, m.start())));
                }
                String conv = m.group(2);
                if (conv.equals("%")) {
                    parts.add(FormattedText.of("%"));
                } else if (conv.equals("s") || conv.equals("d")) {
                    // Also takes %d, whereas Minecraft accepts only %s and %%, so a %d pattern
                    // there falls back to being shown as plain text.
                    int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                    parts.add(argument(index));
                } else {
                    throw new IllegalArgumentException("Unsupported format: '" + m.group() + "'");
                }
                pos = m.end();
            }
            if (pos < format.length()) {
                parts.add(FormattedText.of(format.substring(pos)));
            }
            return parts;
        } catch (IllegalArgumentException e) {
            return List.of(FormattedText.of(format));
        }
    }

    private FormattedText argument(int index) {
        if (index < 0 || index >= args.length) {
            throw new IllegalArgumentException("Argument index out of range: " + index);
        }
        Object arg = args[index];
        return arg instanceof Component c ? c : FormattedText.of(arg == null ? "null" : arg.toString());
    }

    @Override
    public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        for (FormattedText part : decompose()) {
            Optional<T> r = part.visit(consumer, style);
            if (r.isPresent()) {
                return r;
            }
        }
        return Optional.empty();
    }

    @Override
    public <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) {
        for (FormattedText part : decompose()) {
            Optional<T> r = part.visit(consumer);
            if (r.isPresent()) {
                return r;
            }
        }
        return Optional.empty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TranslatableContents t && t.key.equals(key) && Objects.equals(t.fallback, fallback)
                && Arrays.equals(t.args, args);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, fallback, Arrays.hashCode(args));
    }

    @Override
    public String toString() {
        return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}";
    }
}
