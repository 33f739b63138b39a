/*
 * Drives a display timer that hands onStep a loading brush every 80 ms while running. start() does
 * nothing until setActive(true) has been called. setActive(false) stops the run and sends null.
 */
package norterex;

import java.util.function.Consumer;

import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

/** Turns the loading spinner over a control while active: hands each step's picture on, and null when it stops. */
public final class FocusBorder {
    private static final int INTERVAL_MS = 80;

    private final @NotNull Control control;
    private final @NotNull Consumer<Brush> onStep;
    private boolean active;
    private boolean running;
    private int step;
    private int generation;

    public FocusBorder(@NotNull Control control, @NotNull Consumer<Brush> onStep) {
        this.control = control;
        this.onStep = onStep;
    }

    public void setActive(boolean active) {
        this.active = active;
        if (!active && running) {
            running = false;
            onStep.accept(null);
        }
    }

    public void start() {
        if (!active || running) {
            return;
        }
        running = true;
        step = 0;
        // Each start gets a new generation. After a stop and a restart, a timer queued by the old
        // run sees a stale run number and stops, so only one chain of timers keeps stepping.
        next(++generation);
    }

    private void next(int run) {
        if (!running || run != generation || control.isDisposed()) {
            return;
        }
        onStep.accept(Brushes.getLoadingBrush(step));
        // Wraps modulo LOADING_STEPS, so the brushes cycle from 0 to LOADING_STEPS - 1.
        step = (step + 1) % Brushes.LOADING_STEPS;
        control.getDisplay().timerExec(INTERVAL_MS, () -> next(run));
    }
}
