package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * An object has another type than the one requested.
 */
public class InvalidObjectException extends ObjectReadException {
    public InvalidObjectException(@NotNull CommitId objectId, String message) {
        super(objectId, message);
    }
}
