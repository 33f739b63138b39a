/*
 * Hashes the lines of one source into a compact open-addressed table and scores how much two such
 * tables overlap. loadFrom chooses between hashing cached bytes and hashing a stream, records
 * whether the source fits its limit, and drops the table when it does not. hashLines and
 * hashStream cut lines at '\n' or after 64 counted bytes and pass each hash to addHash, which
 * packs the hash into the high 32 bits and a byte count into the low 32 bits. Both tables must go
 * through sortTable before similarity is called, because the merge reads them in ascending order.
 */
package norterex;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.io.SequenceInputStream;
import java.util.Arrays;

/**
 * An open-addressed, compact hash table of per-line hashes, used to compute
 * the similarity of two sources.
 *
 * <p>Sources exceeding the configured size limits are flagged as
 * {@linkplain #isFits() not fit}.</p>
 */
public class LineHashIndex {

    /**
     * A single preallocated instance, thrown when allocating a larger table fails with
     * OutOfMemoryError.
     */
    private static final IndexOverflowException overflowError = new IndexOverflowException();

    /** Size limit for text sources. */
    private final int textLimit;

    private final int binaryLimit;

    private boolean loaded;

    /**
     * Indicates whether the source stayed within the size limits.
     */
    private boolean fits;

    /**
     * Bytes consumed by the last hashLines or hashStream call, including skipped CRs; this is the
     * denominator of similarity.
     */
    private long totalBytes;

    /**
     * The number of slots currently in use.
     */
    private int usedSlots;

    /**
     * When usedSlots reaches this, the next new hash grows the table first; 160 for the initial
     * 256 slots.
     */
    private int threshold;

    /**
     * Table of hash lines.
     *
     * <p>4-byte hash combined with 4-byte count of the number of lines having that hash.</p>
     */
    private long[] table;

    /**
     * Table length is always 1 << tableBits; grow stops at 30.
     */
    private int tableBits;

    LineHashIndex(int textLimit, int binaryLimit) {
        Check.check(textLimit >= 0 && binaryLimit >= 0);

        this.textLimit = textLimit;
        this.binaryLimit = binaryLimit;

        tableBits = 8;
        table = new long[1 << tableBits];
        threshold = capacityFor(tableBits);
    }

    /**
     * After the first call this only returns the stored result, so a source is hashed at most
     * once.
     */
    boolean loadFrom(StoredObject data) throws IOException, RepositoryException {
        if (loaded) return fits;

        try {
            var dataBytes = data.getCachedBytes();
            if (dataBytes == null) {
                fits = loadStreaming(data);
            } else {
                // Cached bytes choose their limit by content type. A source of exactly the limit
                // length still fits.
                var limit = Repository6.isBinary(dataBytes) ? binaryLimit : textLimit;
                fits = dataBytes.length <= limit;
                if (fits) {
                    // No need to copy data
                    hashLines(dataBytes, 0, dataBytes.length);
                }
            }
            loaded = true;
            if (!fits) {
                table = null;
            }
            return fits;
        } catch (IndexOverflowException e) {
            loaded = true;
            fits = false;
            table = null;
            throw e;
        }
    }

    boolean isFits() {
        return fits;
    }

    /**
     * Hashes each line as h*33+b starting from 5381. For text, a '\r' directly before '\n' is
     * neither hashed nor counted, so "ab\r\n" and "ab\n" give the same entry with count 3.
     */
    void hashLines(byte[] data, int offset, int limit) throws IndexOverflowException {
        var allowCrlf = !Repository6.isBinary(data);
        int todo = limit;
        int pos = offset;
        totalBytes = limit - offset;

        while (pos < todo) {
            var hash = 5381;
            int lineLength = 0;
            do {
                var b = data[pos++] & 0xFF;
                // The CR is kept when it is the last byte, because no '\n' follows it.
                if (!allowCrlf || b != '\r' || pos >= todo || data[pos] != '\n') {
                    lineLength++;
                    hash = ((hash << 5) + hash) + b;
                    if (b == '\n') {
                        break;
                    }
                }
            } while (pos < todo && lineLength < 64);
            addHash(hash, lineLength);
        }
    }

