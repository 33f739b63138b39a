package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/** A selected repository: its working tree's folder. */
public final class RepositoryEntry {
    @NotNull
    private final Path file;

    public RepositoryEntry(@NotNull Path file) {
        this.file = file;
    }

    @NotNull
    public Path getFile() {
        return file;
    }

    /** How the repository is named as a repository: its folder. */
    @NotNull
    public String getRepositoryPath() {
        return file.toString();
    }
}
