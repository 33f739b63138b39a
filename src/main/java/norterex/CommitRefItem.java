/*
 * Log item that carries a ref Tree on top of LogItem2's commit, parent and tree source, and
 * reports that ref's revision id as its revision.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public class CommitRefItem extends LogItem2 implements Revisioned, Labeled {
    private final Tree ref;

    /**
     * The constructor is private, so this factory is the only way to build one; building one also
     * registers the commit with GraphIndex through LogItem2.
     */
    static CommitRefItem create(@NotNull RelativePath commit, RelativePath parent, @NotNull ItemTreeSource treeSource, @NotNull Tree ref) {

        return new CommitRefItem(commit, parent, treeSource, ref);

    }

    private CommitRefItem(@NotNull RelativePath commit, @NotNull RelativePath parent, @NotNull ItemTreeSource treeSource, @NotNull Tree ref) {

        super(commit, parent, treeSource);
        this.ref = ref;

    }

    @Override
    public RevisionId getRevision() {

        return this.ref.getRevisionId();

    }

    @NotNull
    public Tree getRef2() {

        return this.ref;

    }
}