    void sortTable() {
        Arrays.sort(table);
    }

    /**
     * @return similarity in range [0..scale] to another source
     */
    public int similarity(LineHashIndex rhs, int scale) {
        // Scores against the larger of the two sources. For totals 200 and 100, a shared weight of
        // 80 and a scale of 100, the result is 100*80/200 = 40. Two empty sources score the full
        // scale.
        var smp = Math.max(totalBytes, rhs.totalBytes);
        if (smp == 0) {
            return scale;
        }
        return (int) (scale * sharedWeight(rhs) / smp);
    }

    long sharedWeight(LineHashIndex other) {
        return commonWeight(this, other);
    }

    void hashStream(InputStream input, long maxLines, boolean allowCrlf) throws IOException, IndexOverflowException {
        var f = new PushbackInputStream(input);
        var buf = new byte[4096];

        var todo = maxLines;
        var pos = 0;
        var len = 0;
        totalBytes = 0;

        while (0 < todo) {
            var hash = 5381;
            int c = 0;
            int lineLength = 0;
            do {
                if (pos == len) {
                    pos = 0;
                    len = f.read(buf, 0, (int) Math.min(buf.length, todo - lineLength));
                    if (len <= 0) {
                        if (lineLength == 0) {
                            return;
                        }
                        break;
                    }
                }

                lineLength++;
                var b = buf[pos++] & 0xFF;
                if (allowCrlf && b == '\r') {
                    int nextByte;
                    if (pos < len) {
                        nextByte = buf[pos] & 0xFF;
                    } else if (lineLength < todo) {
                        nextByte = f.read();
                    } else {
                        nextByte = -1;
                    }
                    // When the CR was the buffer's last byte, the peeked byte is pushed back so
                    // the next refill reads it again.
                    if (pos == len && nextByte != -1) {
                        f.unread(nextByte);
                    }
                    if (nextByte == '\n') {
                        continue;
                    }
                }

                c++;
                hash = ((hash << 5) + hash) + b;
                if (b == '\n') {
                    break;
                }
            } while (c < 64 && lineLength < todo);
            // lineLength includes a skipped CR while c does not, so totalBytes counts raw bytes
            // and the table entry counts hashed bytes.
            totalBytes += lineLength;
            addHash(hash, c);
            todo -= lineLength;
            if (len <= 0) {
                return;
            }
        }
    }

    private void addHash(int hash, int cnt) throws IndexOverflowException {
        // Multiplying and then shifting right by one leaves a non-negative 31-bit hash. Packed
        // entries are therefore positive, and sorting moves the zero (empty) slots to the front.
        var lhash = hash * 0x9E370001 >>> 1;
        var slot = slotFor(lhash);

        while (true) {
            var n = table[slot];
            if (n == 0) {
                // The table grows only when a new slot is needed. The hash is probed again
                // afterwards because every slot position changes.
                if (threshold <= usedSlots) {
                    grow();
                    slot = slotFor(lhash);
                    continue;
                }
                table[slot] = packEntry(lhash, cnt);
                usedSlots++;
                break;
            }

            // A repeated hash is not stored twice: its byte count is added to the existing entry.
            if (hashPart(n) == lhash) {
                table[slot] = packEntry(lhash, countPart(n) + cnt);
                break;
            }

            if (++slot == table.length) {
                slot = 0;
            }
        }
    }

