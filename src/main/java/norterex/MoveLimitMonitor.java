package norterex;

import org.jetbrains.annotations.NotNull;

/** Stops a token diff whose number of matched tokens stays below the minimum. */
final class MoveLimitMonitor implements Monitor2 {
    private final int minMatchTokens;
    private final Monitor2 monitor;

    MoveLimitMonitor(int minMatchTokens, @NotNull Monitor2 monitor) {
        this.minMatchTokens = minMatchTokens;
        this.monitor = monitor;
    }

    /** {@code progress} is the number of matched tokens, or negative while it is not known. */
    @Override
    public void checkCancelled(int progress) throws CancelledException {
        monitor.checkCancelled(progress);
        if (progress >= 0 && progress < minMatchTokens) {
            throw new MoveLimitException();
        }
    }
}
