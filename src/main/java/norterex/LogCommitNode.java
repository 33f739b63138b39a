package norterex;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The entry of a commit in the log graph.
 */
final class LogCommitNode extends CommitEntry {
    @Nullable
    private final RefInfo ref;

    /**
     * A copy with the node's state but without its links; dirty tells whether it still needs data.
     */
    @NotNull
    static LogCommitNode copy(@NotNull LogCommitNode node, boolean dirty) {
        LogCommitNode copy = new LogCommitNode(node.getOwnKey(), node.getFlags(), node.isPrivate(), node.getRefKind(), node.ref, node.isFixed(), node.isFinal());
        copyTo(node, copy, new HashMap());
        copy.initState(node);
        if (!dirty) {
            copy.markStale();
        }
        return copy;
    }

    LogCommitNode(@NotNull CommitId commitId, int index, boolean isRoot, @NotNull NodeKind kind, @Nullable RefInfo ref, boolean stopped, boolean selected) {
        super(commitId, index, null, isRoot, kind, null, stopped, selected);
        this.ref = ref;
    }

    /**
     * Sets the commit data; the entry's ref is the one it was created with, else the commit.
     */
    void load(@NotNull Commit2 commit, @NotNull BranchStatus status, @NotNull CommitNotes notes) {
        initState(commit, ref != null ? ref : new CommitRefInfo(commit.getId()), null, status, notes, false);
    }

    private void initState(@NotNull LogCommitNode source) {
        Commit2 commit = source.getCommit2();
        if (commit != null) {
            initState(commit, source.getRef(), source.getAltKey(), source.getAccess(), source.getNotes(), source.isDetached());
        }
    }
}
