package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Creates the cache of an opened repository.
 */
@FunctionalInterface
public interface RepositoryCacheFactory {
    /** A repository keeps nothing beyond its stores. */
    RepositoryCacheFactory DEFAULT = repository -> (repo, changed) -> changed;

    @NotNull
    RepositoryCache create(@NotNull Repository6 repository);
}
