package norterex;

import org.jetbrains.annotations.Nullable;

/** The merge conflict state of a working tree entry. */
public interface ConflictInfo {
    boolean isResolved();

    /** Whether the conflict is to be left out of staging. */
    boolean isIgnored();

    /** The path the resolution was taken from. */
    @Nullable
    RelativePath getResolvedPath();
}
