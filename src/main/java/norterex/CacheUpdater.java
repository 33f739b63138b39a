package norterex;

import org.jetbrains.annotations.NotNull;

/** Brings a path log's context up to date with the repository (LogCache.createState for a path). */
public interface CacheUpdater {
    void update(@NotNull LogContextImpl context, @NotNull Config2 config, boolean initial, boolean force) throws RepositoryException;
}
