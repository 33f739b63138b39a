package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/** Where a repository keeps its files: its git directory, where the program puts the files it hands to git for a while. */
public final class RepositoryLocations {
    @NotNull
    private final Path directory;

    RepositoryLocations(@NotNull Path directory) {
        this.directory = directory;
    }

    @NotNull
    public Path getDirectory() {
        return directory;
    }
}
