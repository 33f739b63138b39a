package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/** The roots of a repository that the model's file monitor watches; the work tree root is the repository's path. */
final class RepoPaths {
    private final @NotNull Path path;

    RepoPaths(@NotNull Path path) {
        this.path = path;
    }

    @NotNull Path getPath() {
        return path;
    }

}
