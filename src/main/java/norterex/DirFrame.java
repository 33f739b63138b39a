package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/** A directory on {@link FileTreeWalker}'s stack: whether it was listed already and shown to the visitor. */
final class DirFrame {
    @NotNull
    final Path path;
    boolean expanded;
    boolean reported;

    DirFrame(@NotNull Path path) {
        this.path = path;
    }
}
