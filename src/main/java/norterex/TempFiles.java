package norterex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/** Files the program writes for a while (helper scripts), in a folder of its own that is deleted when the program ends. */
public final class TempFiles {
    private Path directory;

    /** A file in the folder holding the text, for a git command to read (e.g. a tag message); deleted after use. */
    @NotNull
    public static Path createTempFile(@NotNull String text, @NotNull Path directory) throws RepositoryException {
        try {
            final Path file = Files.createTempFile(directory, "norterex", ".txt");
            Files.writeString(file, text);
            return file;
        } catch (IOException e) {
            throw new RepositoryException("Could not write a temporary file.", e);
        }
    }

    public static void delete(@NotNull Path file) {
        try {
            Files.deleteIfExists(file);
        } catch (IOException e) {
            file.toFile().deleteOnExit();
        }
    }

    @NotNull
    public synchronized Path createFile(@NotNull String prefix, @NotNull String suffix) throws IOException {
        if (directory == null) {
            directory = Files.createTempDirectory("norterex-temp");
            directory.toFile().deleteOnExit();
        }
        final Path file = Files.createTempFile(directory, prefix, suffix);
        file.toFile().deleteOnExit();
        return file;
    }
}
