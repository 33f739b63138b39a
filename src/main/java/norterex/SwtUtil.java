package norterex;

import org.eclipse.swt.graphics.GC;
import org.jetbrains.annotations.NotNull;

/** Keeps the drawing state of a GC, packed in an int, across painting code that changes it. */
public final class SwtUtil {
    private SwtUtil() {
    }

    /** The GC's alpha, anti-aliasing, interpolation, line width and style, and whether advanced drawing is on. */
    public static int saveGraphicsState(@NotNull GC gc) {
        final boolean advanced = gc.getAdvanced();
        int state = Math.min(255, Math.max(0, gc.getLineWidth())) | (gc.getLineStyle() & 0x7) << 8;
        if (advanced) {
            state |= 1 << 11;
            state |= (gc.getAlpha() & 0xff) << 12;
            state |= (gc.getAntialias() + 1 & 0x3) << 20;
            state |= (gc.getTextAntialias() + 1 & 0x3) << 22;
            state |= (gc.getInterpolation() + 1 & 0x3) << 24;
        }
        return state;
    }

    /** Puts back a state {@link #saveGraphicsState} returned for the same GC. */
    public static void restoreGraphicsState(@NotNull GC gc, int state) {
        gc.setLineWidth(state & 0xff);
        gc.setLineStyle(state >> 8 & 0x7);
        if ((state & 1 << 11) == 0) {
            gc.setAdvanced(false);
            return;
        }
        gc.setAlpha(state >> 12 & 0xff);
        gc.setAntialias((state >> 20 & 0x3) - 1);
        gc.setTextAntialias((state >> 22 & 0x3) - 1);
        gc.setInterpolation((state >> 24 & 0x3) - 1);
    }
}
