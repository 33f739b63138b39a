package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A filter of the log's commits.
 */
public interface TreeStateProvider {
    @Nullable
    static FilteredPartition rootOf(@Nullable TreeStateProvider filter) {
        return filter != null ? filter.getPartition() : null;
    }

    /**
     * What the filter matches, without its state.
     */
    @NotNull
    FilteredPartition getPartition();

    /**
     * Results kept from an earlier search for this filter, or null when the commits must be walked.
     */
    @Nullable
    FilterCache createCache(@NotNull Repository6 repository);

    /**
     * Describes the filter when it is applied; null for a filter that matches everything.
     */
    @Nullable
    LogOptions getServerFilter();

    /**
     * A chain that publishes copies of the accepted entries to the consumer.
     */
    @NotNull
    FilterChain createChain(@NotNull NodeCopier copier, @NotNull NodeAcceptor acceptor, @NotNull NodeConsumer consumer);

    /**
     * True if the entry matches.
     */
    boolean accepts(@NotNull GraphNode node, @NotNull GroupMap stashes, @NotNull Repository6 repository, @NotNull CancelToken cancel)
        throws RepositoryException;
}
