package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * An object's content does not follow the git format of its type.
 */
public class ObjectParseException extends ObjectReadException {
    public ObjectParseException(@NotNull CommitId objectId, String message) {
        super(objectId, message);
    }
}
