package norterex;

/**
 * Measures the phases of a longer operation: each lap returns the time since the previous lap.
 */
final class PhaseTimer {
    private final long start = System.nanoTime();
    private long lastLap = start;

    /**
     * Milliseconds since the previous lap, or since creation for the first lap.
     */
    long lap() {
        long now = System.nanoTime();
        long millis = (now - lastLap) / 1_000_000L;
        lastLap = now;
        return millis;
    }

    /**
     * Milliseconds since creation.
     */
    long total() {
        return (System.nanoTime() - start) / 1_000_000L;
    }
}
