/*
 * Fills a direct byte buffer of fixed capacity by inflating a pack entry in 8192-byte chunks, then
 * flips it for reading; release clears the field before handing the buffer to Buffers.
 */
package norterex;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * An object buffer outside the heap, for large objects.
 */
final class DirectObjectBuffer extends ObjectBuffer {
    ByteBuffer buffer;

    DirectObjectBuffer(int size) {
        this.buffer = ByteBuffer.allocateDirect(size);
    }

    @Override
    int getSize() {
        return buffer.capacity();
    }

    @Override
    void readFrom(PackInflater reader) throws IOException {
        reader.inflater.expect(buffer.capacity());
        byte[] chunk = new byte[8192];
        buffer.clear();
        while (buffer.hasRemaining()) {
            int count = reader.inflater.inflate(chunk, 0, Math.min(chunk.length, buffer.remaining()));
            // A zero count ends the loop, which would otherwise spin; after the flip the limit
            // then covers only the bytes actually filled.
            if (count == 0) {
                break;
            }
            buffer.put(chunk, 0, count);
        }
        buffer.flip();
    }

    @Override
    void release() {
        ByteBuffer b = buffer;
        buffer = null;
        Buffers.release(b);
    }
}
