package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What reading the state of a rebase needs of the repository.
 */
interface RebaseContext {
    @Nullable
    RebaseStateType getRebaseState();

    @NotNull
    Path getGitDir();

    /** The full or abbreviated commit id in the file, or null if there is no such file. */
    @Nullable
    CommitId readCommitId(@NotNull Path file) throws RepositoryException;

    @NotNull
    CommitId parseCommitId(@NotNull String text) throws RepositoryException;

    /** The commit the id stands for (tags are peeled). */
    @NotNull
    CommitId canonicalize(@NotNull CommitId id);

    @NotNull
    Commit2 getCommit(@NotNull CommitId id) throws RepositoryException;

    @NotNull
    CommitLabels getCommitLabels();

    @NotNull
    Repository getConfig() throws RepositoryException;
}
