/*
 * Cycles through eight prebuilt red-dot brushes whose radii grow and shrink, handing each one to
 * the consumer from an SWT display timer. setRunning arms or cancels the timer, and restart
 * rewinds to the first frame. tick advances the frame and re-arms itself while the animation runs
 * and the control lives.
 */
package norterex;

import java.util.function.Consumer;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * While running, hands the next frame of a pulsing recording mark to the sample consumer at a fixed interval, on the
 * control's UI thread; stops by itself once the control is disposed.
 */
final class RecordingAnimation {
    private static final int DEFAULT_INTERVAL = 120;
    private static final int SIZE = 16;
    private static final Brush[] FRAMES = createFrames();

    private final @NotNull Control control;
    private final int interval;
    private final @NotNull Consumer<@Nullable Brush> onSample;
    /**
     * A single stored Runnable, so that timerExec with -1 can cancel the same instance it
     * scheduled.
     */
    private final @NotNull Runnable tick = this::tick;
    private boolean running;
    private int frame;

    /** An interval of 0 takes the default frame interval. */
    RecordingAnimation(@NotNull Control control, int interval, @NotNull Consumer<@Nullable Brush> onSample) {
        this.control = control;
        // Any non-positive interval, not just 0, falls back to 120 milliseconds.
        this.interval = interval > 0 ? interval : DEFAULT_INTERVAL;
        this.onSample = onSample;
    }

    void setRunning(boolean running) {
        // Repeated calls with the same value return early, so an already running timer is not
        // rescheduled.
        if (this.running == running) {
            return;
        }
        this.running = running;
        if (!control.isDisposed()) {
            // In SWT a negative delay cancels the pending tick.
            control.getDisplay().timerExec(running ? interval : -1, tick);
        }
    }

    /** Starts again at the first frame. */
    void restart() {
        frame = 0;
        if (running && !control.isDisposed()) {
            // The first frame is handed over at once rather than after one interval.
            onSample.accept(FRAMES[frame]);
            control.getDisplay().timerExec(interval, tick);
        }
    }

    private void tick() {
        if (!running || control.isDisposed()) {
            // Clearing the flag here lets a later setRunning(true) arm the timer again after the
            // animation stopped itself.
            running = false;
            return;
        }
        // Wraps after the last frame, so frame 7 is followed by frame 0.
        frame = (frame + 1) % FRAMES.length;
        onSample.accept(FRAMES[frame]);
        control.getDisplay().timerExec(interval, tick);
    }

    private static Brush[] createFrames() {
        int[] radii = {3, 4, 5, 6, 7, 6, 5, 4};
        Brush[] frames = new Brush[radii.length];
        for (int i = 0; i < radii.length; i++) {
            int radius = radii[i];
            frames[i] = new Brush() {
                @Override
                public void paint(int x, int y, int height, @NotNull GC gc) {
                    // Centres the 16-pixel mark vertically; for example, y 0 and height 24 give
                    // top 4, and radius 7 fills a 14-pixel oval starting at x+1, top+1.
                    int top = y + (height - SIZE) / 2;
                    gc.setBackground(gc.getDevice().getSystemColor(org.eclipse.swt.SWT.COLOR_RED));
                    gc.fillOval(x + SIZE / 2 - radius, top + SIZE / 2 - radius, 2 * radius, 2 * radius);
                }

                @Override
                public int getWidth() {
                    return SIZE;
                }

                @Override
                public int getHeight() {
                    return SIZE;
                }
            };
        }
        return frames;
    }
}
