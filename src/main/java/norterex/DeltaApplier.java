/*
 * Applies git pack deltas. A delta starts with the base size and the result size as varints,
 * followed by instructions that either copy a range of the base or insert bytes carried in the
 * delta itself. run decodes and bounds-checks each instruction and hands it to a Target; Heap
 * reads and writes byte arrays, and Direct uses ByteBuffers. getResultSize lets a caller size the
 * result buffer before applying.
 */
package norterex;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.jetbrains.annotations.NotNull;

/**
 * Applies a git delta: base size and result size (varints), then copy and insert instructions.
 */
final class DeltaApplier {
    /**
     * The shared instances hold no state, so one of each serves every caller.
     */
    static final Heap HEAP = new Heap();
    static final Direct DIRECT = new Direct();

    private DeltaApplier() {
    }

    /** The size of the object the delta produces. */
    static long getResultSize(byte @NotNull [] delta) {
        int position = skipVarint(delta, 0);
        return readVarint(delta, position);
    }

    /**
     * Each byte gives 7 bits, lowest group first, and its high bit says another byte follows: the
     * bytes 0x90 0x01 give 0x10 + (1 << 7) = 144.
     */
    private static long readVarint(byte[] delta, int position) {
        long result = 0;
        int shift = 0;
        int c;
        do {
            c = delta[position++];
            result |= (long) (c & 0x7f) << shift;
            shift += 7;
        } while ((c & 0x80) != 0);
        return result;
    }

    private static int skipVarint(byte[] delta, int position) {
        while ((delta[position++] & 0x80) != 0) {
        }
        return position;
    }

    /** Runs the instructions of the delta against a base of the given size. */
    private static void run(byte[] delta, long baseSize, long resultSize, Target target) throws IOException {
        // The first varint must equal the size of the base actually given, since the copy offsets
        // refer to that base.
        if (readVarint(delta, 0) != baseSize) {
            throw new IOException("Delta base size mismatch");
        }
        // Instructions start after both size varints.
        int position = skipVarint(delta, skipVarint(delta, 0));
        long written = 0;
        while (position < delta.length) {
            int cmd = delta[position++] & 0xff;
            // A copy: bits 0 to 3 select which of four offset bytes follow, and bits 4 to 6 which
            // of three size bytes, lowest first. cmd 0x91 reads one offset byte and one size byte,
            // so 0x91 0x0A 0x05 copies 5 bytes from base offset 10.
            if ((cmd & 0x80) != 0) {
                long offset = 0;
                int size = 0;
                for (int i = 0; i < 4; i++) {
                    if ((cmd & 1 << i) != 0) {
                        offset |= (long) (delta[position++] & 0xff) << 8 * i;
                    }
                }
                for (int i = 0; i < 3; i++) {
                    if ((cmd & 0x10 << i) != 0) {
                        size |= (delta[position++] & 0xff) << 8 * i;
                    }
                }
                // Git's delta format reads a copy size of zero as 0x10000 bytes.
                if (size == 0) {
                    size = 0x10000;
                }
                // Offset and size are checked, in long arithmetic, against the base and against
                // the room left in the result before anything is written.
                if (offset + size > baseSize || written + size > resultSize) {
                    throw new IOException("Delta copy out of range");
                }
                target.copy((int) offset, (int) written, size);
                written += size;
            } else if (cmd != 0) {
                // An insert: cmd itself, from 1 to 127, is the number of literal bytes that follow
                // it in the delta, and all of them must lie inside the delta.
                if (position + cmd > delta.length || written + cmd > resultSize) {
                    throw new IOException("Delta insert out of range");
                }
                target.insert(delta, position, (int) written, cmd);
                position += cmd;
                written += cmd;
            } else {
                // Instruction byte 0 is reserved by the format.
                throw new IOException("Invalid delta instruction 0");
            }
        }
        // The instructions must fill the result exactly; a delta that stops short is rejected.
        if (written != resultSize) {
            throw new IOException("Delta result size mismatch");
        }
    }

    private interface Target {
        void copy(int baseOffset, int resultOffset, int size);

        void insert(byte[] delta, int deltaOffset, int resultOffset, int size);
    }

    static final class Heap {
        void apply(byte @NotNull [] base, byte @NotNull [] delta, byte @NotNull [] result) throws IOException {
            run(delta, base.length, result.length, new Target() {
                @Override
                public void copy(int baseOffset, int resultOffset, int size) {
                    System.arraycopy(base, baseOffset, result, resultOffset, size);
                }

                @Override
                public void insert(byte[] source, int deltaOffset, int resultOffset, int size) {
                    System.arraycopy(source, deltaOffset, result, resultOffset, size);
                }
            });
        }
    }

    static final class Direct {
        void apply(@NotNull ByteBuffer base, byte @NotNull [] delta, @NotNull ByteBuffer result) throws IOException {
            // The base size is its limit and the result size its capacity. The absolute put calls
            // write at given indexes and leave the positions of both buffers unchanged.
            run(delta, base.limit(), result.capacity(), new Target() {
                @Override
                public void copy(int baseOffset, int resultOffset, int size) {
                    result.put(resultOffset, base, baseOffset, size);
                }

                @Override
                public void insert(byte[] source, int deltaOffset, int resultOffset, int size) {
                    result.put(resultOffset, source, deltaOffset, size);
                }
            });
        }
    }
}
