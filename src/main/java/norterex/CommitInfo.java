package norterex;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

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

    /** The commit's date; null where only its id and tree are known. */
    @Nullable
    public Date getDate() {
        return null;
    }

    @Override
    public String toString() {
        return id.toHexString();
    }
}
