package norterex;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * A commit that changed the logged path: its index in the commit net, the roots it was reached
 * from, its nearest ancestors that changed the path too, and the path's changes against them.
 */
final class PathLogEntry {
    @NotNull
    private final CommitId commitId;
    private final int index;
    @NotNull
    private final Set<CommitId> heads;
    @NotNull
    private final List<ParentChange> parentInfos;

    PathLogEntry(@NotNull CommitId commitId, int index, @NotNull Set<CommitId> heads, @NotNull List<ParentChange> parentInfos) {
        this.commitId = commitId;
        this.index = index;
        this.heads = Set.copyOf(heads);
        this.parentInfos = List.copyOf(parentInfos);
    }

    @NotNull
    CommitId getCommitId() {
        return commitId;
    }

    int getIndex() {
        return index;
    }

    @NotNull
    Set<CommitId> getHeads() {
        return heads;
    }

    @NotNull
    CommitId[] getParentIds() {
        return parentInfos.stream().map(ParentChange::getParentId).toArray(CommitId[]::new);
    }

    @NotNull
    List<ParentChange> getParentInfos() {
        return parentInfos;
    }

    @NotNull
    CommitChanges getChanges() {
        return new CommitChanges(parentInfos);
    }
}
