package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Lets a walk that only knows about cancellation checks stop when a CancelToken is cancelled.
 */
final class CancelAdapter {
    @NotNull
    private final CancelToken token;

    CancelAdapter(@NotNull CancelToken token) {
        this.token = token;
    }

    boolean isCancelled() {
        return token.isCancelled();
    }
}
