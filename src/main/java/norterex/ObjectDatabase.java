/*
 * Finds, reads and writes git objects under one objects directory, looking first at the loose file
 * objects/xx/rest, then at the packs in objects/pack, then at each database listed in
 * info/alternates. Packs and alternates are loaded lazily and cached. When contains, open or
 * getSize miss everywhere, the pack directory's modification time is compared with the one seen at
 * the last load; if it changed, the packs are reopened and the lookup is tried once more. Loose
 * objects are deflated and start with a "type size\0" header, which header builds and readHeader
 * parses. close drops the cached packs and alternates, and later calls load them again.
 */
package norterex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The object database of a repository: loose objects, packs and alternates below "objects".
 */
public final class ObjectDatabase {
    @NotNull private final Path objectsDir;
    @NotNull private final RefStore refStore;
    @NotNull private final CommitLabels labels;
    @NotNull private final AccessGuard guard;
    /**
     * Passed to every pack this database opens, so those packs share one cache; each alternate
     * builds its own.
     */
    @NotNull private final DeltaBaseCache deltaCache = new DeltaBaseCache();
    /**
     * Null until the first getPacks call and again after close; loadPacks keeps it ordered newest
     * pack first.
     */
    @Nullable private List<ObjectPack> packs;
    /**
     * Modification time in milliseconds of objects/pack at the last loadPacks, or 0 if it could
     * not be read then.
     */
    private long packsModified;
    /**
     * Null until the first getAlternates call; after that info/alternates is not read again unless
     * close resets it.
     */
    @Nullable private List<ObjectDatabase> alternates;

    public ObjectDatabase(@NotNull Path objectsDir, @NotNull RefStore refStore, @NotNull CommitLabels labels, @NotNull AccessGuard guard) {
        this.objectsDir = objectsDir;
        this.refStore = refStore;
        this.labels = labels;
        this.guard = guard;
    }

    @NotNull
    public static Path objectsDir(@NotNull Path commonDir) {
        return commonDir.resolve("objects");
    }

    /**
     * Limits the size to Integer.MAX_VALUE - 8 so the cast cannot wrap and the result works as a
     * byte array length; a 3 GB object throws instead of turning negative.
     */
    static int toIntSize(long size, @NotNull CommitId id) throws ObjectStoreException {
        if (size > Integer.MAX_VALUE - 8) {
            throw new ObjectStoreException("Object " + id + " is too large (" + size + " bytes)");
        }
        return (int) size;
    }

