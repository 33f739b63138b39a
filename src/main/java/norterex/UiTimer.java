package norterex;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

/**
 * A restartable one-shot timer on the UI thread: {@link #restart()} (from any thread) runs its action once after the
 * delay unless it is stopped or restarted before. {@link #resetAll()} stops every timer made so far.
 */
final class UiTimer {
    private static final List<UiTimer> timers = new ArrayList<>();

    private final int delayMillis;
    private final Consumer<UiTimer> action;
    private int generation;
    private boolean running;

    private UiTimer(int delayMillis, @NotNull Consumer<UiTimer> action) {
        this.delayMillis = delayMillis;
        this.action = action;
        synchronized (timers) {
            timers.add(this);
        }
    }

    @NotNull
    static UiTimer create(int delayMillis, @NotNull Runnable action) {
        return new UiTimer(delayMillis, timer -> action.run());
    }

    /** Runs the action after the delay; the action gets the timer to restart it. */
    @NotNull
    static UiTimer schedule(int delayMillis, @NotNull Consumer<UiTimer> action) {
        final UiTimer timer = new UiTimer(delayMillis, action);
        timer.restart();
        return timer;
    }

    static void resetAll() {
        final List<UiTimer> all;
        synchronized (timers) {
            all = new ArrayList<>(timers);
            timers.clear();
        }
        for (UiTimer timer : all) {
            timer.stop();
        }
    }

    synchronized boolean isRunning() {
        return running;
    }

    void restart() {
        final int current;
        synchronized (this) {
            running = true;
            current = ++generation;
        }
        Cleanup.invokeDelayed(delayMillis, () -> fire(current));
    }

    synchronized void stop() {
        running = false;
        ++generation;
    }

    private void fire(int expectedGeneration) {
        synchronized (this) {
            if (!running || generation != expectedGeneration) {
                return;
            }
            running = false;
        }
        action.accept(this);
    }
}
