/*
 * Holds an object id's raw bytes with their hash computed once, and gives hex text, single
 * unsigned bytes and ordering. Comparison is unsigned and byte by byte, the same order
 * CommitGraphFile's lookup search relies on.
 */
package norterex;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/**
 * A git object id (SHA-1 or SHA-256), immutable.
 */
public final class CommitId implements Comparable<CommitId> {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private final byte[] raw;
    private final int hash;

    /**
     * The array is kept as given, not copied, so it must not change afterwards or the cached hash
     * no longer fits.
     */
    CommitId(byte @NotNull [] raw) {
        this.raw = raw;
        this.hash = Arrays.hashCode(raw);
    }

    @NotNull
    public String toHexString() {
        char[] chars = new char[raw.length * 2];
        for (int i = 0; i < raw.length; i++) {
            // Masking after the shift undoes sign extension: byte 0xa3 gives 'a', then '3'.
            chars[2 * i] = HEX[(raw[i] >> 4) & 0xf];
            chars[2 * i + 1] = HEX[raw[i] & 0xf];
        }
        return new String(chars);
    }

    /** The unsigned value of the byte at the given index. */
    public int getByte(int index) {
        return raw[index] & 0xff;
    }

    public void copyRawTo(byte @NotNull [] target, int offset) {
        System.arraycopy(raw, 0, target, offset, raw.length);
    }

    @Override
    public int compareTo(@NotNull CommitId other) {
        return Arrays.compareUnsigned(raw, other.raw);
    }

    @Override
    public boolean equals(Object obj) {
        // The cached hash rejects most unequal ids before the arrays are compared.
        return obj instanceof CommitId other && hash == other.hash && Arrays.equals(raw, other.raw);
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public String toString() {
        return toHexString();
    }
}
