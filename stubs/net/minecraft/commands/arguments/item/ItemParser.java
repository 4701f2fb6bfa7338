// Stand-in for Minecraft 1.21.1: ItemParser, reads "ns:item[ns:component=SNBT,!ns:component]" as /give does.
package net.minecraft.commands.arguments.item;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.serialization.DataResult;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/**
 * Reads the text only and offers no tab-completion suggestions, unlike the game's ItemParser,
 * which also feeds suggestions to the command parser while it reads.
 */
public class ItemParser {
    public static final DynamicCommandExceptionType ERROR_UNKNOWN_ITEM =
            new DynamicCommandExceptionType(id -> new LiteralMessage("Unknown item '" + id + "'"));
    public static final DynamicCommandExceptionType ERROR_UNKNOWN_COMPONENT =
            new DynamicCommandExceptionType(id -> new LiteralMessage("Unknown component '" + id + "'"));
    public static final DynamicCommandExceptionType ERROR_REPEATED_COMPONENT =
            new DynamicCommandExceptionType(id -> new LiteralMessage("Can't repeat component '" + id + "'"));
    public static final DynamicCommandExceptionType ERROR_MALFORMED_COMPONENT =
            new DynamicCommandExceptionType(why -> new LiteralMessage("Malformed component: " + why));
    public static final SimpleCommandExceptionType ERROR_EXPECTED_COMPONENT =
            new SimpleCommandExceptionType(new LiteralMessage("Expected item component"));
    public static final SimpleCommandExceptionType ERROR_INVALID_ID =
            new SimpleCommandExceptionType(new LiteralMessage("Invalid ID"));

    public record ItemResult(Holder<Item> item, DataComponentPatch components) {
    }

    private final HolderLookup.Provider registries;

    public ItemParser(HolderLookup.Provider registries) {
        this.registries = registries;
    }

    public ItemResult parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        ResourceLocation id = readId(reader);
        Holder<Item> item = registries.lookupOrThrow(Registries.ITEM).get(ResourceKey.create(Registries.ITEM, id))
                .map(h -> (Holder<Item>) h).orElse(null);
        if (item == null) {
            reader.setCursor(start);
            throw ERROR_UNKNOWN_ITEM.createWithContext(reader, id);
        }
        DataComponentPatch.Builder patch = DataComponentPatch.builder();
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            Set<DataComponentType<?>> seen = new HashSet<>();
            reader.skipWhitespace();
            while (reader.canRead() && reader.peek() != ']') {
                reader.skipWhitespace();
                boolean remove = reader.canRead() && reader.peek() == '!';
                if (remove) reader.skip();
                DataComponentType<?> type = readComponentType(reader);
                if (!seen.add(type)) throw ERROR_REPEATED_COMPONENT.create(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type));
                if (remove) {
                    patch.remove(type);
                } else {
                    reader.skipWhitespace();
                    reader.expect('=');
                    reader.skipWhitespace();
                    readComponent(reader, patch, type);
                }
                reader.skipWhitespace();
                if (!reader.canRead() || reader.peek() != ',') break;
                reader.skip();
                reader.skipWhitespace();
            }
            reader.expect(']');
        }
        return new ItemResult(item, patch.build());
    }

    private static ResourceLocation readId(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && isIdChar(reader.peek())) reader.skip();
        String text = reader.getString().substring(start, reader.getCursor());
        ResourceLocation id = ResourceLocation.tryParse(text);
        if (text.isEmpty() || id == null) {
            reader.setCursor(start);
            throw ERROR_INVALID_ID.createWithContext(reader);
        }
        return id;
    }

    private static boolean isIdChar(char c) {
        return c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c == '_' || c == ':' || c == '/' || c == '.' || c == '-';
    }

    private static DataComponentType<?> readComponentType(StringReader reader) throws CommandSyntaxException {
        if (!reader.canRead()) throw ERROR_EXPECTED_COMPONENT.createWithContext(reader);
        int start = reader.getCursor();
        ResourceLocation id = readId(reader);
        DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.get(id);
        if (type == null || type.isTransient()) {
            reader.setCursor(start);
            throw ERROR_UNKNOWN_COMPONENT.createWithContext(reader, id);
        }
        return type;
    }

    private <T> void readComponent(StringReader reader, DataComponentPatch.Builder patch, DataComponentType<T> type)
            throws CommandSyntaxException {
        int start = reader.getCursor();
        Tag tag;
        try {
            tag = new TagParser(reader).readValue();
        } catch (IllegalArgumentException e) {
            reader.setCursor(start);
            throw ERROR_MALFORMED_COMPONENT.createWithContext(reader, e.getMessage());
        }
        DataResult<T> value = type.codecOrThrow().parse(registries.createSerializationContext(NbtOps.INSTANCE), tag);
        if (value.result().isEmpty()) {
            reader.setCursor(start);
            throw ERROR_MALFORMED_COMPONENT.createWithContext(reader,
                    BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type) + ": " + value.error().get().message());
        }
        patch.set(type, value.result().get());
    }
}
