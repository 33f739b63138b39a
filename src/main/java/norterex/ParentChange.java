package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The change of the logged path against one parent: the path in the parent (a different one
 * when it was renamed) and the kind of change.
 */
final class ParentChange {
    @NotNull
    private final CommitId parentId;
    @Nullable
    private final RelativePath rename;
    @NotNull
    private final ChangeType type;
    @Nullable
    private final RelativePath path;

    ParentChange(@NotNull CommitId parentId, @Nullable RelativePath rename, @NotNull ChangeType type, @Nullable RelativePath path) {
        this.parentId = parentId;
        this.rename = rename;
        this.type = type;
        this.path = path;
    }

    @NotNull
    CommitId getParentId() {
        return parentId;
    }

    @Nullable
    RelativePath getRename() {
        return rename;
    }

    @NotNull
    ChangeType getType() {
        return type;
    }

    @Nullable
    RelativePath getPath() {
        return path;
    }
}
