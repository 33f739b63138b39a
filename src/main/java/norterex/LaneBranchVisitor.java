package norterex;

import org.jetbrains.annotations.NotNull;

/** Visits the branches of a LaneGraph; answers false to stop. */
@FunctionalInterface
public interface LaneBranchVisitor {
    boolean visit(@NotNull LaneBranch branch, @NotNull LaneGraph graph) throws RepositoryException;
}
