// Stand-in for Minecraft 1.21.1: ComponentSerialization, component codecs (JSON tree, JSON string, network).
package net.minecraft.network.chat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;

public final class ComponentSerialization {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** The component as a JSON string (how item names are saved). */
    public static final Codec<Component> FLAT_CODEC = Codec.STRING.comapFlatMap(s -> {
        try {
            return DataResult.success(fromJsonTree(JsonParser.parseString(s)));
        } catch (RuntimeException e) {
            return DataResult.error(() -> "Bad component JSON '" + s + "': " + e.getMessage());
        }
    }, c -> GSON.toJson(toJsonTree(c)));

    /**
     * Sends the component as a JSON string capped at 262144 characters, whereas the game's network
     * codec encodes components as NBT through the registries and is typed for a
     * RegistryFriendlyByteBuf.
     */
    public static final StreamCodec<ByteBuf, Component> STREAM_CODEC = ByteBufCodecs.stringUtf8(262144)
            .map(s -> fromJsonTree(JsonParser.parseString(s)), c -> GSON.toJson(toJsonTree(c)));

    private ComponentSerialization() {
    }

    public static JsonElement toJsonTree(Component c) {
        Style style = c.getStyle();
        if (c.getContents() instanceof PlainTextContents text && style.isEmpty() && c.getSiblings().isEmpty()) {
            return new JsonPrimitive(text.text());
        }
        JsonObject o = new JsonObject();
        if (c.getContents() instanceof TranslatableContents t) {
            o.addProperty("translate", t.getKey());
            if (t.getFallback() != null) {
                o.addProperty("fallback", t.getFallback());
            }
            if (t.getArgs().length > 0) {
                JsonArray with = new JsonArray();
                for (Object arg : t.getArgs()) {
                    if (arg instanceof Component ac) {
                        with.add(toJsonTree(ac));
                    } else if (arg instanceof Number n) {
                        with.add(n);
                    } else if (arg instanceof Boolean b) {
                        with.add(b);
                    } else {
                        with.add(String.valueOf(arg));
                    }
                }
                o.add("with", with);
            }
        } else if (c.getContents() instanceof PlainTextContents text) {
            o.addProperty("text", text.text());
        } else {
            o.addProperty("text", "");
        }
        if (style.color != null) {
            o.addProperty("color", style.color.serialize());
        }
        addFlag(o, "bold", style.bold);
        addFlag(o, "italic", style.italic);
        addFlag(o, "underlined", style.underlined);
        addFlag(o, "strikethrough", style.strikethrough);
        addFlag(o, "obfuscated", style.obfuscated);
        if (style.insertion != null) {
            o.addProperty("insertion", style.insertion);
        }
        if (style.font != null) {
            o.addProperty("font", style.font.toString());
        }
        if (style.clickEvent != null) {
            JsonObject ev = new JsonObject();
            ev.addProperty("action", style.clickEvent.getAction().getSerializedName());
            ev.addProperty("value", style.clickEvent.getValue());
            o.add("clickEvent", ev);
        }
        if (style.hoverEvent != null) {
            // Only show_text hover events are written; the game also writes show_item and
            // show_entity.
            Component shown = style.hoverEvent.getValue(HoverEvent.Action.SHOW_TEXT);
            if (shown != null) {
                JsonObject ev = new JsonObject();
                ev.addProperty("action", HoverEvent.Action.SHOW_TEXT.getSerializedName());
                ev.add("contents", toJsonTree(shown));
                o.add("hoverEvent", ev);
            }
        }
        if (!c.getSiblings().isEmpty()) {
            JsonArray extra = new JsonArray();
            for (Component s : c.getSiblings()) {
                extra.add(toJsonTree(s));
            }
            o.add("extra", extra);
        }
        return o;
    }

    private static void addFlag(JsonObject o, String name, Boolean value) {
        if (value != null) {
            o.addProperty(name, value);
        }
    }

    private static Number number(String text) {
        try {
            long l = Long.parseLong(text);
            return l == (int) l ? (Number) (int) l : (Number) l;
        } catch (NumberFormatException e) {
            return Double.parseDouble(text);
        }
    }

