package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The object database does not hold the requested object.
 */
public class MissingObjectException extends ObjectReadException {
    public MissingObjectException(@NotNull CommitId objectId) {
        super(objectId, "Missing object " + objectId);
    }
}
