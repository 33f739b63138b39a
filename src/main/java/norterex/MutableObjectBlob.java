package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The raw content of a loaded object, e.g. a tree for a {@link TreeCursor}.
 */
public final class MutableObjectBlob {
    @NotNull final CommitId id;
    @NotNull final ObjectType type;
    final byte @NotNull [] data;

    MutableObjectBlob(@NotNull CommitId id, @NotNull ObjectType type, byte @NotNull [] data) {
        this.id = id;
        this.type = type;
        this.data = data;
    }
}
