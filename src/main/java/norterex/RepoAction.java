package norterex;

import org.jetbrains.annotations.NotNull;

/** A change a worker makes in an opened repository; returns whether it changed something. */
@FunctionalInterface
public interface RepoAction {
    Object apply(@NotNull Repository7 repo) throws RepositoryException;
}
