// Stand-in for Minecraft 1.21.1: HolderSet, a list of holders, either direct or a named tag.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.tags.TagKey;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    List<Holder<T>> contents();

    default int size() {
        return contents().size();
    }

    default Holder<T> get(int i) {
        return contents().get(i);
    }

    default boolean contains(Holder<T> holder) {
        return contents().contains(holder);
    }

    @Override
    default Iterator<Holder<T>> iterator() {
        return contents().iterator();
    }

    @SafeVarargs
    static <T> Direct<T> direct(Holder<T>... holders) {
        return new Direct<>(List.of(holders));
    }

    final class Direct<T> implements HolderSet<T> {
        private final List<Holder<T>> contents;

        Direct(List<Holder<T>> contents) {
            this.contents = contents;
        }

        @Override
        public List<Holder<T>> contents() {
            return contents;
        }

        @Override
        public String toString() {
            return "DirectSet[" + contents + "]";
        }
    }

    /** A tag's members, kept up to date by its registry. */
    final class Named<T> implements HolderSet<T> {
        private final TagKey<T> key;
        private final List<Holder<T>> contents = new ArrayList<>();

        public Named(TagKey<T> key) {
            this.key = key;
        }

        @Override
        public List<Holder<T>> contents() {
            // A tag that was never bound reads as an empty list here, while the game's Named
            // throws IllegalStateException when an unbound tag's contents are read.
            return java.util.Collections.unmodifiableList(contents);
        }

        public void bind(List<? extends Holder<T>> members) {
            contents.clear();
            contents.addAll(members);
        }

        @Override
        public String toString() {
            return "NamedSet(" + key + ")[" + contents + "]";
        }
    }
}
