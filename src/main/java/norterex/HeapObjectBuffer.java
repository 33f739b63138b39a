/*
 * Object buffer backed by a byte array whose length is its size, filled by inflating data from a
 * pack reader.
 */
package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * An object buffer on the heap.
 */
final class HeapObjectBuffer extends ObjectBuffer {
    final byte[] data;

    HeapObjectBuffer(int size) {
        this(new byte[size]);
    }

    private HeapObjectBuffer(byte @NotNull [] data) {
        this.data = data;
    }

    /**
     * Uses the given array itself, so writes through either reference are shared.
     */
    @NotNull
    static HeapObjectBuffer wrap(byte @NotNull [] data) {
        return new HeapObjectBuffer(data);
    }

    @Override
    int getSize() {
        return data.length;
    }

    @Override
    void readFrom(PackInflater reader) throws IOException {
        reader.inflater.expect(data.length);
        int position = 0;
        // Inflates until the array is full. A call that yields zero bytes ends the loop early and
        // leaves the remaining bytes as they were, which is zeros in a buffer made by size.
        while (position < data.length) {
            int count = reader.inflater.inflate(data, position, data.length - position);
            if (count == 0) {
                break;
            }
            position += count;
        }
    }
}
