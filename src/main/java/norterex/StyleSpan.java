package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A styled run of text: its colours by theme key, font style and decorations, and link data. */
final class StyleSpan {
    private final int start;
    private final int length;
    @Nullable
    private final ColorKey foreground;
    @Nullable
    private final ColorKey background;
    private final int fontStyle;
    private final boolean highlight;
    private final boolean underline;
    private final boolean strikeThrough;
    private final boolean code;
    private final int fontSizeDelta;
    @Nullable
    private final String linkData;

    /** The indent is the run's line's, which the line formats apply. */
    StyleSpan(int start, int length, @Nullable ColorKey foreground, @Nullable ColorKey background, int fontStyle, int indent,
              boolean highlight, boolean underline, boolean strikeThrough, boolean code, int fontSizeDelta,
              @Nullable String linkData) {
        this.start = start;
        this.length = length;
        this.foreground = foreground;
        this.background = background;
        this.fontStyle = fontStyle;
        this.highlight = highlight;
        this.underline = underline;
        this.strikeThrough = strikeThrough;
        this.code = code;
        this.fontSizeDelta = fontSizeDelta;
        this.linkData = linkData;
    }

    /** The run as a style range of the control, its colours taken from the control's theme. */
    @NotNull
    StyleRange toStyleRange(@NotNull Control control) {
        final StyleRange range = new StyleRange(start, length, ColorKey.resolve(foreground, control), ColorKey.resolve(background, control), fontStyle);
        if (highlight) {
            range.background = ControlThemes.getThemeColor("highlight", control);
        }
        range.underline = underline || linkData != null;
        if (linkData != null) {
            range.underlineStyle = SWT.UNDERLINE_LINK;
            range.data = linkData;
        }
        range.strikeout = strikeThrough;
        if (code || fontSizeDelta != 0) {
            // a run's own font replaces its font style, so the font carries the style
            range.font = Cleanup.getTheme().getFont(code, fontStyle, fontSizeDelta);
        }
        return range;
    }
}
