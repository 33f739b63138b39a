/*
 * Reports content as binary when a zero byte appears among its first CHECK_LENGTH bytes, checking
 * an array directly or reading at most that many bytes from a stream.
 */
package norterex;

import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

/**
 * Tells binary content like git does: a NUL byte in the first 8000 bytes.
 */
final class BinaryDetector {
    private static final int CHECK_LENGTH = 8000;

    private BinaryDetector() {
    }

    static boolean isBinary(byte @NotNull [] data) {
        return isBinary(data, data.length);
    }

    static boolean isBinary(byte @NotNull [] data, int length) {
        // The length may be below data.length, as with a stream's shorter head; a length of 0 or
        // an empty array gives false.
        int end = Math.min(length, CHECK_LENGTH);
        for (int i = 0; i < end; i++) {
            if (data[i] == 0) {
                return true;
            }
        }
        return false;
    }

    static boolean isBinary(@NotNull InputStream stream) throws IOException {
        // readNBytes stops at CHECK_LENGTH bytes or the stream's end, so a short stream gives a
        // shorter array; the stream is left advanced.
        byte[] head = stream.readNBytes(CHECK_LENGTH);
        return isBinary(head, head.length);
    }
}
