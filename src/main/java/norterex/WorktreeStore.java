package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/** The work trees the program manages itself (agents' work trees). */
public interface WorktreeStore {
    boolean isIgnored(@NotNull Path path);

    void delete(@NotNull Path path);
}
