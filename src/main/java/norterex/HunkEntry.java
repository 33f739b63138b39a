package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A changed file of the working tree view that hunks can be staged or unstaged for. */
public interface HunkEntry {
    @Nullable
    HunkKind getKind();

    @NotNull
    RelativePath getPath();

    /** The path after a rename; else the path. */
    @NotNull
    RelativePath getTargetPath();

    @Nullable
    ConflictInfo getConflict();

    /** Which of the index and the working tree have the file. */
    @Nullable
    LineSide getSide();

    /** Which of HEAD and the index have the file. */
    @Nullable
    LineSide getIndexSide();

    static boolean matches(@Nullable LineSide side, @Nullable LineSide indexSide) {
        return side == indexSide;
    }
}
