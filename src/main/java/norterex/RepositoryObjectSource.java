/*
 * Reads one object from the wrapped repository in full and returns it as a StoredObject. When an
 * expected type is given, the type is checked before any content is read.
 */
package norterex;

import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads objects through a repository.
 */
public final class RepositoryObjectSource implements ObjectSource {
    @NotNull private final Repository6 repository;

    public RepositoryObjectSource(@NotNull Repository6 repository) {
        this.repository = repository;
    }

    @NotNull
    @Override
    public StoredObject read(@NotNull CommitId id, @Nullable ObjectType expectedType) throws MissingObjectException, ObjectStoreException {
        ObjectStream object = repository.openObject(id);
        // A null expected type accepts any type; a mismatch throws before the stream is opened.
        if (expectedType != null && object.getType() != expectedType) {
            throw new ObjectTypeMismatchException(id, object.getType(), expectedType);
        }
        try (InputStream stream = object.openStream()) {
            byte[] data = stream.readAllBytes();
            // The size is the count of bytes read, so a 12-byte object gives 12.
            return new StoredObject(id, object.getType(), data.length, data, null);
        } catch (IOException e) {
            // An I/O failure while reading surfaces as the store's own exception type.
            throw new ObjectStoreException(e);
        }
    }
}
