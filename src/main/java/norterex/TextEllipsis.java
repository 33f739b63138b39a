package norterex;

import org.eclipse.swt.graphics.GC;
import org.jetbrains.annotations.NotNull;

/** Shortens a text at its end with an ellipsis until it fits a width in the GC's font. */
enum TextEllipsis {
    INSTANCE;

    private static final String ELLIPSIS = "\u2026";

    @NotNull String fit(@NotNull String text, int maxWidth, @NotNull GC gc) {
        if (gc.textExtent(text).x <= maxWidth) {
            return text;
        }
        // the most characters that still fit with the ellipsis
        int low = 0;
        int high = text.length();
        while (low < high) {
            int keep = (low + high + 1) / 2;
            if (gc.textExtent(text.substring(0, keep) + ELLIPSIS).x <= maxWidth) {
                low = keep;
            } else {
                high = keep - 1;
            }
        }
        return text.substring(0, low) + ELLIPSIS;
    }
}
