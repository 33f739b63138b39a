package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * An entry to write into a tree: name, object id and mode.
 */
final class PathTreeEntry {
    @NotNull final PathTreeSegment name;
    @NotNull final CommitId id;
    @NotNull final FileModeType mode;

    PathTreeEntry(@NotNull PathTreeSegment name, @NotNull CommitId id, @NotNull FileModeType mode) {
        this.name = name;
        this.id = id;
        this.mode = mode;
    }
}
