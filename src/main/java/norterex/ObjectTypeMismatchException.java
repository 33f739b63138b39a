package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * An object was read with an expected type it does not have.
 */
public class ObjectTypeMismatchException extends InvalidObjectException {
    public ObjectTypeMismatchException(@NotNull CommitId objectId, @NotNull ObjectType actual, @NotNull ObjectType expected) {
        super(objectId, "Object " + objectId + " is a " + actual + ", not a " + expected);
    }
}
