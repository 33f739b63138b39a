package norterex;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The entry of a commit in the log of a path, with the path's changes in that commit.
 */
final class PathNode extends CommitEntry {
    @Nullable
    private CommitChanges changes;
    @NotNull
    private ParentLink[] parentLinks = new ParentLink[0];

    @NotNull
    static PathNode copy(@NotNull PathNode node, boolean dirty) {
        PathNode copy = new PathNode(node.getOwnKey(), node.getFlags(), node.isPrivate(), node.getRefKind(), node.isFixed(), node.isFinal());
        copyTo(node, copy, new HashMap());
        copy.changes = node.changes;
        copy.parentLinks = node.parentLinks;
        if (!dirty) {
            copy.markStale();
        }
        return copy;
    }

    PathNode(@NotNull CommitId commitId, int index, boolean isRoot, @NotNull NodeKind kind, boolean stopped, boolean selected) {
        super(commitId, index, null, isRoot, kind, null, stopped, selected);
    }

    /**
     * Sets the path's changes and links to the parents; the commit data may follow later.
     */
    void setup(@Nullable CommitChanges changes, @NotNull ParentLink[] parentLinks, @Nullable Commit2 commit, @Nullable RefInfo ref,
               @NotNull BranchStatus status, @NotNull CommitNotes notes, boolean detached) {
        this.changes = changes;
        this.parentLinks = parentLinks;
        initState(commit, ref != null ? ref : new CommitRefInfo(getOwnKey()), null, status, notes, detached);
    }

    /**
     * The path's changes against the parents, once set up.
     */
    @NotNull
    @Override
    public CommitChanges getParentInfo() {
        return changes != null ? changes : super.getParentInfo();
    }
}
