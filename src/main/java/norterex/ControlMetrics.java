package norterex;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

/** Spacing derived from a control's font. */
public final class ControlMetrics {
    private ControlMetrics() {
    }

    /** The spacing unit at 96 dpi: a quarter of the control's line height, unscaled, at least 1 pixel. */
    public static int getBaseUnit(@NotNull Control control) {
        final GC gc = new GC(control);
        try {
            final int lineHeight = gc.getFontMetrics().getHeight();
            return Math.max(1, lineHeight / ColorKeys.getScale(control) / 4);
        }
        finally {
            gc.dispose();
        }
    }
}
