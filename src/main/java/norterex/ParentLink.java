package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * How a path changed between a commit and one of its parents.
 */
final class ParentLink {
    @NotNull
    final CommitId parentId;
    final boolean renamed;
    @NotNull
    final ChangeType type;
    @Nullable
    final RelativePath path;

    ParentLink(@NotNull CommitId parentId, boolean renamed, @NotNull ChangeType type, @Nullable RelativePath path) {
        this.parentId = parentId;
        this.renamed = renamed;
        this.type = type;
        this.path = path;
    }
}
