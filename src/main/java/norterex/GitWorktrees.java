package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/** Adds and removes the linked work trees of a repository with the git executable. */
public final class GitWorktrees {
    private final @NotNull Repository7 repository;

    GitWorktrees(@NotNull Repository7 repository) {
        this.repository = repository;
    }

    /** Adds a work tree at the path with the branch checked out. */
    public void add(@NotNull Path worktree, @NotNull BranchRef2 branch, @NotNull CommandOutput out, @NotNull Action3 progress)
        throws RepositoryException {
        progress.setText("Adding worktree " + worktree);
        repository.run(out, CancelToken.NONE, "worktree", "add", worktree.toString(), branch.getShortName());
    }

    public void remove(@NotNull Path worktree, @NotNull CommandOutput out) throws RepositoryException {
        repository.run(out, CancelToken.NONE, "worktree", "remove", worktree.toString());
    }
}
