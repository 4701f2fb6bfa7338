// Stand-in for Minecraft 1.21.1: Component, chat/UI text (literal or translatable) with style and siblings.
package net.minecraft.network.chat;

import com.google.gson.JsonElement;
import com.mojang.brigadier.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

public interface Component extends Message, FormattedText {
    Style getStyle();

    ComponentContents getContents();

    List<Component> getSiblings();

    /** The text with translations resolved (through Language) and siblings appended. */
    @Override
    default String getString() {
        return FormattedText.super.getString();
    }

    default MutableComponent copy() {
        return new MutableComponent(getContents(), new ArrayList<>(getSiblings()), getStyle());
    }

    FormattedCharSequence getVisualOrderText();

    @Override
    default <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parent) {
        Style style = getStyle().applyTo(parent);
        Optional<T> r = getContents().visit(consumer, style);
        if (r.isPresent()) {
            return r;
        }
        for (Component sibling : getSiblings()) {
            r = sibling.visit(consumer, style);
            if (r.isPresent()) {
                return r;
            }
        }
        return Optional.empty();
    }

    @Override
    default <T> Optional<T> visit(ContentConsumer<T> consumer) {
        Optional<T> r = getContents().visit(consumer);
        if (r.isPresent()) {
            return r;
        }
        for (Component sibling : getSiblings()) {
            r = sibling.visit(consumer);
            if (r.isPresent()) {
                return r;
            }
        }
        return Optional.empty();
    }

    static MutableComponent empty() {
        return MutableComponent.create(PlainTextContents.EMPTY);
    }

    static MutableComponent literal(String text) {
        return MutableComponent.create(PlainTextContents.create(text));
    }

    static MutableComponent translatable(String key) {
        return MutableComponent.create(new TranslatableContents(key, null, TranslatableContents.NO_ARGS));
    }

    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, null, args));
    }

    static MutableComponent translatableWithFallback(String key, @Nullable String fallback, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, fallback, args));
    }

    /** Component JSON, as the game writes it ({"text":...}, {"translate":...,"with":[...]}, style keys, "extra"). */
    class Serializer {
        private Serializer() {
        }

        public static String toJson(Component component, HolderLookup.Provider registries) {
            // The registries argument is ignored in this stub, whereas the game encodes through
            // registry-aware ops; the output comes from ComponentSerialization's own JSON writer.
            return ComponentSerialization.GSON.toJson(ComponentSerialization.toJsonTree(component));
        }

        @Nullable
        public static MutableComponent fromJson(String json, HolderLookup.Provider registries) {
            JsonElement e = com.google.gson.JsonParser.parseString(json);
            return e == null || e.isJsonNull() ? null : ComponentSerialization.fromJsonTree(e);
        }

    }
}
