/*
 * Runs git branch through the repository with no cancel token to create or delete local branches.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/** Makes and deletes the local branches of a repository with the git executable. */
public final class GitBranches {
    private final @NotNull Repository7 repository;

    GitBranches(@NotNull Repository7 repository) {
        this.repository = repository;
    }

    /**
     * --no-track gives the new branch no upstream; force makes git reset an existing branch of
     * that name to the commit instead of failing.
     */
    public void createBranch(@NotNull BranchRef2 branch, @NotNull CommitTarget target, boolean force, @NotNull CommandOutput out)
        throws RepositoryException {
        String name = branch.getShortName();
        String commit = target.commit().toHexString();
        if (force) {
            repository.run(out, CancelToken.NONE, "branch", "--force", "--no-track", name, commit);
        } else {
            repository.run(out, CancelToken.NONE, "branch", "--no-track", name, commit);
        }
    }

    public void delete(@NotNull BranchRef2 branch, @NotNull CommandOutput out) throws RepositoryException {
        // -D deletes even an unmerged branch.
        repository.run(out, CancelToken.NONE, "branch", "-D", branch.getShortName());
    }
}
