/*
 * Pairs a MonitorTarget with a one-shot release: create acquires the target, the first trigger
 * call releases it, and later calls do nothing. It also carries a sequence number, -1 until set,
 * which toString appends after the target text.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public class LockTrigger {
    private static final Logger LOG = LoggerFactory.getLogger("sc.file.monitor.semaphore");
    private final MonitorTarget target;
    private boolean triggered;
    private long sequenceNumber;

    public static LockTrigger create(@NotNull MonitorTarget target) {
        if (target == null) {
            throwNullError(0);
        }

        target.acquire();
        return new LockTrigger(target);
    }

    private LockTrigger(@NotNull MonitorTarget target) {
        if (target == null) {
            throwNullError(1);
        }

        this.sequenceNumber = -1L;
        this.target = target;
    }

    @Override
    public String toString() {
        return this.target.toString() + ";" + this.sequenceNumber;
    }

    /**
     * Synchronized so two concurrent callers cannot both see triggered as false and release the
     * target twice.
     */
    public synchronized void trigger() {
        if (!this.triggered) {
            this.triggered = true;
            this.target.release();
        }
    }

    public long getSequenceNumber() {
        return this.sequenceNumber;
    }

    void setSequenceNumber(long sequenceNumber) {
        // -1 means unset; replacing a value that is already set is allowed but logged, e.g.
        // setting 5 and then 7 warns and keeps 7.
        if (this.sequenceNumber != -1L) {
            LOG.warn("Replacing triggerSequenceNumber " + this.sequenceNumber + " by " + sequenceNumber);
        }

        this.sequenceNumber = sequenceNumber;
    }

    private static void throwNullError(int index) {
        String message = String.format("Argument %s for @NotNull parameter must not be null", "0");
        throw new IllegalArgumentException(message);
    }
}
