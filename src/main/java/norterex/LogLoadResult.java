/*
 * Immutable holder for one log load's outcome. The constructor takes every piece at once, and
 * getters hand back the repository reader, the log nodes and the partial flag.
 */
package norterex;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** What a log load read besides its graph: the branch, the ignored refs, the heads, the commit infos and the log's nodes. */
public final class LogLoadResult {
    @NotNull
    private final ObjectReader repository;
    @Nullable
    private final BranchRef2 branchRef;
    @NotNull
    private final Set ignoredRefs;
    @NotNull
    private final Set heads;
    @Nullable
    private final GitFlowSettings gitFlow;
    @NotNull
    private final Map infos;
    @NotNull
    private final Set commitInfos;
    /**
     * Whether the load covered only part of the log; isPartial returns it unchanged.
     */
    private final boolean partial;
    @NotNull
    private final LogNodes nodes;

    /**
     * Each argument is stored as given, with no null checks or copies. Only branchRef and gitFlow
     * are marked as possibly null.
     */
    public LogLoadResult(@NotNull ObjectReader repository, @Nullable BranchRef2 branchRef, @NotNull Set ignoredRefs, @NotNull Set heads,
                         @Nullable GitFlowSettings gitFlow, @NotNull Map infos, @NotNull Set commitInfos, boolean partial, @NotNull LogNodes nodes) {
        this.repository = repository;
        this.branchRef = branchRef;
        this.ignoredRefs = ignoredRefs;
        this.heads = heads;
        this.gitFlow = gitFlow;
        this.infos = infos;
        this.commitInfos = commitInfos;
        this.partial = partial;
        this.nodes = nodes;
    }

    @NotNull
    public ObjectReader getRepository() {
        return repository;
    }

    /**
     * The same LogNodes instance that was passed to the constructor.
     */
    @NotNull
    public LogNodes getNodes() {
        return nodes;
    }

    public boolean isPartial() {
        return partial;
    }
}
