package norterex;

import java.util.List;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A log filter without Topological Filtering: the matching commits are listed as they are found, not linked to each other. */
final class FlatLogFilter implements TreeStateProvider {
    @NotNull
    private final TreeStateProvider filter;

    FlatLogFilter(@NotNull TreeStateProvider filter) {
        this.filter = filter;
    }

    /** The log filter's filter, listed flat unless its Topological Filtering is on (the log view's loads). */
    @Nullable
    static TreeStateProvider of(@NotNull GraphLogFilter logFilter) {
        final TreeStateProvider filter = logFilter.getFilter();
        return filter != null && !logFilter.isIncludeMerges() ? new FlatLogFilter(filter) : filter;
    }

    @NotNull
    @Override
    public FilteredPartition getPartition() {
        return new FilteredPartition(List.of(filter.getPartition(), "flat"));
    }

    @Nullable
    @Override
    public FilterCache createCache(@NotNull Repository6 repository) {
        return filter.createCache(repository);
    }

    @Nullable
    @Override
    public LogOptions getServerFilter() {
        return filter.getServerFilter();
    }

    @NotNull
    @Override
    public FilterChain createChain(@NotNull NodeCopier copier, @NotNull NodeAcceptor acceptor, @NotNull NodeConsumer consumer) {
        return new FilterChain() {
            @Override
            public void apply(@NotNull CommitEntry node, @NotNull CommitId[] parentIds, @NotNull CancelToken cancel) throws RepositoryException {
                if (acceptor.accepts(node, cancel)) {
                    consumer.consume(copier.copy(node, false));
                }
            }

            @Override
            public boolean isFiltered() {
                return true;
            }

            @Override
            public void setListener(boolean complete, @NotNull Function<CommitId, CommitEntry> resolver) {
                // the listed copies keep no parents: no lines join them (FilteredChain links them here)
            }
        };
    }

    @Override
    public boolean accepts(@NotNull GraphNode node, @NotNull GroupMap stashes, @NotNull Repository6 repository, @NotNull CancelToken cancel)
        throws RepositoryException {
        return filter.accepts(node, stashes, repository, cancel);
    }
}
