package norterex;

import java.nio.ByteBuffer;

import org.jetbrains.annotations.Nullable;

/**
 * Releases direct buffers.
 */
final class Buffers {
    private Buffers() {
    }

    /** Drops the buffer; its memory is freed with the buffer object. */
    static void release(@Nullable ByteBuffer buffer) {
        if (buffer != null) {
            buffer.clear();
        }
    }
}
