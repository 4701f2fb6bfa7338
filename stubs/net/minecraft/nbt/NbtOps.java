// Stand-in for Minecraft 1.21.1: NbtOps, the DynamicOps over NBT tags used by codecs.
package net.minecraft.nbt;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapLike;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    protected NbtOps() {
    }

    @Override
    public Tag empty() {
        return EndTag.INSTANCE;
    }

    @Override
    public Tag createNumeric(Number n) {
        // Each boxed type gets its own tag here, so the DynamicOps default createInt lands here
        // and gives an IntTag; the real createNumeric always makes a DoubleTag, and the real
        // NbtOps overrides createInt and its siblings to keep their types.
        if (n instanceof Byte b) {
            return ByteTag.valueOf(b);
        } else if (n instanceof Short s) {
            return ShortTag.valueOf(s);
        } else if (n instanceof Integer i) {
            return IntTag.valueOf(i);
        } else if (n instanceof Long l) {
            return LongTag.valueOf(l);
        } else if (n instanceof Float f) {
            return FloatTag.valueOf(f);
        }
        return DoubleTag.valueOf(n.doubleValue());
    }

    @Override
    public Tag createString(String value) {
        return StringTag.valueOf(value);
    }

    @Override
    public Tag createBoolean(boolean value) {
        return ByteTag.valueOf(value);
    }

    /** Lists of ints, bytes or longs become array tags; mixed lists wrap non-compounds as {"": value}. */
    @Override
    public Tag createList(Stream<Tag> values) {
        List<Tag> items = values.toList();
        if (items.isEmpty()) {
            return new ListTag();
        }
        byte type = items.get(0).getId();
        boolean same = items.stream().allMatch(t -> t.getId() == type);
        if (same && type == Tag.TAG_INT) {
            return new IntArrayTag(items.stream().mapToInt(t -> ((NumericTag) t).getAsInt()).toArray());
        }
        if (same && type == Tag.TAG_LONG) {
            return new LongArrayTag(items.stream().mapToLong(t -> ((NumericTag) t).getAsLong()).toArray());
        }
        if (same && type == Tag.TAG_BYTE) {
            byte[] data = new byte[items.size()];
            for (int i = 0; i < data.length; i++) {
                data[i] = ((NumericTag) items.get(i)).getAsByte();
            }
            return new ByteArrayTag(data);
        }
        ListTag list = new ListTag();
        for (Tag t : items) {
            if (same || t instanceof CompoundTag c && !isWrapper(c)) {
                list.add(t);
            } else {
                CompoundTag wrap = new CompoundTag();
                wrap.put("", t);
                list.add(wrap);
            }
        }
        return list;
    }

    private static boolean isWrapper(CompoundTag c) {
        return c.size() == 1 && c.contains("");
    }

    @Override
    public Tag createMap(Map<Tag, Tag> map) {
        CompoundTag out = new CompoundTag();
        map.forEach((k, v) -> {
            if (v.getId() != Tag.TAG_END) {
                out.put(k.getAsString(), v);
            }
        });
        return out;
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.getAsNumber())
                : DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.getAsString())
                : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        if (input instanceof ListTag l) {
            List<Tag> out = new ArrayList<>();
            for (Tag t : l) {
                out.add(t instanceof CompoundTag c && isWrapper(c) ? c.get("") : t);
            }
            return DataResult.success(out.stream());
        } else if (input instanceof IntArrayTag a) {
            return DataResult.success(IntStream.of(a.getAsIntArray()).mapToObj(IntTag::valueOf));
        } else if (input instanceof LongArrayTag a) {
            return DataResult.success(java.util.stream.LongStream.of(a.getAsLongArray()).mapToObj(LongTag::valueOf));
        } else if (input instanceof ByteArrayTag a) {
            byte[] data = a.getAsByteArray();
            return DataResult.success(IntStream.range(0, data.length).mapToObj(i -> ByteTag.valueOf(data[i])));
        }
        return DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public DataResult<MapLike<Tag>> getMap(Tag input) {
        if (!(input instanceof CompoundTag c)) {
            return DataResult.error(() -> "Not a map: " + input);
        }
        return DataResult.success(new MapLike<>() {
            @Override
            public Tag get(String key) {
                return c.get(key);
            }

            @Override
            public Stream<Pair<Tag, Tag>> entries() {
                return c.getAllKeys().stream().map(k -> Pair.of(StringTag.valueOf(k), c.get(k)));
            }
        });
    }

    @Override
    public String toString() {
        return "NBT";
    }
}
