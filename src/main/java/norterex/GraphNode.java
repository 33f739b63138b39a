package norterex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A node of the commit graph, linked to the nodes of its parent commits (below it) and of its
 * child commits (above it). Subclasses hook into linking through attach and detach.
 */
public abstract class GraphNode {
    @Nullable
    private final Object key;
    private final List<GraphNode> parents = new ArrayList<>();
    private final List<GraphNode> children = new ArrayList<>();
    @Nullable
    private GraphNode2 layoutNode;
    @Nullable
    private CommitId stashId;
    @Nullable
    private CommitId parentStashId;

    /**
     * Links each parent of source that itemMap maps to a copy from target to that copy.
     */
    protected static void copyLinks(@NotNull GraphNode source, @NotNull GraphNode target, @NotNull Map itemMap) {
        for (GraphNode parent : source.parents) {
            GraphNode copy = (GraphNode) itemMap.get(parent);
            if (copy != null && !target.parents.contains(copy)) {
                target.attach(copy);
            }
        }
    }

    protected GraphNode(@Nullable Object key) {
        this.key = key;
    }

    @Nullable
    public Object getNodeKey() {
        return key;
    }

    @Nullable
    public CommitId getCommitId() {
        return (CommitId) key;
    }

    /**
     * The parent commits' nodes, first parent first.
     */
    @NotNull
    public List<CommitEntry> getParents() {
        return (List) Collections.unmodifiableList(parents);
    }

    /**
     * The child commits' nodes.
     */
    @NotNull
    public List<CommitEntry> getChildren() {
        return (List) Collections.unmodifiableList(children);
    }

    public abstract boolean isDirty();

    public abstract boolean isFinal();

    /**
     * True for a root entry of the log.
     */
    public abstract boolean isPrivate();

    /**
     * The filter's decision on this entry, or null while there is none.
     */
    @Nullable
    public abstract PendingState getPending();

    @Nullable
    public abstract Date getCommitterDate();

    public abstract void markStale();

    /**
     * Entries that will become parents of this one once they are built.
     */
    @NotNull
    abstract List<CommitEntry> getPendingChildren();

    /**
     * The stash commit this entry shows, or null when it shows no stash.
     */
    @Nullable
    public CommitId getStashId() {
        return stashId;
    }

    /**
     * The commit the stash shown by this entry was made on.
     */
    @Nullable
    public CommitId getParentStashId() {
        return parentStashId;
    }

    void setStash(@NotNull CommitId stashId, @NotNull CommitId parentStashId) {
        this.stashId = stashId;
        this.parentStashId = parentStashId;
    }

    /**
     * The laid-out node of this commit; set by the last layout.
     */
    public GraphNode2 getNode() {
        return layoutNode;
    }

    void setNode(@Nullable GraphNode2 layoutNode) {
        this.layoutNode = layoutNode;
    }

    /**
     * The key of the first parent's node, or null for a root commit.
     */
    @Nullable
    public Object getParentKey() {
        return parents.isEmpty() ? null : parents.get(0).getNodeKey();
    }

    public void resetLayout() {
        layoutNode = null;
    }

    /**
     * The links to the parents as changes of the commit; for a plain commit each parent counts as
     * modified.
     */
    @NotNull
    public CommitChanges getParentInfo() {
        List<ParentChange> changes = new ArrayList<>();
        for (GraphNode parent : parents) {
            changes.add(new ParentChange(Check.notNull(parent.getCommitId()), null, ChangeType.MODIFY, null));
        }
        return new CommitChanges(changes);
    }

    public void addParent(@NotNull GraphNode parent) {
        attach(parent);
    }

    public void removeParent(@NotNull GraphNode parent) {
        detach(parent);
    }

    protected void attach(GraphNode parent) {
        Check.assertTrue(!parents.contains(parent));
        parents.add(parent);
        parent.children.add(this);
    }

    protected void detach(GraphNode parent) {
        parents.remove(parent);
        parent.children.remove(this);
    }
}
