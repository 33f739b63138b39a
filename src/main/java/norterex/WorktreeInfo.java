package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The work tree a local branch is checked out in, as the branch panes show it beside the branch. */
public final class WorktreeInfo {
    private final @NotNull Path path;
    private final boolean main;
    private final @Nullable Integer modifiedCount;

    public WorktreeInfo(@NotNull Path path, boolean main, @Nullable Integer modifiedCount) {
        this.path = path;
        this.main = main;
        this.modifiedCount = modifiedCount;
    }

    /** The work tree's folder. */
    public @NotNull Path getPath() {
        return path;
    }

    /** Whether it is the repository's main work tree rather than a linked one. */
    public boolean isMain() {
        return main;
    }

    /** The number of modified files, or null while unknown. */
    public @Nullable Integer getModifiedCount() {
        return modifiedCount;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof WorktreeInfo other && path.equals(other.path) && main == other.main
               && java.util.Objects.equals(modifiedCount, other.modifiedCount);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}
