package norterex;

import org.jetbrains.annotations.NotNull;

/** The git work of a Git-Flow step, run as one plan: its output, and where it shows how far it is. */
@FunctionalInterface
public interface BranchPlan {

    void run(@NotNull CommandOutput output, @NotNull Action3 planHook) throws RepositoryException;
}
