/*
 * Opens a pack together with its index, trying two index readers, and rejects the pair when the
 * checksum recorded in the index differs from the one at the end of the pack. The result answers
 * membership, size, range and read queries. Each query runs the access hook first and then maps an
 * id through the index to a pack offset. Where object data is needed, it hands that offset to the
 * pack reader. I/O failures surface as ObjectStoreException, and after close both index and pack
 * fields are null, so no query may follow.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ObjectPack implements AutoCloseable
{
    private final long lastModified;
    @NotNull private final PackAccessHook cleanup;
    private PackFile packFile;
    private PackIndex index;

    @Nullable
    static ObjectPack open(
        @NotNull final Path indexFile, @NotNull final ObjectDatabase objectDb, @NotNull final DeltaBaseCache deltaCache,
        @NotNull final CommitLabels labels, @NotNull final PackAccessHook cleanup, final boolean verifyCrc)
        throws ObjectStoreException
    {
        // A missing index is an error, while a missing pack below yields null so the caller can
        // skip the pair.
        if (!Files.exists(indexFile))
        {
            throw new ObjectStoreException("Pack index " + indexFile + " does not exist.");
        }

        // Derived by swapping the index name's extension, so pack-1.idx becomes pack-1.pack.
        final Path packFile = toPackPath(indexFile);
        if (packFile == null || !Files.exists(packFile))
        {
            return null;
        }

        try
        {
            PackIndex index;
            try
            {
                index = new PrimaryPackIndex(indexFile, labels);
            }
            catch (final IndexFormatException v)
            {
                // If the fallback reader also fails with an IOException, the original format error
                // is rethrown instead of the fallback's.
                try
                {
                    index = new FallbackPackIndex(indexFile, labels);
                }
                catch (final IOException ignored)
                {
                    throw v;
                }
            }

            final PackFile pack = new PackFile(packFile, index, deltaCache, objectDb, labels, verifyCrc);

            // Validate checksum
            if (!Arrays.equals(index.getPackChecksum(), pack.getChecksum()))
            {
                throw new ObjectStoreException("Invalid pack '" + packFile + "': checksum mismatch with index-file");
            }

            // The pack's modification time is captured once here, and getLastModified returns this
            // value rather than a fresh reading.
            return new ObjectPack(pack, index, Files.getLastModifiedTime(packFile).toMillis(), cleanup);
        }
        catch (final IOException ex)
        {
            throw new ObjectStoreException(ex);
        }
    }

    private ObjectPack(@NotNull final PackFile packFile, @NotNull final PackIndex index, final long lastModified, @NotNull PackAccessHook cleanup)
    {
        this.packFile = packFile;
        this.index = index;
        this.lastModified = lastModified;
        this.cleanup = cleanup;
    }

    @Override
    public void close()
    {
        cleanup.run();

        index.dispose();
        index = null;

        packFile.dispose();
        packFile = null;
    }

    public void forEachInRange(@Nullable final CommitId start, @Nullable final CommitId end, @NotNull final CommitIdConsumer action)
        throws ObjectStoreException
    {
        // Both bounds must be given or both omitted; omitting them visits every object in the
        // index.
        Check.isTrue(start == null == (end == null));

        cleanup.run();

        try
        {
            long position = 0;
            long lastPosition = index.getObjectCount() - 1;

            if (start != null && end != null)
            {
                Check.isTrue(start.compareTo(end) <= 0);

                // A negative result encodes the insertion point as -(point) - 1, so this yields
                // the first entry not below start.
                position = index.findPosition(start);
                if (position < 0)
                {
                    position = -position - 1;
                }

                lastPosition = index.findPosition(end);
                if (lastPosition < 0)
                {
                    // For a missing end, -result - 2 is the entry just before the insertion point.
                    // A result of -4 (point 3) gives 2, so the inclusive range stops at the last
                    // id below end.
                    lastPosition = -lastPosition - 2;
                }

                // position - 1 is allowed so that a range holding no ids produces an empty loop.
                Check.isTrue(lastPosition >= position - 1);
            }

            while (position <= lastPosition)
            {
                final CommitId id = index.getObjectId(position);
                action.accept(id);
                position++;
            }
        }
        catch (final ObjectStoreException ex)
        {
            // ObjectStoreException passes through unchanged instead of being wrapped again by the
            // next handler.
            throw ex;
        }
        catch (final IOException | RepositoryException ex)
        {
            throw new ObjectStoreException(ex);
        }
    }

    public boolean contains(@NotNull final CommitId id, @Nullable final ObjectType expectedType)
        throws ObjectStoreException
    {
        cleanup.run();

        try
        {
            final long offset = index.findOffset(id);
            if (offset < 0)
            {
                return false;
            }

            if (expectedType == null)
            {
                return true;
            }

            // Checking the type means reading the whole object, with CRC checking off (-1) and a
            // heap limit of 0; a mismatched type turns into false.
            try
            {
                packFile.readObject(offset, id, expectedType, -1, 0);
                return true;
            }
            catch (final ObjectTypeMismatchException ignored)
            {
            }

            return false;
        }
        catch (final IOException ex)
        {
            throw new ObjectStoreException(ex);
        }
    }

    @Nullable
    @SneakyThrows
    public StoredObject openObject(@NotNull final CommitId id, @Nullable final ObjectType expectedType, final int maxHeapSize)
    {
        cleanup.run();

        try
        {
            // This is the entry's index position, not a file offset. getOffset converts it, and
            // the same position also fetches the stored CRC passed on for verification.
            final long offset1 = index.findPosition(id);
            if (offset1 < 0)
            {
                return null;
            }

            final long offset2 = index.getOffset(offset1);
            if (offset2 == -1)
            {
                return null;
            }

            return packFile.readObject(offset2, id, expectedType, index.getCrc(offset1), maxHeapSize);
        }
        catch (final IOException ex)
        {
            throw new ObjectStoreException(ex);
        }
    }

    @Nullable
    public Long getObjectSize(@NotNull final CommitId id)
        throws ObjectStoreException
    {
        cleanup.run();

        try
        {
            final long offset = index.findOffset(id);
            // Null means the id is not in this pack.
            return offset >= 0 ? packFile.getObjectSize(offset, id) : null;
        }
        catch (final IOException ex)
        {
            throw new ObjectStoreException(ex);
        }
    }

    public long getLastModified()
    {
        return this.lastModified;
    }

    @Nullable
    private static Path toPackPath(@NotNull final Path indexPath)
    {
        final Path packDir = indexPath.getParent();
        final String fileName = indexPath.getFileName().toString();
        // Without a dot no pack name can be derived, and the null returned here makes open treat
        // the pack as absent.
        final int idx = fileName.lastIndexOf(".");
        if (idx == -1)
        {
            return null;
        }

        return packDir.resolve(fileName.substring(0, idx) + ".pack");
    }
}
