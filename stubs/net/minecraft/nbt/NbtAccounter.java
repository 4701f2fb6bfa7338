// Stand-in for Minecraft 1.21.1: NbtAccounter, a byte quota for reading NBT (only counted, never enforced beyond the limit).
package net.minecraft.nbt;

public final class NbtAccounter {
    private final long quota;
    private long usage;

    public NbtAccounter(long quota) {
        this.quota = quota;
    }

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter(Long.MAX_VALUE);
    }

    public static NbtAccounter create(long quota) {
        return new NbtAccounter(quota);
    }

    public void accountBytes(long bytes) {
        usage += bytes;
        if (usage > quota) {
            throw new NbtException("Tried to read NBT tag that was too big; tried to allocate: " + usage + " bytes where max allowed: " + quota);
        }
    }

    /**
     * Minecraft throws a top-level NbtAccounterException, not this nested class.
     */
    public static final class NbtException extends RuntimeException {
        public NbtException(String message) {
            super(message);
        }
    }
}
