/*
 * Base log item holding a commit path, an explicit parent path, a first parent derived from the
 * commit path, and a tree source. Construction registers all three paths with GraphIndex, so each
 * instance is recorded as soon as it is built. Several getters return the same commit path under
 * different names. The commit tree and commit range are fetched from the tree source on every
 * call, not cached.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public class LogItem2 implements RevisionItem {
    private final RelativePath commit;
    @NotNull
    private final RelativePath parentCommit;
    @NotNull
    private final RelativePath firstParent;
    private final ItemTreeSource treeSource;

    protected LogItem2(@NotNull RelativePath commit, @NotNull RelativePath parentCommit, @NotNull ItemTreeSource treeSource) {

        this.commit = commit;
        this.parentCommit = parentCommit;
        // Derived from the commit path itself rather than passed in, so it can differ from
        // parentCommit.
        this.firstParent = PathRelations.parentOf(commit);
        this.treeSource = treeSource;
        // Runs inside the constructor, before any subclass field such as CommitRefItem.ref has
        // been assigned.
        GraphIndex.register(commit, parentCommit, this.firstParent);

    }

    @Override
    @NotNull
    public final RelativePath getRef() {

        return this.commit;

    }

    @Override
    @NotNull
    public final String getHash() {

        return this.commit.getDescription();

    }

    @Override
    @NotNull
    public final RelativePath getParentCommit() {

        return this.parentCommit;

    }

    @Override
    @NotNull
    public final ConversationRef getCommitTree() {

        return this.treeSource.getTree();

    }

    @Override
    @NotNull
    public final CommitRange createRange() {

        // The range pairs the current tree with the explicit parentCommit, not with the derived
        // firstParent.
        return new CommitRangeImpl(this.treeSource.getTree(), this.parentCommit);

    }

    @Override
    @NotNull
    public final RelativePath getFirstParent() {

        return this.firstParent;

    }

    public final RelativePath getCommitRef() {

        return this.commit;

    }

    @NotNull
    public final RelativePath getId() {

        return this.commit;

    }

    @NotNull
    public final RelativePath getParentRef() {

        return this.parentCommit;

    }

    @NotNull
    protected final ItemTreeSource getTreeInfo() {

        return this.treeSource;

    }

    @Override
    @NotNull
    public ObjectReader getDescription() {

        // The description reader is the commit tree, fetched anew from the tree source.
        return getCommitTree();

    }

    @Override
    public String toString() {

        return this.commit.getLabel();

    }

    @NotNull
    public final RelativePath getCommit() {

        return this.commit;

    }
}
