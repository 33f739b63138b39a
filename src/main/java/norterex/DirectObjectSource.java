/*
 * Looks an id up in the object database with no size cap (Integer.MAX_VALUE) and turns a null
 * result into MissingObjectException; no other source is tried.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads objects straight from the object database, without fetching missing ones.
 */
public final class DirectObjectSource implements ObjectSource {
    @NotNull private final ObjectDatabase database;

    public DirectObjectSource(@NotNull ObjectDatabase database) {
        this.database = database;
    }

    @NotNull
    @Override
    public StoredObject read(@NotNull CommitId id, @Nullable ObjectType expectedType) throws MissingObjectException, ObjectStoreException {
        StoredObject object = database.open(id, expectedType, Integer.MAX_VALUE);
        // A null result is thrown as missing rather than returned, so callers get an object or an
        // exception.
        if (object == null) {
            throw new MissingObjectException(id);
        }
        return object;
    }
}
