package norterex;

import org.jetbrains.annotations.Nullable;

/** Which versions of a changed file a staging entry has: none (unchanged), only the left one, only the right one, or both. */
public enum HunkKind {
    NONE,
    OURS,
    THEIRS,
    BOTH;

    public static boolean isValid(@Nullable HunkKind kind) {
        return kind != null;
    }
}
