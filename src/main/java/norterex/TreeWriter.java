package norterex;

import java.nio.file.Files;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/** Writes a file of the work tree as a commit has it (the index is left as it is). */
final class TreeWriter {
    private TreeWriter() {
    }

    static void write(@NotNull Path systemPath, @NotNull Translator translator, @NotNull Repository7 repo) throws RepositoryException {
        repo.run(CommandOutput.NULL, CancelToken.NONE, "restore", "--source=" + translator.getCommitId().toHexString(), "--worktree", "--",
                 translator.getPath().getPath());
        if (!Files.exists(systemPath)) {
            throw new RepositoryException("File '" + translator.getPath().getPath() + "' could not be written.");
        }
    }
}
