/*
 * Lets the repository read objects from an ObjectDatabase, falling back to fetching. Every lookup
 * goes through find: it asks the database, and on a miss asks the access policy to make the id
 * available, then asks the database once more before throwing MissingObjectException. open wraps
 * the result with the repository's thread guard, while load and read use the int maximum as heap
 * limit, so a blob is streamed only if it is larger than that.
 */
package norterex;

import java.io.IOException;
import java.util.Set;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The objects of a repository as the repository reads them: missing objects are fetched if the access
 * policy allows it, handed-out objects check the repository's access guard.
 */
public final class ObjectStore implements ObjectSource {
    @NotNull private final ObjectDatabase database;
    @NotNull private final OpenMode2 policy;
    @NotNull private final Repository6 repository;

    public ObjectStore(@NotNull ObjectDatabase database, @NotNull OpenMode2 policy, @NotNull Repository6 repository) {
        this.database = database;
        this.policy = policy;
        this.repository = repository;
    }

    @NotNull
    public ObjectDatabase getDatabase() {
        return database;
    }

    @NotNull
    public LoadedObject open(@NotNull CommitId id, @NotNull ReadMode mode) throws MissingObjectException {
        // The heap limit comes from the read mode, so larger blobs arrive as streams inside the
        // LoadedObject.
        return new LoadedObject(find(id, null, mode.getMaxHeapSize()), repository.getThreadGuard());
    }

    /** Loads the whole content of an object of the given type. */
    @NotNull
    @SneakyThrows(IOException.class)
    public MutableObjectBlob load(@NotNull CommitId id, @NotNull ObjectType type) throws MissingObjectException, CorruptObjectException {
        StoredObject object = find(id, type, Integer.MAX_VALUE);
        return new MutableObjectBlob(id, object.getType(), object.getBytes());
    }

    @NotNull
    @Override
    public StoredObject read(@NotNull CommitId id, @Nullable ObjectType expectedType) throws MissingObjectException {
        return find(id, expectedType, Integer.MAX_VALUE);
    }

    public long getSize(@NotNull CommitId id) throws StorageException {
        Long size = database.getSize(id);
        // Asks the database again only when the policy reports that it made the id available.
        if (size == null && policy.ensureAvailable(Set.of(id), repository)) {
            size = database.getSize(id);
        }
        if (size == null) {
            throw new MissingObjectException(id);
        }
        return size;
    }

    public void dispose() {
        database.close();
    }

    /**
     * SneakyThrows lets an ObjectStoreException from the database escape although only
     * MissingObjectException is declared.
     */
    @NotNull
    @SneakyThrows(ObjectStoreException.class)
    private StoredObject find(@NotNull CommitId id, @Nullable ObjectType type, int maxHeapSize) throws MissingObjectException {
        StoredObject object = database.open(id, type, maxHeapSize);
        if (object == null && policy.ensureAvailable(Set.of(id), repository)) {
            object = database.open(id, type, maxHeapSize);
        }
        if (object == null) {
            throw new MissingObjectException(id);
        }
        return object;
    }
}
