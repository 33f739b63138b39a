package norterex;

import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/**
 * Measures elapsed time from its creation.
 */
public final class Stopwatch {
    private final long start = System.nanoTime();

    /**
     * Logs "what took n ms" at debug level.
     */
    public static void log(long millis, @NotNull Supplier<String> what, @NotNull Logger logger) {
        if (logger.isDebugEnabled()) {
            logger.debug(what.get() + " took " + millis + " ms");
        }
    }

    public long elapsedMillis() {
        return (System.nanoTime() - start) / 1_000_000L;
    }
}
