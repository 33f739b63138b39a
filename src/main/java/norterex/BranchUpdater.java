package norterex;

import org.jetbrains.annotations.NotNull;

/** Moves a local branch to another commit (git update-ref, with a reflog message). */
public final class BranchUpdater {
    @NotNull
    private final Repository7 repository;

    BranchUpdater(@NotNull Repository7 repository) {
        this.repository = repository;
    }

    public void update(@NotNull BranchRef2 branch, @NotNull CommitId commit, @NotNull String reflogMessage, @NotNull CommandOutput output)
            throws RepositoryException {
        repository.run(output, CancelToken.NONE, "update-ref", "-m", reflogMessage, branch.getName(), commit.toHexString());
    }
}
