package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Opens the git index of a repository.
 */
@FunctionalInterface
public interface IndexFactory {
    @NotNull
    IndexSnapshotHolder create(@NotNull Repository6 repository);
}
