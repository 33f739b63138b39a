/*
 * An object-store failure tied to one object, whose id callers get back through getObjectId;
 * ObjectParseException narrows it to content that breaks its type's format.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A git object could not be read.
 */
public class ObjectReadException extends ObjectStoreException {
    @NotNull private final CommitId objectId;

    public ObjectReadException(@NotNull CommitId objectId, String message) {
        super(message);
        this.objectId = objectId;
    }

    @NotNull
    public CommitId getObjectId() {
        return objectId;
    }
}
