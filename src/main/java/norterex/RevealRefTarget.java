package norterex;

import org.jetbrains.annotations.NotNull;

/** Reveals a commit (e.g. the one a filter change kept listed). */
public final class RevealRefTarget extends RevisionRef {
    @NotNull
    private final CommitId commit;

    public RevealRefTarget(@NotNull CommitId commit, Object source) {
        super(source);
        this.commit = commit;
    }

    @NotNull
    public CommitId getCommit() {
        return commit;
    }
}
