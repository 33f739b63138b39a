package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.jetbrains.annotations.NotNull;

/**
 * Switches on text antialiasing for a piece of drawing and gives back the previous setting.
 */
final class GcState {
    private GcState() {
    }

    static int save(@NotNull GC gc) {
        int previous = gc.getTextAntialias();
        gc.setTextAntialias(SWT.ON);
        return previous;
    }

    static void restore(@NotNull GC gc, int previous) {
        gc.setTextAntialias(previous);
    }

    /** Switches to solid lines and gives back the previous line style. */
    static int saveLineStyle(@NotNull GC gc) {
        int previous = gc.getLineStyle();
        gc.setLineStyle(SWT.LINE_SOLID);
        return previous;
    }

    static void restoreLineStyle(@NotNull GC gc, int previous) {
        gc.setLineStyle(previous);
    }
}
