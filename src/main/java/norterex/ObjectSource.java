package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads objects for parsing (commits, tags, trees).
 */
public interface ObjectSource {
    /** The object, checked against the expected type if one is given. */
    @NotNull
    StoredObject read(@NotNull CommitId id, @Nullable ObjectType expectedType) throws MissingObjectException, ObjectStoreException;
}
