/*
 * A value holder for one path that differs between a parent tree and the walked tree. It carries
 * both sides' object ids and file modes, a change type and a status, and is built whole by its
 * single constructor and read directly through its package-private final fields.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A path that differs between a parent tree and the walked tree, as collected before rename detection.
 */
final class WalkEntry {
    @NotNull final String name;
    @Nullable final CommitId thisId;
    @Nullable final ChangeType changeType;
    /**
     * The constructor keeps the caller's array as it is, so any later change to that array shows
     * through this field.
     */
    final byte @NotNull [] rawPath;
    @NotNull final FileStatus status;
    @Nullable final CommitId parentId;
    @NotNull final FileModeType parentMode;
    @NotNull final FileModeType thisMode;
    @NotNull final FileModeType effectiveMode;
    @Nullable final CommitId changedId;

    WalkEntry(@NotNull String name, @Nullable CommitId thisId, @Nullable ChangeType changeType, byte @NotNull [] rawPath, @NotNull FileStatus status,
              @Nullable CommitId parentId, @NotNull FileModeType parentMode, @NotNull FileModeType thisMode, @NotNull FileModeType effectiveMode,
              @Nullable CommitId changedId) {
        this.name = name;
        this.thisId = thisId;
        this.changeType = changeType;
        this.rawPath = rawPath;
        this.status = status;
        this.parentId = parentId;
        this.parentMode = parentMode;
        this.thisMode = thisMode;
        this.effectiveMode = effectiveMode;
        this.changedId = changedId;
    }
}
