// Stand-in for Minecraft 1.21.1: ListTag, an NBT list whose elements share one tag type.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;
    private byte type;

    public ListTag() {
        this(new ArrayList<>(), TAG_END);
    }

    public ListTag(List<Tag> list, byte type) {
        this.list = list;
        this.type = type;
    }

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    public int getElementType() {
        return type;
    }

    private boolean accepts(Tag t) {
        if (t.getId() == TAG_END) {
            return false;
        }
        if (type == TAG_END) {
            type = t.getId();
            return true;
        }
        return type == t.getId();
    }

    @Override
    public Tag get(int i) {
        return list.get(i);
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public Tag set(int i, Tag t) {
        if (!accepts(t)) {
            throw new UnsupportedOperationException("Trying to add tag of type " + t.getId() + " to list of " + type);
        }
        return list.set(i, t);
    }

    @Override
    public void add(int i, Tag t) {
        if (!accepts(t)) {
            throw new UnsupportedOperationException("Trying to add tag of type " + t.getId() + " to list of " + type);
        }
        list.add(i, t);
    }

    @Override
    public Tag remove(int i) {
        Tag old = list.remove(i);
        if (list.isEmpty()) {
            type = TAG_END;
        }
        return old;
    }

    /** Like add, but answers false instead of throwing on a wrong type. */
    public boolean addTag(int i, Tag t) {
        if (!accepts(t)) {
            return false;
        }
        list.add(i, t);
        return true;
    }

    public CompoundTag getCompound(int i) {
        return i >= 0 && i < size() && get(i) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public String getString(int i) {
        if (i < 0 || i >= size()) {
            return "";
        }
        Tag t = get(i);
        return t instanceof StringTag ? t.getAsString() : t.toString();
    }

    private NumericTag num(int i) {
        return i >= 0 && i < size() && get(i) instanceof NumericTag n ? n : null;
    }

    /**
     * Any numeric element is converted here (an IntTag 3 gives 3.0); the real getDouble answers 0
     * unless the element is a DoubleTag.
     */
    public double getDouble(int i) {
        NumericTag n = num(i);
        return n == null ? 0 : n.getAsDouble();
    }

    /**
     * Any numeric element counts here too, while the real getFloat answers 0 unless the element is
     * a FloatTag.
     */
    public float getFloat(int i) {
        NumericTag n = num(i);
        return n == null ? 0 : n.getAsFloat();
    }

    @Override
    public ListTag copy() {
        List<Tag> copy = new ArrayList<>();
        for (Tag t : list) {
            copy.add(t.copy());
        }
        return new ListTag(copy, type);
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeByte(list.isEmpty() ? TAG_END : type);
        out.writeInt(list.size());
        for (Tag t : list) {
            t.write(out);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) {
            sb.append(i == 0 ? "" : ",").append(list.get(i));
        }
        return sb.append(']').toString();
    }

    @Override
    public String getAsString() {
        return toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ListTag l && l.list.equals(list);
    }

    @Override
    public int hashCode() {
        return list.hashCode();
    }
}
