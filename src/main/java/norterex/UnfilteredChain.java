/*
 * Passes each node that the acceptor accepts straight to the consumer and reports itself as
 * unfiltered. The parent ids are ignored, and no state is kept between calls.
 */
package norterex;

import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

/**
 * Publishes each accepted entry as it is, with the links the walk gave it.
 */
final class UnfilteredChain implements FilterChain {
    @NotNull
    private final NodeAcceptor acceptor;
    @NotNull
    private final NodeConsumer consumer;

    UnfilteredChain(@NotNull NodeAcceptor acceptor, @NotNull NodeConsumer consumer) {
        this.acceptor = acceptor;
        this.consumer = consumer;
    }

    @Override
    public void apply(@NotNull CommitEntry node, @NotNull CommitId[] parentIds, @NotNull CancelToken cancel) throws RepositoryException {
        // The acceptor also gets the cancel token. A RepositoryException from it or from the
        // consumer propagates to the caller.
        if (acceptor.accepts(node, cancel)) {
            consumer.consume(node);
        }
    }

    @Override
    public boolean isFiltered() {
        return false;
    }

    /**
     * Keeps no listener: the completeness flag and the resolver are dropped.
     */
    @Override
    public void setListener(boolean complete, @NotNull Function<CommitId, CommitEntry> resolver) {
    }
}