    private boolean loadStreaming(StoredObject data) throws IOException, RepositoryException {
        var r = (Boolean) data.withStream(input -> {
            try {
              var initialSize = 8000L;
              // The header reveals whether the source is binary. Taking at most one byte more than
              // the larger limit is enough to show that a small source exceeds its limit.
              var headerBytes = input.readNBytes((int) Math.min(initialSize, Math.max(textLimit, binaryLimit) + 1L));
              var allowCrLf = !Repository6.isBinary(headerBytes);
              var limit = allowCrLf ? textLimit : binaryLimit;
              if (headerBytes.length > limit) {
                  return false;
              }
              // The header is replayed ahead of the rest of the stream, so hashing sees every byte
              // exactly once.
              var copy = new CountingStream(new SequenceInputStream(new ByteArrayInputStream(headerBytes), input));
              // Hashing limit+1 bytes makes an oversized source show up as a count above the
              // limit. For example, with a limit of 1000, a 1500-byte stream stops at 1001, and
              // the method returns false.
              hashStream(copy, limit + 1L, allowCrLf);
              return copy.getCount() <= limit;
            } catch (IOException e) {
                throw new GitIOException(e);
            }
        });
        if (r == null) {
            throw new IOException("Could not load object");
        }
        return r;
    }

    /**
     * Once sorted, used entries fill the last usedSlots positions, so this gives the index where
     * they start.
     */
    private int offsetFromEnd(int arbitraryOffset) {
        return (table.length - usedSlots) + arbitraryOffset;
    }

    /**
     * Takes the top tableBits bits of the 31-bit hash, giving a slot below 1 << tableBits; with 8
     * bits it shifts right by 23.
     */
    private int slotFor(int n) {
        return n >>> (31 - tableBits);
    }

    private void grow() throws IndexOverflowException {
        if (tableBits == 30) throw new IndexOverflowException();
        var oldTable = table;
        var oldAlloc = table.length;
        ++tableBits;
        threshold = capacityFor(tableBits);
        try {
            table = new long[1 << tableBits];
        } catch (OutOfMemoryError e) {
            throw overflowError;
        }
        // Old entries are unique, so rehashing only needs the first empty slot, wrapping past the
        // end.
        for (var i = 0; i < oldAlloc; ++i) {
            var n = oldTable[i];
            if (n != 0) {
                var slot = slotFor(hashPart(n));
                while (table[slot] != 0L) {
                    slot++;
                    if (slot >= table.length) {
                        slot = 0;
                    }
                }
                table[slot] = n;
            }
        }
    }

    private static long commonWeight(LineHashIndex a, LineHashIndex b) {
        var offsetA = a.offsetFromEnd(0);
        var offsetB = b.offsetFromEnd(0);
        return mergeWeights(a.table, offsetA, b.table, offsetB);
    }

    /**
     * A sorted merge: for every hash present in both tables, the smaller of the two byte counts is
     * added. Counts of 10 and 4 contribute 4.
     */
    private static long mergeWeights(long[] a, int offsetA, long[] b, int offsetB) {
        if (offsetA == a.length || offsetB == b.length) {
            return 0;
        }

        long weight = 0;
        int ha = hashPart(a[offsetA]);
        int hb = hashPart(b[offsetB]);
        for (; ; ) {
            if (ha == hb) {
                weight += Math.min(countPart(a[offsetA]), countPart(b[offsetB]));
                if (++offsetA == a.length) break;
                ha = hashPart(a[offsetA]);
                if (++offsetB == b.length) break;
                hb = hashPart(b[offsetB]);
            } else if (ha < hb) {
                if (++offsetA == a.length) break;
                ha = hashPart(a[offsetA]);
            } else {
                if (++offsetB == b.length) break;
                hb = hashPart(b[offsetB]);
            }
        }
        return weight;
    }

    /**
     * Throws when the accumulated count no longer fits in the low 32 bits.
     */
    private static long packEntry(int hash, long count) throws IndexOverflowException {
        if (0xFFFFFFFFL < count) {
            throw new IndexOverflowException();
        }
        return ((long) hash) << 32 | count;
    }

    /**
     * Allows a load of (bits-3)/bits: 256*5/8 = 160 for 8 bits and 512*6/9 = 341 for 9 bits.
     */
    private static int capacityFor(int bits) {
        return ((1 << bits) * (bits - 3)) / bits;
    }

    private static int hashPart(long n) {
        return (int) (n >>> 32);
    }

    private static long countPart(long n) {
        return n & 0xFFFFFFFFL;
    }
}
