/*
 * Signals a cancelled repository job with the fixed message "Cancelled". checkCancelled lets long
 * work poll a CancelToken and stop by throwing.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A repository job was cancelled.
 */
public class GraphException extends RepositoryException {
    public GraphException() {
        super("Cancelled");
    }

    public static void checkCancelled(@NotNull CancelToken token) throws GraphException {
        if (token.isCancelled()) {
            throw new GraphException();
        }
    }
}
