package norterex;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * The laid-out commits of a log as the graph's styles and painters read them.
 */
public interface GraphModel {
    /** The commits in row order. */
    @NotNull
    List<CommitEntry> getCommits();

    /** The shown refs that point at the commit. */
    @NotNull
    Set<BranchRef2> getRefs(@NotNull CommitId commit);

    /** Whether the log shows the ref. */
    boolean containsRef(BranchRef2 ref);

    /** The branches and tags at the commit, which the branch details list apart from the related ones (LogBranchState). */
    @NotNull
    default Set<BranchRef2> getUnrelatedRefs(@NotNull CommitId commit) {
        return getRefs(commit).stream().filter(ref -> ref.isBranch() || ref.isTag()).collect(Collectors.toSet());
    }

    /** The branches the log is shown for (LogBranchState). */
    @NotNull
    default BranchFilter getActiveBranchesFilter() {
        return BranchFilter.of(this);
    }

    /** Reads the commits the heads reach and lays out the targets' lanes (LogBranchState). */
    @NotNull
    static RefLayout layout(@NotNull GraphModel graph, @NotNull Set<CommitId> heads, @NotNull Set<CommitId> targets,
                            @NotNull RefCommitCollector visitor, @NotNull CancelMonitor monitor) throws RepositoryException {
        return RefLayout.run(graph, heads, targets, visitor, monitor);
    }

    /** The refs the graph shows, by the commit they label (LogBranchState). */
    @NotNull
    static KeyedSets<CommitId, BranchRef2> getRefsByCommit(@NotNull GraphModel graph) {
        final KeyedSets<CommitId, BranchRef2> refs = KeyedSets.create();
        for (CommitEntry entry : graph.getCommits()) {
            final CommitId id = entry.getCommitKey();
            if (id != null) {
                graph.getRefs(id).forEach(ref -> refs.put(id, ref));
            }
        }
        return refs;
    }

    /** Whether details computed on one graph still hold on the other: the same graph. */
    static boolean isCompatible(@NotNull GraphModel graph, @NotNull GraphModel previous) {
        return graph == previous;
    }

    /** The repository's refs, HEAD's branch and the upstream of each branch. */
    GraphData getRefSource();

    /** BISECT while the repository's refs hold the marks of a bisection (the graph then shows them). */
    @NotNull
    default GraphMode getMode() {
        final GraphData refs = getRefSource();
        return refs != null && BisectData.isBisecting(refs) ? GraphMode.BISECT : GraphMode.NORMAL;
    }
}
