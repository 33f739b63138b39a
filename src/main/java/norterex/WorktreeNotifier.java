package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/** Tells the window of an open work tree that another work tree of the same repository has changed. */
public interface WorktreeNotifier {
    void notifyWorktreeChanged(@NotNull Path root, @NotNull Path reporter, boolean labelChanged, boolean stampUpdated);
}
