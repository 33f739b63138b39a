package norterex;

import org.eclipse.swt.graphics.GC;
import org.jetbrains.annotations.NotNull;

/** Fits a text into a width: the text itself where it fits, else as much of it as fits followed by "...". */
final class TextFitters {
    static final TextFitters fitter = new TextFitters();

    private TextFitters() {
    }

    @NotNull
    String fit(@NotNull String text, int width, @NotNull GC gc) {
        if (gc.textExtent(text).x <= width) {
            return text;
        }
        String ellipsis = "...";
        int low = 0;
        int high = text.length();
        // the longest start of the text that fits together with the ellipsis
        while (low < high) {
            int middle = (low + high + 1) / 2;
            if (gc.textExtent(text.substring(0, middle) + ellipsis).x <= width) {
                low = middle;
            } else {
                high = middle - 1;
            }
        }
        return text.substring(0, low) + ellipsis;
    }
}
