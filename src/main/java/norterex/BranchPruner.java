package norterex;

import org.jetbrains.annotations.NotNull;

/** Deletes a local branch whose commits are not needed any more (git branch -D). */
public final class BranchPruner {
    @NotNull
    private final Repository7 repository;

    BranchPruner(@NotNull Repository7 repository) {
        this.repository = repository;
    }

    public void remove(@NotNull BranchRef2 branch, @NotNull CommandOutput output) throws RepositoryException {
        repository.run(output, CancelToken.NONE, "branch", "-D", branch.getShortName());
    }
}