    /** true/false, or a number (as a tag read through NBT gives). */
    private static boolean flag(JsonElement e) {
        return e.getAsJsonPrimitive().isNumber() ? e.getAsInt() != 0 : e.getAsBoolean();
    }

    public static MutableComponent fromJsonTree(JsonElement e) {
        if (e.isJsonPrimitive()) {
            return Component.literal(e.getAsString());
        }
        if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            if (a.isEmpty()) {
                throw new JsonParseException("Unexpected empty array of components");
            }
            MutableComponent first = fromJsonTree(a.get(0));
            for (int i = 1; i < a.size(); i++) {
                first.append(fromJsonTree(a.get(i)));
            }
            return first;
        }
        if (!e.isJsonObject()) {
            throw new JsonParseException("Don't know how to turn " + e + " into a Component");
        }
        JsonObject o = e.getAsJsonObject();
        MutableComponent c;
        if (o.has("text")) {
            c = Component.literal(o.get("text").getAsString());
        } else if (o.has("translate")) {
            String key = o.get("translate").getAsString();
            String fallback = o.has("fallback") ? o.get("fallback").getAsString() : null;
            Object[] args = TranslatableContents.NO_ARGS;
            if (o.has("with")) {
                JsonArray with = o.getAsJsonArray("with");
                args = new Object[with.size()];
                for (int i = 0; i < args.length; i++) {
                    JsonElement arg = with.get(i);
                    if (arg.isJsonPrimitive() && arg.getAsJsonPrimitive().isNumber()) {
                        args[i] = number(arg.getAsString());
                    } else if (arg.isJsonPrimitive() && arg.getAsJsonPrimitive().isBoolean()) {
                        args[i] = arg.getAsBoolean();
                    } else if (arg.isJsonPrimitive()) {
                        args[i] = arg.getAsString();
                    } else {
                        args[i] = fromJsonTree(arg);
                    }
                }
            }
            c = Component.translatableWithFallback(key, fallback, args);
        } else {
            throw new JsonParseException("Don't know how to turn " + e + " into a Component");
        }
        Style style = Style.EMPTY;
        if (o.has("color")) {
            style = style.withColor(TextColor.parseColor(o.get("color").getAsString()).getOrThrow(JsonParseException::new));
        }
        if (o.has("bold")) {
            style = style.withBold(flag(o.get("bold")));
        }
        if (o.has("italic")) {
            style = style.withItalic(flag(o.get("italic")));
        }
        if (o.has("underlined")) {
            style = style.withUnderlined(flag(o.get("underlined")));
        }
        if (o.has("strikethrough")) {
            style = style.withStrikethrough(flag(o.get("strikethrough")));
        }
        if (o.has("obfuscated")) {
            style = style.withObfuscated(flag(o.get("obfuscated")));
        }
        if (o.has("insertion")) {
            style = style.withInsertion(o.get("insertion").getAsString());
        }
        if (o.has("font")) {
            style = style.withFont(ResourceLocation.tryParse(o.get("font").getAsString()));
        }
        if (o.has("clickEvent")) {
            JsonObject ev = o.getAsJsonObject("clickEvent");
            ClickEvent.Action action = ClickEvent.Action.byName(ev.get("action").getAsString());
            // An unknown click action is dropped silently here, whereas the game's codec fails to
            // parse it.
            if (action != null) {
                style = style.withClickEvent(new ClickEvent(action, ev.get("value").getAsString()));
            }
        }
        if (o.has("hoverEvent")) {
            JsonObject ev = o.getAsJsonObject("hoverEvent");
            // Any other hover action is dropped, while the game also reads show_item and
            // show_entity.
            if ("show_text".equals(ev.get("action").getAsString()) && ev.has("contents")) {
                style = style.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, fromJsonTree(ev.get("contents"))));
            }
        }
        c.setStyle(style);
        if (o.has("extra")) {
            for (JsonElement s : o.getAsJsonArray("extra")) {
                c.append(fromJsonTree(s));
            }
        }
        return c;
    }
}
