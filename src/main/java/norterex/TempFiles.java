package norterex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/** Files the program writes for a while (helper scripts), in a folder of its own that is deleted when the program ends. */
public final class TempFiles {
    private Path directory;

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
