package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Loads the ref pointing at a commit, if any. */
public interface RefInfoLoader {
    @Nullable
    RefInfo load(@NotNull CommitId commit);
}
