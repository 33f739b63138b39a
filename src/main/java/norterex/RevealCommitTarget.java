/*
 * Pairs a commit with a branch ref for revealing, both fixed at construction and read through
 * getters; the source object is passed unchanged to the RevisionRef constructor.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/** Reveals a commit, shown as the head of the given ref. */
public final class RevealCommitTarget extends RevisionRef {
    @NotNull
    private final CommitId commit;
    @NotNull
    private final BranchRef2 ref;

    public RevealCommitTarget(@NotNull CommitId commit, @NotNull BranchRef2 ref, Object source) {
        super(source);
        this.commit = commit;
        this.ref = ref;
    }

    @NotNull
    public CommitId getCommit() {
        return commit;
    }

    @NotNull
    public BranchRef2 getRef() {
        return ref;
    }
}
