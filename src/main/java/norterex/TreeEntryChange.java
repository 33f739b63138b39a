package norterex;

import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A path that differs between a parent tree and the walked tree, as TreeWalker collects it before rename detection. */
final class TreeEntryChange {
    /** The path's raw bytes. */
    final byte @NotNull [] path;
    @NotNull
    final String name;
    @Nullable
    final CommitId changedTree;
    @Nullable
    final ChangeType changeKind;
    @NotNull
    final StatusType statusType;
    @NotNull
    final FileModeType parentRawMode;
    @Nullable
    final CommitId parentId;
    @NotNull
    final FileModeType rawMode;
    @Nullable
    final CommitId thisId;
    @NotNull
    final FileModeType mode;
    // the walk compares one parent at a time: no second parent or ancestor tree
    @Nullable
    final CommitId secondParentTree = null;
    @Nullable
    final CommitId ancestorTree = null;

    TreeEntryChange(@NotNull String name, @Nullable CommitId changedTree, @Nullable ChangeType changeKind, byte @Nullable [] path,
                    @NotNull StatusType statusType, @NotNull FileModeType parentRawMode, @Nullable CommitId parentId,
                    @NotNull FileModeType rawMode, @Nullable CommitId thisId, @NotNull FileModeType mode) {
        this.name = name;
        this.changedTree = changedTree;
        this.changeKind = changeKind;
        this.path = path != null ? path : name.getBytes(StandardCharsets.UTF_8);
        this.statusType = statusType;
        this.parentRawMode = parentRawMode;
        this.parentId = parentId;
        this.rawMode = rawMode;
        this.thisId = thisId;
        this.mode = mode;
    }

    /** The change as the rename detector takes it. */
    @NotNull
    WalkEntry toWalkEntry() {
        return new WalkEntry(name, thisId, changeKind, path, statusType.toFileStatus(), parentId, parentRawMode, rawMode, mode, changedTree);
    }
}
