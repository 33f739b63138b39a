/*
 * Lets rebase code work on a Repository6 through RebaseContext; most methods forward straight to
 * the repository. Commit ids are read from files here: readCommitId reads the file, and
 * parseCommitId parses text of full id length with the ref parser and hands any other text to
 * Repository6.resolveCommit.
 */
package norterex;

import java.nio.file.Files;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads the state of a rebase from a repository.
 */
final class RepoRebaseSource implements RebaseContext {
    @NotNull private final Repository6 repository;

    RepoRebaseSource(@NotNull Repository6 repository) {
        this.repository = repository;
    }

    @Nullable
    @Override
    public RebaseStateType getRebaseState() {
        return repository.getInProgressState();
    }

    @NotNull
    @Override
    public Path getGitDir() {
        return repository.getGitDir();
    }

    @Nullable
    @Override
    public CommitId readCommitId(@NotNull Path file) throws RepositoryException {
        // A missing file or a directory gives null rather than an error.
        if (!Files.isRegularFile(file)) {
            return null;
        }
        String text = RepositoryLayout.readFile(file, true);
        // An empty file also gives null.
        return text.isEmpty() ? null : parseCommitId(text);
    }

    @NotNull
    @Override
    public CommitId parseCommitId(@NotNull String text) throws RepositoryException {
        // Text exactly twice getIdLength long, for example 40 characters when that length is 20,
        // is parsed as a full id; any other length is resolved as a revision.
        if (text.length() == repository.getRefParser().getIdLength() * 2) {
            try {
                return repository.getRefParser().parseId(text);
            } catch (IllegalArgumentException e) {
                // Becomes the checked RepositoryException; only the message is carried over.
                throw new RepositoryException(e.getMessage());
            }
        }
        return Repository6.resolveCommit(text, repository);
    }

    @NotNull
    @Override
    public CommitId canonicalize(@NotNull CommitId id) {
        return repository.peelToCommit(id);
    }

    @NotNull
    @Override
    public Commit2 getCommit(@NotNull CommitId id) throws RepositoryException {
        return repository.readTree(id);
    }

    @NotNull
    @Override
    public CommitLabels getCommitLabels() {
        return repository.getRefParser();
    }

    @NotNull
    @Override
    public Repository getConfig() throws RepositoryException {
        return repository.getConfig();
    }
}
