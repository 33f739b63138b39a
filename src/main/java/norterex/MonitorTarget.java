package norterex;

/**
 * Counts the trigger files a caller of {@link FileMonitor2#collectChanges()} waits for.
 */
public final class MonitorTarget {
    private int pending;

    public MonitorTarget(int pending) {
        this.pending = pending;
    }

    public synchronized void acquire() {
        pending++;
    }

    public synchronized void release() {
        pending--;
        notifyAll();
    }

    /** Waits until no trigger is pending; false if the time ran out first. */
    public synchronized boolean await(long timeoutMillis) {
        final long end = System.currentTimeMillis() + timeoutMillis;
        for (long left = timeoutMillis; pending > 0 && left > 0; left = end - System.currentTimeMillis()) {
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return pending <= 0;
    }

    @Override
    public String toString() {
        return "MonitorTarget(" + pending + ")";
    }
}
