/*
 * Parses pairs of hex digits into bytes, then tests ids against them byte by byte and builds the
 * lowest and highest ids that start with them, padded to the id length CommitLabels gives.
 */
package norterex;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/**
 * The leading bytes of object ids, parsed from an even number of hex digits.
 */
public final class IdPrefix {
    private final byte @NotNull [] bytes;

    private IdPrefix(byte @NotNull [] bytes) {
        this.bytes = bytes;
    }

    @NotNull
    public static IdPrefix parse(@NotNull String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd id prefix '" + hex + "'");
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Each pair becomes one byte; a non-hex digit makes parseInt throw
            // NumberFormatException.
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return new IdPrefix(bytes);
    }

    public boolean isEmpty() {
        return bytes.length == 0;
    }

    public boolean matches(@NotNull CommitId id) {
        for (int i = 0; i < bytes.length; i++) {
            // The mask turns a stored byte such as (byte) 0xab, which is -85, back into 171 for
            // the comparison; an empty prefix matches every id.
            if (id.getByte(i) != (bytes[i] & 0xff)) {
                return false;
            }
        }
        return true;
    }

    /** The smallest id with this prefix. */
    @NotNull
    CommitId getStart(@NotNull CommitLabels labels) {
        return labels.fromBytes(Arrays.copyOf(bytes, labels.getIdLength()));
    }

    /** The largest id with this prefix. */
    @NotNull
    CommitId getEnd(@NotNull CommitLabels labels) {
        byte[] end = Arrays.copyOf(bytes, labels.getIdLength());
        // With an id length of 4, the prefix ab gives the start ab000000 and this end abffffff.
        Arrays.fill(end, bytes.length, end.length, (byte) 0xff);
        return labels.fromBytes(end);
    }
}
