package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * The ref an entry stands for.
 */
public interface RefInfo {
    @Nullable
    CommitId getTargetKey();
}
