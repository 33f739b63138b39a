package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The check an {@link ItemExecutor} runs before it changes the repository for a dropped item, such as
 * CleanCheckSupport.checkClean (the working tree must have no changes); it fails to stop the command.
 */
@FunctionalInterface
public interface ItemLookup {
    void check(@NotNull String actionName, @NotNull Repository7 repository) throws RepositoryException;
}
