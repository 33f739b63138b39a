package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Picks the parents of a commit that a walk follows.
 */
public interface AncestorProcessor {
    @NotNull
    List<CommitId> processAncestors(@NotNull GraphNode node, @NotNull CommitId[] parentIds);
}
