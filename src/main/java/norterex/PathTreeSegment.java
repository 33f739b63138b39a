/*
 * Wraps a tree name's bytes with equals and hashCode that compare content, so equal names find the
 * same child in a directory's map.
 */
package norterex;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/**
 * One name of a tree path, as raw bytes.
 */
final class PathTreeSegment {
    final byte @NotNull [] bytes;

    /**
     * The array is kept, not copied; changing it later would change the key's hash.
     */
    PathTreeSegment(byte @NotNull [] bytes) {
        this.bytes = bytes;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof PathTreeSegment other && Arrays.equals(bytes, other.bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
