package norterex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Reads and writes the Git notes of a repository with the git executable; a notes ref is given below refs/notes/. */
public final class WorkflowLog {
    private final @NotNull Repository7 repository;

    WorkflowLog(@NotNull Repository7 repository) {
        this.repository = repository;
    }

    /** The note on the commit, or null if it has none. */
    public @Nullable String read(@NotNull RelativePath ref, @NotNull CommitId commit) throws RepositoryException {
        try {
            return repository.run(CommandOutput.NULL, CancelToken.NONE, "notes", refOption(ref), "show", commit.toHexString());
        } catch (RepositoryException e) {
            if (e.getUserDetails() != null && e.getUserDetails().startsWith("error: no note found")) {
                return null;
            }
            throw e;
        }
    }

    /**
     * Writes the note on the commit; with {@code overwrite}, a note it has is replaced. The text is stored as it is (as a
     * blob): git's cleanup of a message would drop the blank lines inside a note's multi-line attribute values.
     */
    public void write(@NotNull RelativePath ref, @NotNull CommitId commit, @NotNull String text, boolean overwrite,
                      @NotNull CommandOutput out) throws RepositoryException {
        String blob = writeBlob(text);
        if (overwrite) {
            repository.run(out, CancelToken.NONE, "notes", refOption(ref), "add", "--force", "-C", blob, commit.toHexString());
        } else {
            repository.run(out, CancelToken.NONE, "notes", refOption(ref), "add", "-C", blob, commit.toHexString());
        }
    }

    private @NotNull String writeBlob(@NotNull String text) throws RepositoryException {
        try {
            Path file = Files.createTempFile("norterex-note", ".txt");
            try {
                Files.writeString(file, text, StandardCharsets.UTF_8);
                return repository.run(CommandOutput.NULL, CancelToken.NONE, "hash-object", "-w", file.toString()).strip();
            } finally {
                Files.deleteIfExists(file);
            }
        } catch (IOException e) {
            throw new RepositoryException(e);
        }
    }

    public void remove(@NotNull RelativePath ref, @NotNull CommitId commit, @NotNull CommandOutput out) throws RepositoryException {
        repository.run(out, CancelToken.NONE, "notes", refOption(ref), "remove", commit.toHexString());
    }

    private static @NotNull String refOption(@NotNull RelativePath ref) {
        return "--ref=refs/notes/" + ref.getPath();
    }
}
