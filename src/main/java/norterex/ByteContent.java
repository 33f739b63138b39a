/*
 * Creates a fresh stream over the same held array on each call, so every stream reads from the
 * first byte.
 */
package norterex;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

/** A content held in memory. */
final class ByteContent implements ContentFactory {
    private final byte @NotNull [] bytes;

    ByteContent(byte @NotNull [] bytes) {
        this.bytes = bytes;
    }

    @Override
    @NotNull
    public InputStream createStream() {
        return new ByteArrayInputStream(bytes);
    }
}
