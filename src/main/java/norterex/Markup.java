/*
 * Reads the small bold markup in one left-to-right scan, building the plain text and a list of
 * bold parts. Each bold part is a {start, length} pair of offsets into that built text.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

/**
 * A text with bold parts, read from a small markup: {@code <b>...</b>} marks a bold part, {@code &lt; &gt; &amp;}
 * stand for their characters; anything else is text.
 */
record Markup(@NotNull String text, @NotNull List<int[]> boldRanges, @NotNull MarkupStyle style) {
    @NotNull
    static Markup format(@NotNull String markup, @NotNull MarkupStyle style, @NotNull Control control) {
        StringBuilder text = new StringBuilder();
        List<int[]> bold = new ArrayList<>();
        // -1 means no bold part is open.
        int boldStart = -1;
        int i = 0;
        while (i < markup.length()) {
            if (markup.startsWith("<b>", i)) {
                // A second <b> before </b> restarts the open part here, dropping the earlier
                // start.
                boldStart = text.length();
                i += 3;
            } else if (markup.startsWith("</b>", i)) {
                // Empty parts are skipped, so "<b></b>" adds nothing; "a<b>bc</b>" adds {1, 2}.
                if (boldStart >= 0 && text.length() > boldStart) {
                    bold.add(new int[]{boldStart, text.length() - boldStart});
                }
                boldStart = -1;
                i += 4;
            } else if (markup.startsWith("&lt;", i)) {
                text.append('<');
                i += 4;
            } else if (markup.startsWith("&gt;", i)) {
                text.append('>');
                i += 4;
            } else if (markup.startsWith("&amp;", i)) {
                text.append('&');
                i += 5;
            } else {
                // Any other character, including a lone '<' or '&', is copied unchanged.
                text.append(markup.charAt(i++));
            }
        }
        // A <b> that is never closed runs to the end of the text.
        if (boldStart >= 0 && text.length() > boldStart) {
            bold.add(new int[]{boldStart, text.length() - boldStart});
        }
        return new Markup(text.toString(), List.copyOf(bold), style);
    }
}
