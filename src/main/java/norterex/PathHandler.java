package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/** Takes file-system paths into a repository's entries, or out of them. */
interface PathHandler {
    /** Takes the path in; false if it is refused. */
    boolean acceptPath(@NotNull Path systemPath);

    void removePath(@NotNull Path systemPath);
}
