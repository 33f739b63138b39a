package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * An object's stored data is damaged.
 */
public class CorruptObjectException extends ObjectReadException {
    public CorruptObjectException(@NotNull CommitId objectId, String message) {
        super(objectId, message);
    }
}
