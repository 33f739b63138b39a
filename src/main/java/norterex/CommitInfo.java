package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A commit by its id and tree.
 */
public class CommitInfo {
    @NotNull private final CommitId id;
    @NotNull private final CommitId treeId;

    CommitInfo(@NotNull CommitId id, @NotNull CommitId treeId) {
        this.id = id;
        this.treeId = treeId;
    }

    @NotNull
    public final CommitId getId() {
        return id;
    }

    @NotNull
    public final CommitId getTreeId() {
        return treeId;
    }

    @Override
    public String toString() {
        return id.toHexString();
    }
}
