package norterex;

import org.jetbrains.annotations.NotNull;

/** Sleeping and waiting without checked interrupts: an interrupt ends the wait early and stays set on the thread. */
public final class Sleeper {
    private Sleeper() {
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(Math.max(0, millis));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void sleep(double seconds) {
        sleep(Math.round(seconds * 1000));
    }

    /** Waits on {@code lock}, whose monitor the caller holds, until notified. */
    public static void waitOn(@NotNull Object lock) {
        try {
            lock.wait();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
