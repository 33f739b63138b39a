package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Opens a repository in a main window. */
public interface PathOpener {
    /** Opens the repository at the path in a window of the mode (any if null), or brings the window showing it to front. */
    void openPath(@NotNull Path path, @Nullable TabMode mode, @Nullable OpenOptions options);
}
