package norterex;

import org.jetbrains.annotations.NotNull;

/** Stops a walk when its load is cancelled. */
final class CancelMonitor {
    @NotNull
    private final CancelToken token;

    CancelMonitor(@NotNull CancelToken token) {
        this.token = token;
    }

    void check() throws GraphException {
        GraphException.checkCancelled(token);
    }
}
