package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * The tree of a commit, named by the commit's id or a commit-ish; {@link #NONE} for no tree.
 */
public final class TreeRef {
    public static final TreeRef NONE = new TreeRef(null, null);

    @Nullable private final CommitId commitId;
    @Nullable private final Commitish commitish;

    private TreeRef(@Nullable CommitId commitId, @Nullable Commitish commitish) {
        this.commitId = commitId;
        this.commitish = commitish;
    }

    @Nullable
    public CommitId getCommitId() {
        return commitId;
    }

    @Nullable
    public Commitish getCommitish() {
        return commitish;
    }
}
