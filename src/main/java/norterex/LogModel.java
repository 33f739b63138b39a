package norterex;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The graph loader of a repository view: loads the commit graph of the refs and seeds and hands the
 * last loaded graph to its readers.
 */
public final class LogModel {
    @NotNull private final ThreadExecutor executor;
    @Nullable private GraphNodes graph;

    public LogModel(@NotNull ThreadExecutor executor) {
        this.executor = executor;
    }

    /** The graph over the repository's node cache. */
    @NotNull
    GraphNodes createNodes(@NotNull CommitNetLoader nodeCache) {
        return new GraphNodes(nodeCache);
    }

    /**
     * Loads the commits of the refs and of those seeds the repository has into the nodes; the seeds it lacks go to the
     * collector. Then the commit infos are brought up to the repository's shallow commits (reset if a seed was missing)
     * and the listener is told.
     */
    void loadGraph(@NotNull GraphData refs, @NotNull Set<CommitId> seeds, boolean reset, @NotNull GraphNodes nodes,
                   @NotNull Supplier<Repository6> repository, @NotNull TopoCommitCache commitInfo, @NotNull CommitCollector collector,
                   @NotNull GraphLoadOptions options, @NotNull LoadListener listener) throws RepositoryException {
        Set<CommitId> roots = new HashSet<>(refs.getCommits());
        for (CommitId seed : seeds) {
            if (repository.get().hasCommit(seed)) {
                roots.add(seed);
            } else {
                collector.add(seed);
            }
        }
        nodes.load(refs, roots, reset, executor, repository);
        graph = nodes;
        commitInfo.updateShallowCommits(repository.get(), collector.getCollected());
        listener.loaded(nodes);
    }

    /** The reader's result over the last loaded graph. */
    <T> T load(@NotNull Reader<T> reader) throws RepositoryException {
        return reader.read(Check.check(graph));
    }

    public interface Reader<T> {
        T read(@NotNull GraphNodes graph) throws RepositoryException;
    }
}
