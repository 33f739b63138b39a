package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A callback interface for revealing a commit.
 */
@FunctionalInterface
public interface RevealCallback {
    void reveal(@NotNull CommitId commitId);
}
