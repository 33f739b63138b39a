package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Data a repository keeps between reads, told when its refs change.
 */
public interface RepositoryCache {
    /** Returns whether the cache had to be dropped. */
    boolean onRefsChanged(@NotNull Repository6 repository, boolean changed);
}
