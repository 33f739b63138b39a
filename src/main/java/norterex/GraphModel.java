package norterex;

import java.util.List;
import java.util.Set;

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

    /** The repository's refs, HEAD's branch and the upstream of each branch. */
    GraphData getRefSource();

    /** BISECT while the repository's refs hold the marks of a bisection (the graph then shows them). */
    @NotNull
    default GraphMode getMode() {
        final GraphData refs = getRefSource();
        return refs != null && BisectData.isBisecting(refs) ? GraphMode.BISECT : GraphMode.NORMAL;
    }
}