    public boolean contains(@NotNull CommitId id, @Nullable ObjectType type) throws ObjectStoreException {
        Path loose = loosePath(id);
        if (Files.isRegularFile(loose)) {
            // A loose file decides the answer on its own; with a type given, only its header is
            // inflated to compare types.
            return type == null || readLooseHeader(id, loose).type == type;
        }
        for (ObjectPack pack : getPacks(false)) {
            if (pack.contains(id, type)) {
                return true;
            }
        }
        for (ObjectDatabase alternate : getAlternates()) {
            if (alternate.contains(id, type)) {
                return true;
            }
        }
        // Reached only after loose file, packs and alternates all missed, and reloads only if the
        // pack directory changed, so a hit never costs a stat of the directory.
        if (reloadPacks()) {
            for (ObjectPack pack : getPacks(false)) {
                if (pack.contains(id, type)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The object, or null if the database does not hold it; blobs larger than maxHeapSize are streamed. */
    @Nullable
    public StoredObject open(@NotNull CommitId id, @Nullable ObjectType expectedType, int maxHeapSize) throws ObjectStoreException {
        StoredObject object = openOnce(id, expectedType, maxHeapSize);
        // A second attempt is made only when the first found nothing and the pack set actually
        // changed, e.g. after gc moved loose objects into a new pack.
        if (object == null && reloadPacks()) {
            object = openOnce(id, expectedType, maxHeapSize);
        }
        return object;
    }

    /** The size of the object, or null if the database does not hold it. */
    @Nullable
    public Long getSize(@NotNull CommitId id) throws ObjectStoreException {
        Path loose = loosePath(id);
        if (Files.isRegularFile(loose)) {
            return readLooseHeader(id, loose).size;
        }
        for (ObjectPack pack : getPacks(false)) {
            Long size = pack.getObjectSize(id);
            if (size != null) {
                return size;
            }
        }
        for (ObjectDatabase alternate : getAlternates()) {
            Long size = alternate.getSize(id);
            if (size != null) {
                return size;
            }
        }
        // After a reload the size comes from opening the object through openOnce with no heap
        // limit below int range, not from another header lookup.
        StoredObject object = reloadPacks() ? openOnce(id, null, Integer.MAX_VALUE) : null;
        return object != null ? object.getSize() : null;
    }

    /** Writes the object as a loose object, unless the database holds it already. */
    public void insert(@NotNull StoredObject object) throws ObjectStoreException {
        // The guard is called before the contains check, so it runs even when the object exists
        // and nothing gets written.
        guard.run();
        CommitId id = object.getId();
        if (contains(id, null)) {
            return;
        }
        Path target = loosePath(id);
        try {
            Files.createDirectories(target.getParent());
            // The temp file sits in the target's own directory so the move below is a rename
            // within one file system, and readers never see a half-written file at the target
            // path.
            Path temp = Files.createTempFile(target.getParent(), "tmp_obj_", "");
            try {
                // The deflater is closed by this try before the move, which writes its final
                // block; moving earlier would publish a truncated file.
                try (OutputStream out = new DeflaterOutputStream(Files.newOutputStream(temp));
                     InputStream in = object.openStream()) {
                    // Uses the same header bytes that ObjectHasher digests, so the content stored
                    // here matches the id it is filed under.
                    out.write(header(object.getType(), object.getSize()));
                    in.transferTo(out);
                }
                try {
                    Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException e) {
                    // A plain move without REPLACE_EXISTING fails with FileAlreadyExistsException
                    // if the target appeared meanwhile, which is caught below as the object
                    // already being stored.
                    Files.move(temp, target);
                }
            } catch (FileAlreadyExistsException e) {
                // another process wrote the same object
            } finally {
                // After a successful move the temp file is gone, so this only removes it when
                // writing or moving failed.
                Files.deleteIfExists(temp);
            }
        } catch (IOException e) {
            throw new ObjectStoreException(e);
        }
    }

    /** Passes every object id that starts with the prefix to the consumer. */
    public void forEachMatching(@NotNull IdPrefix prefix, @NotNull CommitIdConsumer consumer) throws StorageException {
        // Loose ids are gathered first so the consumer runs only after both directory streams are
        // closed.
        List<CommitId> ids = new ArrayList<>();
        try {
            if (Files.isDirectory(objectsDir)) {
                // The glob admits only two-hex-digit fan-out directories, which leaves out pack
                // and info.
                try (DirectoryStream<Path> dirs = Files.newDirectoryStream(objectsDir, "[0-9a-f][0-9a-f]")) {
                    for (Path dir : dirs) {
                        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir)) {
                            for (Path file : files) {
                                String hex = dir.getFileName().toString() + file.getFileName();
                                // Keeps names whose joined hex has the full id length, e.g. 2 + 38
                                // = 40 characters for 20-byte ids; temp files such as tmp_obj_...
                                // fail the length or hex test.
                                if (hex.length() == labels.getIdLength() * 2 && hex.matches("[0-9a-f]+")) {
                                    CommitId id = labels.parseId(hex);
                                    if (prefix.matches(id)) {
                                        ids.add(id);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new ObjectStoreException(e);
        }
        // A StorageException from the consumer passes through unchanged; any other
        // RepositoryException is wrapped so the method keeps its declared exception.
        for (CommitId id : ids) {
            try {
                consumer.accept(id);
            } catch (StorageException e) {
                throw e;
            } catch (RepositoryException e) {
                throw new StorageException(e);
            }
        }
        // An empty prefix passes null bounds to the packs instead of computing a start and an end.
        CommitId start = prefix.isEmpty() ? null : prefix.getStart(labels);
        CommitId end = prefix.isEmpty() ? null : prefix.getEnd(labels);
        // Reload is requested here, so packs written since the last load are enumerated too.
        for (ObjectPack pack : getPacks(true)) {
            pack.forEachInRange(start, end, consumer);
        }
        for (ObjectDatabase alternate : getAlternates()) {
            alternate.forEachMatching(prefix, consumer);
        }
    }

    @NotNull
    StoredObject createObject(@NotNull CommitId id, @NotNull ObjectType type, byte @NotNull [] data) {
        return new StoredObject(id, type, data.length, data, null);
    }

    @NotNull
    StoredObject createStreamObject(@NotNull CommitId id, @NotNull ObjectType type, @NotNull ObjectStreamSource source, long size) {
        return new StoredObject(id, type, size, null, source);
    }

    /**
     * Nulling the lists makes the next lookup open packs and alternates afresh instead of using
     * closed ones.
     */
    public void close() {
        if (packs != null) {
            for (ObjectPack pack : packs) {
                pack.close();
            }
            packs = null;
        }
        if (alternates != null) {
            for (ObjectDatabase alternate : alternates) {
                alternate.close();
            }
            alternates = null;
        }
    }

    @Nullable
    private StoredObject openOnce(@NotNull CommitId id, @Nullable ObjectType expectedType, int maxHeapSize) throws ObjectStoreException {
        Path loose = loosePath(id);
        if (Files.isRegularFile(loose)) {
            StoredObject object = readLoose(id, loose, maxHeapSize);
            if (object != null) {
                if (expectedType != null && object.getType() != expectedType) {
                    throw new ObjectTypeMismatchException(id, object.getType(), expectedType);
                }
                return object;
            }
        }
        for (ObjectPack pack : getPacks(false)) {
            StoredObject object = pack.openObject(id, expectedType, maxHeapSize);
            if (object != null) {
                return object;
            }
        }
        for (ObjectDatabase alternate : getAlternates()) {
            StoredObject object = alternate.openOnce(id, expectedType, maxHeapSize);
            if (object != null) {
                return object;
            }
        }
        return null;
    }

    @NotNull
    private Path loosePath(@NotNull CommitId id) {
        String hex = id.toHexString();
        // Splits the hex id after two characters, e.g. "ab12..." becomes objects/ab/12....
        return objectsDir.resolve(hex.substring(0, 2)).resolve(hex.substring(2));
    }

    @Nullable
    private StoredObject readLoose(@NotNull CommitId id, @NotNull Path file, int maxHeapSize) throws ObjectStoreException {
        try (InputStream in = new InflaterInputStream(Files.newInputStream(file))) {
            LooseHeader header = readHeader(id, in);
            // Only blobs larger than maxHeapSize are streamed; the source reopens the file and
            // skips the header on every call, so each stream starts at the content.
            if (header.type == ObjectType.blob && header.size > maxHeapSize) {
                return createStreamObject(id, header.type, () -> {
                    InputStream stream = new InflaterInputStream(Files.newInputStream(file));
                    readHeader(id, stream);
                    return stream;
                }, header.size);
            }
            byte[] content = in.readNBytes(toIntSize(header.size, id));
            // The content must be exactly header.size bytes with nothing after it; a short read or
            // a trailing byte both count as corruption.
            if (content.length != header.size || in.read() != -1) {
                throw new CorruptObjectException(id, "Loose object " + id + " has an unexpected size");
            }
            return createObject(id, header.type, content);
        } catch (NoSuchFileException e) {
            // removed meanwhile, e.g. packed by gc
            return null;
        } catch (IOException e) {
            throw new ObjectStoreException(e);
        }
    }

    @NotNull
    private LooseHeader readLooseHeader(@NotNull CommitId id, @NotNull Path file) throws ObjectStoreException {
        try (InputStream in = new InflaterInputStream(Files.newInputStream(file))) {
            return readHeader(id, in);
        } catch (IOException e) {
            throw new ObjectStoreException(e);
        }
    }

    /** Reads "type size\0". */
    @NotNull
    private static LooseHeader readHeader(@NotNull CommitId id, @NotNull InputStream in) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream(32);
        int c;
        // Stops at the NUL terminator (c == 0), at end of stream (c == -1) or once 32 characters
        // are collected, in which case the last byte read is dropped and c stays non-zero.
        while ((c = in.read()) > 0 && text.size() < 32) {
            text.write(c);
        }
        String header = text.toString(StandardCharsets.US_ASCII);
        int space = header.indexOf(' ');
        // c != 0 rejects both a stream that ended early and a header longer than 32 characters.
        if (c != 0 || space < 0) {
            throw new IOException("Invalid header of loose object " + id);
        }
        try {
            // "blob 12" splits at the first space into type blob and size 12; an unknown type name
            // or non-numeric size becomes an IOException.
            return new LooseHeader(ObjectType.fromName(header.substring(0, space)), Long.parseLong(header.substring(space + 1)));
        } catch (ObjectStoreException | NumberFormatException e) {
            throw new IOException("Invalid header of loose object " + id, e);
        }
    }

    static byte @NotNull [] header(@NotNull ObjectType type, long size) {
        // For a tree of 37 bytes this yields the ASCII bytes "tree 37" followed by a NUL.
        return (type.name() + " " + size + "\0").getBytes(StandardCharsets.US_ASCII);
    }

    @NotNull
    private List<ObjectPack> getPacks(boolean reload) throws ObjectStoreException {
        if (packs == null) {
            loadPacks();
        } else if (reload) {
            reloadPacks();
        }
        return packs;
    }

    /** Rereads the pack directory if it changed; true if it did. */
    private boolean reloadPacks() throws ObjectStoreException {
        // Loads when nothing is cached yet or the directory time differs from the last load.
        if (packs != null && packDirModified() == packsModified) {
            return false;
        }
        loadPacks();
        return true;
    }

    private long packDirModified() {
        try {
            return Files.getLastModifiedTime(objectsDir.resolve("pack")).toMillis();
        } catch (IOException e) {
            // A missing or unreadable pack directory reads as 0, so it keeps comparing equal to a
            // load that also saw 0.
            return 0;
        }
    }

    private void loadPacks() throws ObjectStoreException {
        // The time is taken before listing, so a pack added during the listing makes the next
        // check see a newer time and load again.
        long modified = packDirModified();
        List<ObjectPack> loaded = new ArrayList<>();
        Path packDir = objectsDir.resolve("pack");
        if (Files.isDirectory(packDir)) {
            try (DirectoryStream<Path> files = Files.newDirectoryStream(packDir, "*.idx")) {
                for (Path indexFile : files) {
                    ObjectPack pack = ObjectPack.open(indexFile, this, deltaCache, labels, guard::run, false);
                    if (pack != null) {
                        loaded.add(pack);
                    }
                }
            } catch (IOException e) {
                // On a listing failure the packs opened so far are closed, and the previous list
                // stays in place.
                for (ObjectPack pack : loaded) {
                    pack.close();
                }
                throw new ObjectStoreException(e);
            }
        }
        // newest packs first, like git
        loaded.sort(Comparator.comparingLong(ObjectPack::getLastModified).reversed());
        // Old packs are closed only once the new list is complete, after which the field is
        // swapped.
        if (packs != null) {
            for (ObjectPack pack : packs) {
                pack.close();
            }
        }
        packs = loaded;
        packsModified = modified;
    }

    @NotNull
    private List<ObjectDatabase> getAlternates() throws ObjectStoreException {
        if (alternates == null) {
            List<ObjectDatabase> loaded = new ArrayList<>();
            Path file = objectsDir.resolve("info/alternates");
            if (Files.isRegularFile(file)) {
                try {
                    for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                        line = line.trim();
                        if (!line.isEmpty() && !line.startsWith("#")) {
                            // A relative line is resolved against this objects directory; an
                            // absolute one is taken as it is. The alternate shares this database's
                            // ref store, labels and guard.
                            loaded.add(new ObjectDatabase(objectsDir.resolve(line).normalize(), refStore, labels, guard));
                        }
                    }
                } catch (IOException e) {
                    throw new ObjectStoreException(e);
                }
            }
            alternates = loaded;
        }
        return alternates;
    }

    /**
     * The parsed "type size" header of a loose object.
     */
    private static final class LooseHeader {
        final ObjectType type;
        final long size;

        LooseHeader(ObjectType type, long size) {
            this.type = type;
            this.size = size;
        }
    }
}
