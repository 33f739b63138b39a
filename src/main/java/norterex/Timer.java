package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Measures the steps of an operation: each {@link #elapsed()} returns the milliseconds of the step since the previous one
 * and starts the next. {@link #stop()} ends the current step without starting the next, so a pause doesn't count.
 */
public final class Timer {
    private long stepStart = Clock.now();
    private long stoppedStep = -1;
    private long totalMillis;

    public void stop() {
        if (stoppedStep < 0) {
            stoppedStep = Clock.now() - stepStart;
        }
    }

    public long elapsed() {
        final long now = Clock.now();
        final long step = stoppedStep >= 0 ? stoppedStep : now - stepStart;
        stoppedStep = -1;
        stepStart = now;
        totalMillis += step;
        return step;
    }

    /** The milliseconds of all steps, the running one included. */
    public long getTotalMillis() {
        return totalMillis + (stoppedStep >= 0 ? stoppedStep : Clock.now() - stepStart);
    }

    public static void logTiming(long millis, @NotNull String text, @NotNull Logger log) {
        log.debug(millis + " ms: " + text);
    }
}
