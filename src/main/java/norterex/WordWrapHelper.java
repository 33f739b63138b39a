/*
 * Indents the continuation rows of wrapped lines by the width of each line's leading tabs and
 * spaces, and draws a wrap arrow at the start of each continuation row. Both the line style hook
 * and the paint hook do nothing unless the widget wraps and the shared boolean property is on.
 * Before measuring, both refresh a private TextLayout from the widget's font and tab settings.
 * That layout is disposed together with the widget.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.LineStyleEvent;
import org.eclipse.swt.graphics.TextLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.jetbrains.annotations.NotNull;

final class WordWrapHelper
{
    private final static BooleanProp wordWrapIndentProperty = new WordWrapIndentProperty();
    private final SpacedStyledText view;
    private final ColorScheme2 scheme;
    private final TextLayout layout;
    /**
     * Caps every measured indent; while it still holds its default 0, every indent measures 0.
     */
    int maxWrapWidth;

    static boolean isWordWrapIndentEnabled()
    {
        // The property is read on every call, so a changed setting takes effect at the next
        // styling or paint.
        return wordWrapIndentProperty.getValue();
    }

    WordWrapHelper(@NotNull SpacedStyledText view, @NotNull ColorScheme2 scheme)
    {
        if (view == null)
        {
            throwNullArgument(0);
        }
        if (scheme == null)
        {
            throwNullArgument(1);
        }
        this.view = view;
        this.scheme = scheme;
        layout = new TextLayout(view.getDisplay());
        view.addListener(SWT.Dispose, event -> layout.dispose());
        Display display = view.getDisplay();
        display.addFilter(SWT.Resize, new ClientWidthListener(this, view, display));
    }

    void applyWrapIndent(@NotNull LineStyleEvent event)
    {
        if (event == null)
        {
            throwNullArgument(2);
        }
        if (!view.getWordWrap() || !isWordWrapIndentEnabled())
        {
            return;
        }
        String lineText = event.lineText;
        int indent = countLeadingWhitespace(lineText);
        updateLayout();
        // The wrap indent is the indent's text width plus one line height. For example, leading
        // whitespace 24 pixels wide with a 16-pixel line height gives 40, capped by maxWrapWidth.
        event.wrapIndent = measureIndent(lineText, indent, view.getLineHeight());
    }

    void paintWrapGuides(@NotNull Event event)
    {
        if (event == null)
        {
            throwNullArgument(3);
        }
        if (!view.getWordWrap() || !isWordWrapIndentEnabled())
        {
            return;
        }
        updateLayout();
        int lineHeight = view.getLineHeight();
        // Covers every line touched by the area being painted, from its top pixel to its bottom
        // pixel.
        int lineIndex = view.getLineIndex(event.y);
        int lineIndex1 = view.getLineIndex(event.y + event.height);
        org.eclipse.swt.graphics.GC gc = event.gc;
        gc.setFont(view.getFont());
        gc.setForeground(scheme.getWrapGuideColor());
        int lineWidth = gc.getLineWidth();
        int savedStyle = GcState.saveLineStyle(gc);
        gc.setLineWidth(1);
        for (int index = lineIndex; index <= lineIndex1; index++)
        {
            String line = view.getLine(index);
            int indentPixels = measureIndent(line, countLeadingWhitespace(line), lineHeight);
            // Subtracting the line height removes the padding that measureIndent added, so the
            // arrow starts where the whitespace ends, in the gap before the wrapped text. Math.max
            // keeps x at the margin when the cap is below the line height.
            int x = view.getLeftMargin() + Math.max(0, indentPixels - lineHeight);
            int step = lineHeight + view.lineSpacingAt(index);
            // The next line's top pixel bounds the rows. With a 16-pixel step, a line at 0 whose
            // next line starts at 48 gets arrows at 16 and 32.
            int linePixel = view.getLinePixel(index + 1);
            // one arrow for each wrapped continuation row of the line
            for (int y = view.getLinePixel(index) + step; y < linePixel; y += step)
            {
                LineNumberGutter.drawWrapArrow(gc, x, y, lineHeight);
            }
        }
        // Line width and style are put back, so later painting on the same GC is unaffected.
        gc.setLineWidth(lineWidth);
        GcState.restoreLineStyle(gc, savedStyle);
    }

    private void updateLayout()
    {
        layout.setFont(view.getFont());
        layout.setTabs(view.getTabStops());
        layout.setDefaultTabWidth(view.getTabs());
    }

    private int measureIndent(String text, int length, int padding)
    {
        // Measures only the first length characters, so the text must be at least that long.
        layout.setText(text.substring(0, length));
        return Math.min(maxWrapWidth, layout.getBounds().width + padding);
    }

    private static int countLeadingWhitespace(String text)
    {
        // Returns the index of the first character that is neither a tab nor a space, for example
        // 3 for a tab and two spaces before text. An empty line, or one made only of tabs and
        // spaces, gives 0.
        int result = 0;
        for (int index = 0; index < text.length(); index++)
        {
            char charAt = text.charAt(index);
            if (charAt != '\t' && charAt != ' ')
            {
                result = index;
                break;
            }
        }
        return result;
    }

    private static void throwNullArgument(int i)
    {
        Object[] os = new Object[1];
        switch (i)
        {
            case 1:
                os[0] = "1";
                break;
            default:
                os[0] = "0";
                break;
        }
        String s = String.format("Argument %s for @NotNull parameter must not be null", os);
        throw new IllegalArgumentException(s);
    }
}
