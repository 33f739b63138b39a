package norterex;

import org.jetbrains.annotations.NotNull;

/** The commit selected where a branch-details action runs. */
final class SelectedCommit {
    @NotNull
    private final CommitId commit;

    SelectedCommit(@NotNull CommitId commit) {
        this.commit = commit;
    }

    @NotNull
    CommitId getCommit() {
        return commit;
    }
}
