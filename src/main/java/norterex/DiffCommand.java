package norterex;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Saves the lines of a changes-view side as the index version of a file. */
final class DiffCommand {
    private static final String REGULAR_MODE = "100644";

    private DiffCommand() {
    }

    /**
     * Stores the content as a blob, filtered as {@code path}, and sets it as the index entry of
     * {@code indexPath}, or of {@code path} when that is {@code null}; the entry keeps its file mode.
     */
    static void run(@NotNull RelativePath path, @Nullable RelativePath indexPath, @NotNull DiffOutputHandler content,
                    @NotNull Repository7 repository, @NotNull CommandOutput output) throws RepositoryException {
        String target = (indexPath != null ? indexPath : path).toString();
        Path file = null;
        try {
            file = Files.createTempFile("norterex-index", ".tmp");
            try (OutputStream stream = Files.newOutputStream(file)) {
                content.write(stream);
            }
            String blob = repository.run(output, CancelToken.NONE, "hash-object", "-w", "--path=" + path, "--", file.toString()).strip();
            String entry = repository.run(output, CancelToken.NONE, "ls-files", "--stage", "--", target).strip();
            String mode = entry.isEmpty() ? REGULAR_MODE : entry.substring(0, entry.indexOf(' '));
            repository.run(output, CancelToken.NONE, "update-index", "--add", "--cacheinfo", mode + "," + blob + "," + target);
        } catch (IOException e) {
            throw new RepositoryException(e);
        } finally {
            if (file != null) {
                try {
                    Files.deleteIfExists(file);
                } catch (IOException ignored) {
                    // a temp file left behind
                }
            }
        }
    }
}
