package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Work done with an opened repository.
 */
@FunctionalInterface
public interface RepositoryCallable {
    @Nullable
    Object run(@NotNull Repository6 repository) throws RepositoryException;
}
