/*
 * A checked exception whose message is always "Cancelled", thrown by throwIfCancelled once the
 * token reports cancellation.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/** A job stopped because its {@link CancelToken} was cancelled. */
public class CancellationException2 extends Exception {
    public CancellationException2() {
        super("Cancelled");
    }

    /**
     * Keeps the cause that stopped the job while still reporting it as cancelled.
     */
    public CancellationException2(Throwable cause) {
        super("Cancelled", cause);
    }

    public static void throwIfCancelled(@NotNull CancelToken token) throws CancellationException2 {
        if (token.isCancelled()) {
            throw new CancellationException2();
        }
    }
}
