package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/** Opens a submodule of a repository a window shows, as a tab of that window. */
interface OpenSubmoduleHandler {
    void open(@NotNull Submodule toOpen, @NotNull ErrorReporter reporter);

    /** A submodule of a repository shown in the window. */
    interface Submodule {
        /** The working tree of the repository the submodule lies in. */
        @NotNull
        Path getPath();

        /** The submodule's folder, made ready to open. */
        @NotNull
        Path resolve(@NotNull ErrorReporter reporter) throws CommandFailedException;
    }
}
