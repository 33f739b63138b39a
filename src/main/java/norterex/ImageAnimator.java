package norterex;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A busy animation for a control: while enabled and started, it hands the frames of a turning spinner to its
 * listener on the UI thread, the first after the start delay; the frames are disposed with the control.
 */
final class ImageAnimator {
    private static final int FRAMES = 8;
    private static final int INTERVAL_MILLIS = 100;
    private static final int SIZE = 16;

    private final @NotNull Control owner;
    private final long startDelayMillis;
    private final @NotNull Consumer<AnimationFrame> listener;
    private final @NotNull Runnable tick = this::tick;
    private @Nullable ImageFrame[] frames;
    private boolean enabled;
    private boolean running;
    private int index;

    ImageAnimator(@NotNull Control owner, long startDelayMillis, @NotNull Consumer<AnimationFrame> listener) {
        this.owner = owner;
        this.startDelayMillis = startDelayMillis;
        this.listener = listener;
        owner.addListener(SWT.Dispose, e -> {
            running = false;
            if (frames != null) {
                for (ImageFrame frame : frames) {
                    frame.getImage().dispose();
                }
            }
        });
    }

    /** A disabled animation stops and hands no more frames. */
    void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            running = false;
        }
    }

    /** Starts the animation from its first frame, if it is enabled. */
    void start() {
        if (!enabled || owner.isDisposed()) {
            return;
        }
        index = 0;
        if (!running) {
            running = true;
            owner.getDisplay().timerExec((int) startDelayMillis, tick);
        }
    }

    private void tick() {
        if (!running || owner.isDisposed()) {
            running = false;
            return;
        }
        ImageFrame[] all = frames != null ? frames : (frames = createFrames(owner.getDisplay()));
        listener.accept(all[index]);
        index = (index + 1) % FRAMES;
        owner.getDisplay().timerExec(INTERVAL_MILLIS, tick);
    }

    // a ring of dots with the bright one moving on by one each frame
    @NotNull
    private static ImageFrame[] createFrames(@NotNull Display display) {
        ImageFrame[] frames = new ImageFrame[FRAMES];
        for (int frame = 0; frame < FRAMES; frame++) {
            Image image = new Image(display, SIZE, SIZE);
            GC gc = new GC(image);
            try {
                gc.setBackground(display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
                gc.fillRectangle(0, 0, SIZE, SIZE);
                gc.setAntialias(SWT.ON);
                for (int dot = 0; dot < FRAMES; dot++) {
                    double angle = 2 * Math.PI * dot / FRAMES;
                    int x = (int) Math.round(SIZE / 2.0 - 2 + 5.5 * Math.cos(angle));
                    int y = (int) Math.round(SIZE / 2.0 - 2 + 5.5 * Math.sin(angle));
                    gc.setBackground(display.getSystemColor(dot == frame ? SWT.COLOR_WIDGET_FOREGROUND : SWT.COLOR_WIDGET_NORMAL_SHADOW));
                    gc.fillOval(x, y, 4, 4);
                }
            } finally {
                gc.dispose();
            }
            frames[frame] = new ImageFrame(image);
        }
        return frames;
    }
}
