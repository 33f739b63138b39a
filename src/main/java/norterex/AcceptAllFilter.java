/*
 * A node acceptor that accepts every commit entry and ignores cancellation.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class AcceptAllFilter implements NodeAcceptor {
    @Override
    public boolean accepts(@NotNull CommitEntry node, @NotNull CancelToken cancel) {
        return true;
    }
}
