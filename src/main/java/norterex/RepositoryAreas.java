package norterex;

import java.nio.file.Files;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Finds the repository a path lies in. */
final class RepositoryAreas {
    private RepositoryAreas() {
    }

    /** The work tree of the nearest repository holding the path (the path itself if it is one); null outside any. */
    @Nullable
    static Path find(@NotNull Path path, @NotNull FileSystemAccess context) {
        for (Path folder = path.toAbsolutePath().normalize(); folder != null; folder = folder.getParent()) {
            if (Files.exists(folder.resolve(".git"))) {
                try {
                    return RepositoryLayout.discover(folder, context.getBaseDir(), false).getWorkTree();
                } catch (Exception e) {
                    // a broken .git: look further up
                }
            }
        }
        return null;
    }
}
