package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A new object held in memory, ready to be inserted.
 */
public final class RawObject extends StoredObject {
    public RawObject(@NotNull CommitId id, @NotNull ObjectType type, byte @NotNull [] content) {
        super(id, type, content.length, content, null);
    }
}
