/*
 * Produces the Commit2 for a commit id when the cache has none, and may return null.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface CommitInfoFactory {
   @Nullable
   Commit2 createInfo(@NotNull CommitId commitId) throws CommitLoadException;
}
