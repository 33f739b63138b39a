/*
 * Builds and runs a CommitWalk over the repository's commits. forCommit resolves a graph
 * configuration from the admin layout and prepares the walk from the reference tips loaded by
 * RefTips plus the given skipParents. processCommits runs that walk and gathers, for each node,
 * the IDs that graph.visit reports. It hands these with the node's ID to the task, whose result is
 * returned to the walk.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class TreeWalks {
    @NotNull
    public static CommitWalk forCommit(@NotNull Repository6 repo) throws RepositoryException {
        // With no parents to skip, the walk starts from the reference tips alone.
        return TreeWalks.forCommit(repo, Set.of());
    }

    @NotNull
    public static CommitWalk forCommit(@NotNull Repository6 repo, @NotNull Collection<CommitId> skipParents) throws RepositoryException {
        GraphConfig gi = GraphConfigs.getInstance().forLayout(repo.getAdminLayout());
        CommitWalk walk = new CommitWalk(gi, GraphStore.forRepository(repo));
        // skipParents are joined to the tips for preparation and passed again to walk in
        // processCommits.
        walk.prepare(Joiner.concat(RefTips.load(repo, true).getCommitIds(), skipParents), () -> repo, WalkMode.DEFAULT);
        return walk;
    }

    public static void processCommits(@NotNull Repository6 repo, @NotNull Collection<CommitId> skipParents, @NotNull CommitProcessor task) throws RepositoryException {
        TreeWalks.forCommit(repo, skipParents).walk(skipParents, (node, graph) -> {
            ArrayList ids = new ArrayList();
            graph.visit(node, (other, depth, index) -> {
                ids.add(other.getId());
                // The visitor records each reported ID in visit order and returns true on every
                // call.
                return true;
            });
            return task.process(node.getId(), ids);
        });
    }
}
