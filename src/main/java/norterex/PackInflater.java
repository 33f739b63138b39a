package norterex;

import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.jetbrains.annotations.NotNull;

/**
 * Inflates object data from a pack, reading a range of the pack file through {@link #source}.
 */
final class PackInflater {
    final PackInflaterSource source;
    final ObjectInflater inflater;

    PackInflater(@NotNull PackFile pack) {
        this.source = new PackInflaterSource(pack);
        this.inflater = new ObjectInflater(source);
    }

    /** Inflates one zlib stream, counting the bytes it produced. */
    static final class ObjectInflater {
        private final InflaterInput input;
        private final Inflater inflater = new Inflater();
        private long total;
        private long expected = -1;
        private int lastInput;

        ObjectInflater(@NotNull InflaterInput input) {
            this.input = input;
        }

        /** The object size the next reads should produce in all. */
        void expect(long size) {
            expected = size;
        }

        /** Inflates into the buffer; returns the count, 0 at the end of the stream. */
        int inflate(byte @NotNull [] buffer, int offset, int length) throws IOException {
            if (length == 0) {
                return 0;
            }
            try {
                while (true) {
                    int count = inflater.inflate(buffer, offset, length);
                    if (count > 0) {
                        total += count;
                        return count;
                    }
                    if (inflater.finished()) {
                        return 0;
                    }
                    if (inflater.needsDictionary()) {
                        throw new IOException("Unexpected preset dictionary in pack data");
                    }
                    if (inflater.needsInput()) {
                        if (lastInput > 0) {
                            input.update(lastInput);
                        }
                        if (!input.fill(inflater)) {
                            throw new IOException("Unexpected end of pack data");
                        }
                        lastInput = inflater.getRemaining();
                    }
                }
            } catch (DataFormatException e) {
                throw new IOException(e.getMessage(), e);
            }
        }

        /**
         * Ends the current stream and returns the bytes inflated, at most {@code limit}. With the limit
         * {@link Integer#MAX_VALUE} the whole stream must have been read, exactly the expected size.
         */
        int finish(@NotNull CommitId id, int limit) throws IOException, CorruptObjectException {
            try {
                if (limit == Integer.MAX_VALUE) {
                    byte[] probe = new byte[1];
                    if (inflate(probe, 0, 1) != 0 || expected >= 0 && total != expected) {
                        throw new CorruptObjectException(id, "Object " + id + " has an unexpected size in its pack");
                    }
                    input.update(lastInput - inflater.getRemaining());
                    input.finish(inflater);
                }
                return (int) Math.min(total, limit);
            } finally {
                inflater.reset();
                total = 0;
                expected = -1;
                lastInput = 0;
            }
        }
    }
}
