/*
 * Reads objects out of a pack file. The constructor checks the signature and version and keeps the
 * trailing checksum. readObject follows an object's chain of deltas back to a stored base,
 * inflates that base and applies the deltas outward to reach the requested object. Heap results
 * built along the way go into the shared DeltaBaseCache under their pack offset, so later reads
 * can stop a chain early. Large objects use tracked direct buffers that dispose can release, or
 * are streamed straight from the file. When the index supplies a CRC, it is checked over the
 * requested entry's header and compressed data.
 */
package norterex;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.CRC32;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class PackFile extends RandomAccessSource
{
    private static final byte[] PACK_SIGNATURE = { 'P', 'A', 'C', 'K' };
    @NotNull private final PackIndex index;
    @NotNull private final DeltaBaseCache deltaBaseCache;
    @NotNull private final ObjectDatabase objectDb;
    private final CommitLabels objectIdType;
    private final CRC32 crc;
    private final PackInflater reader;
    /**
     * Scratch space sized to one object id, used to read the base id of reference deltas.
     */
    private final byte[] buffer;
    private final Set<DirectObjectBuffer> bufferedObjects = new HashSet<>();
    private final ObjectHeaderReader headerReader;
    private final OffsetDeltaReader offsetReader;
    private final byte checksum[];

    public PackFile(@NotNull final Path packFile, @NotNull final PackIndex index, @NotNull final DeltaBaseCache deltaBaseCache, @NotNull final ObjectDatabase objectDb, @NotNull final CommitLabels objectIdType, final boolean verifyCrc)
        throws IOException
    {
        super(packFile);

        this.index = index;
        this.deltaBaseCache = deltaBaseCache;
        this.objectDb = objectDb;
        this.objectIdType = objectIdType;
        this.crc = verifyCrc ? new CRC32() : null;
        this.reader = new PackInflater(this);

        // The file must start with the four signature bytes and carry version 2 at byte offset 4.
        final byte[] sig = this.readBytes(0, PACK_SIGNATURE.length);
        if (!Arrays.equals(sig, PACK_SIGNATURE))
        {
            throw createError("Invalid pack file signature");
        }

        final int ver = this.readInt(4);
        if (ver != 2)
        {
            throw createError("Invalid pack file version " + ver);
        }

        this.readInt(4);
        this.buffer = new byte[objectIdType.getIdLength()];
        // The last id-length bytes of the file hold the pack checksum that ObjectPack compares
        // with the index.
        this.checksum = this.readBytes(this.getLength() - this.buffer.length, this.buffer.length);

        this.headerReader = new ObjectHeaderReader(this);
        this.offsetReader = new OffsetDeltaReader(this);
    }

    @Override
    public void dispose()
    {
        // Direct buffers still tracked at dispose are released and detached from their holders.
        for (final DirectObjectBuffer o : bufferedObjects)
        {
            final ByteBuffer b = o.buffer;
            o.buffer = null;
            Buffers.release(b);
        }
        super.dispose();
    }

    @NotNull
    public StoredObject readObject(long pos, @NotNull final CommitId id, @Nullable final ObjectType expectedType, long expectedCrc, final int maxHeapSize)
        throws ObjectStoreException
    {
        try
        {
            final long startOffset = pos;
            PendingDelta toApply = null;
            ObjectBuffer obj = null;
            // CRC state is reset only when a check will run; an expectedCrc below zero disables
            // it.
            if (this.crc != null && expectedCrc >= 0)
            {
                this.crc.reset();
            }
            long curPtr = pos;
            long dataOffset = pos;
            long dataEnd = -1;
            boolean first = true;
            long objectSize;
            int objectType;
            while (true)
            {
                // A cached entry at the current position is used as the fully built base. Its
                // bytes were not hashed here, so CRC checking is switched off.
                final DeltaBase p = this.deltaBaseCache.get(this, pos);
                if (p != null)
                {
                    obj = HeapObjectBuffer.wrap(p.data);
                    objectType = p.type;
                    objectSize = -1;
                    expectedCrc = -1;
                    break;
                }
                long c = curPtr + 1;
                byte b = this.readByte(curPtr);
                // Bits 4 to 6 of the first header byte hold the type code. The header reader then
                // consumes the size bytes and returns the position after them.
                objectType = (b >> 4 & 0x7);
                curPtr = this.headerReader.read(b, c);
                objectSize = this.headerReader.size;
                // Codes 6 and 7 are deltas whose base lies at a backward offset or is named by id.
                // Each is pushed on the toApply list, and the loop continues at the base.
                if (objectType == 6 || objectType == 7)
                {
                    final int fullObjectSize = ObjectDatabase.toIntSize(objectSize, id);
                    long basePos;
                    if (objectType == 6)
                    {
                        c = this.offsetReader.read(curPtr);
                        final long basePtr = pos - this.offsetReader.offset;
                        dataOffset = c;
                        // The new node links to the previous head. After the walk, the head is the
                        // delta nearest the base and the last node is the requested object's own
                        // delta. headerLength is the distance from the entry start to its
                        // compressed data.
                        toApply = new PendingDelta(toApply, pos, fullObjectSize, (int) (dataOffset - pos));
                        pos = basePtr;
                        curPtr = pos;
                    }
                    else
                    {
                        this.readFully(curPtr, this.buffer);
                        c = (curPtr += this.buffer.length);

                        final CommitId baseId = this.objectIdType.fromBytes(this.buffer);

                        basePos = this.index.findOffset(baseId);
                        if (basePos < 0)
                        {
                            throw new ObjectStoreException("Invalid ref base '" + baseId + "'");
                        }

                        dataOffset = c;
                        toApply = new PendingDelta(toApply, pos, fullObjectSize, (int) (dataOffset - pos));
                        pos = basePos;
                        curPtr = pos;
                    }
                    // Only the requested entry's header end is kept, since it bounds the header
                    // bytes covered by the CRC.
                    if (first)
                    {
                        dataEnd = dataOffset;
                        first = false;
                    }
                }
                else
                {
                    if (first)
                    {
                        dataEnd = curPtr;
                    }
                    break;
                }
            }
            if (this.crc != null && expectedCrc >= 0)
            {
                // Header bytes are hashed here, and readAndVerify continues the same CRC over the
                // compressed data, so this step must come first.
                this.crc.update(this.readBytes(startOffset, (int) (dataEnd - startOffset)));
            }
            // The type comes from the chain's base, since deltas carry no type of their own; a
            // delta whose base has code 2 reports type 2.
            final ObjectType type = ObjectType.fromCode(objectType);
            if (expectedType != null && type != expectedType)
            {
                throw new ObjectTypeMismatchException(id, type, expectedType);
            }
            if (obj == null)
            {
                switch (objectType)
                {
                    case 1:
                    case 2:
                    case 4:
                    {
                        obj = new HeapObjectBuffer(ObjectDatabase.toIntSize(objectSize, id));
                        break;
                    }
                    case 3:
                    {
                        // Code 3 stays on the heap up to 1 << 26 (67,108,864) bytes when deltas
                        // follow, or up to maxHeapSize otherwise. With maxHeapSize 0, as contains
                        // passes, any non-empty code 3 object without deltas is streamed.
                        if (objectSize <= ((toApply != null) ? (1 << 26) : maxHeapSize))
                        {
                            obj = new HeapObjectBuffer((int) objectSize);
                            break;
                        }
                        DirectObjectBuffer sober;
                        if (toApply == null)
                        {
                            // Without deltas, the object is streamed from the pack instead of
                            // being inflated into memory here.
                            final PackRegionSource in = new PackRegionSource(this, curPtr);
                            return this.objectDb.createStreamObject(id, type, in, objectSize);
                        }
                        // Added to the tracked set so dispose can release it.
                        sober = new DirectObjectBuffer(ObjectDatabase.toIntSize(objectSize, id));
                        obj = sober;
                        this.bufferedObjects.add(sober);
                        break;
                    }
                    default:
                    {
                        throw new ObjectStoreException("Unknown type '" + objectType + "'");
                    }
                }
                // The base's CRC is checked only when the base is the requested object itself,
                // that is, when no deltas follow.
                this.readAndVerify(curPtr, obj, id, (toApply != null) ? -1 : expectedCrc);
            }
            while (toApply != null)
            {
                final HeapObjectBuffer delta = new HeapObjectBuffer(toApply.size);
                // Only the last delta, which is the requested object's own data, is CRC checked.
                this.readAndVerify(toApply.position + toApply.headerLength, delta, id, (toApply.next != null) ? -1 : expectedCrc);
                // The result size is read from the delta's own header; sizes at or above
                // Integer.MAX_VALUE cannot fit an array.
                final long newSize = DeltaApplier.getResultSize(delta.data);
                if (newSize >= 2147483647L)
                {
                    throw new ObjectStoreException("Can't apply delta larger than Integer.MAX_VALUE");
                }
                if (obj instanceof HeapObjectBuffer)
                {
                    final HeapObjectBuffer object = new HeapObjectBuffer((int) newSize);
                    DeltaApplier.HEAP.apply(((HeapObjectBuffer) obj).data, delta.data, object.data);
                    obj = object;
                    // Each result is cached at its delta's position with the base type, so a later
                    // read of that object can start from it.
                    this.deltaBaseCache.put(this, toApply.position, ((HeapObjectBuffer) obj).data, objectType);
                }
                else
                {
                    final DirectObjectBuffer object2 = new DirectObjectBuffer((int) newSize);
                    this.bufferedObjects.add(object2);
                    DeltaApplier.DIRECT.apply(((DirectObjectBuffer) obj).buffer, delta.data, object2.buffer);
                    // The consumed direct buffer must still be tracked; it is removed and released
                    // once its replacement holds the result.
                    Check.isTrue(this.bufferedObjects.remove(obj));
                    obj.release();
                    obj = object2;
                }
                objectSize = newSize;
                toApply = toApply.next;
            }
            if (obj instanceof HeapObjectBuffer)
            {
                return this.objectDb.createObject(id, type, ((HeapObjectBuffer) obj).data);
            }
            final DirectObjectBuffer sober2 = (DirectObjectBuffer) obj;
            final ByteBuffer b2 = sober2.buffer;
            // Direct results are exposed as a stream over the buffer instead of being copied to
            // the heap.
            final ObjectStreamSource data = new PackObjectStream(this, b2, sober2);
            return this.objectDb.createStreamObject(id, type, data, objectSize);
        }
        catch (final IOException ex)
        {
            throw new ObjectStoreException(ex);
        }
    }

    public long getObjectSize(long pos, @NotNull CommitId id)
        throws ObjectStoreException
    {
        // A cached entry already holds the built object, so its length is the size.
        final DeltaBase p = this.deltaBaseCache.get(this, pos);
        if (p != null)
        {
            return (long) p.data.length;
        }
        try
        {
            long c = pos + 1;
            byte b = this.readByte(pos);
            final int typeCode = b >> 4 & 0x7;
            long dataOffset = this.headerReader.read(b, c);
            long sz = this.headerReader.size;
            switch (typeCode)
            {
                case 6:
                {
                    dataOffset = this.offsetReader.read(dataOffset);
                    break;
                }
                case 7:
                {
                    dataOffset += this.objectIdType.getIdLength();
                    break;
                }
                default:
                {
                    // Non-delta types report the size straight from the header.
                    return sz;
                }
            }
            // For deltas, inflating the first 20 bytes, trimmed to the count finish returns, is
            // enough to read the result size from the delta header without applying the chain.
            final HeapObjectBuffer head = new HeapObjectBuffer(20);
            this.reader.source.setRange(dataOffset, head.getSize(), null);
            head.readFrom(this.reader);
            final int n = this.reader.inflater.finish(id, head.getSize());
            final byte[] a = Arrays.copyOf(head.data, n);
            sz = DeltaApplier.getResultSize(a);
            return sz;
        }
        catch (final IOException ex)
        {
            throw new ObjectStoreException(ex);
        }
    }

    public byte[] getChecksum()
    {
        return this.checksum;
    }

    private void readAndVerify(final long pos, final ObjectBuffer dst, final CommitId id, final long expectedCrc)
        throws IOException, CorruptObjectException
    {
        // Passing the CRC to the source makes it hash the compressed bytes as they are fed to the
        // inflater.
        final CRC32 checkCRC = (expectedCrc >= 0) ? this.crc : null;
        this.reader.source.setRange(pos, dst.getSize(), checkCRC);
        dst.readFrom(this.reader);
        this.reader.inflater.finish(id, Integer.MAX_VALUE);
        if (this.crc != null && expectedCrc >= 0)
        {
            final long realCheckSum = this.crc.getValue();
            if (expectedCrc != realCheckSum)
            {
                throw new CorruptObjectException(id, "CRC-32 mismatch for " + id.toHexString() + ": expected=" + expectedCrc + " actual=" + realCheckSum);
            }
        }
    }
}
