package norterex;

import java.util.concurrent.CancellationException;

import org.jetbrains.annotations.NotNull;

/** Stops a job that runs where no checked cancellation can be thrown. */
final class CancelChecks {
    private CancelChecks() {
    }

    static void checkCanceled(@NotNull CancelToken token) {
        if (token.isCancelled()) {
            throw new CancellationException();
        }
    }
}
