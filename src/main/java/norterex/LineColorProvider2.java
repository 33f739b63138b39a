/*
 * Supplies the colors that the changes view's text painter asks for, reading the view's current
 * document and color scheme on each call. Lines that belong to only one side form runs: the
 * foreground color marks a run's first line and the decoration color marks its last line, while
 * the first or last line of a change span takes the current-line color instead. Markers turn the
 * selection ranges collected for a line into colored highlights. While no document is loaded,
 * every hook returns null or an empty list.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.graphics.Color;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class LineColorProvider2 implements ColorSource
{
    final UnifiedChangesView view;

    public LineColorProvider2(UnifiedChangesView view)
    {
        this.view = view;
    }

    @Override
    public Color getBackgroundColor(boolean enabled)
    {
        return view.colors.backgroundColor();
    }

    @Override
    @Nullable
    public Color getLineBackground(int line)
    {
        return null;
    }

    @Override
    @Nullable
    public Color getForegroundColor(int line, boolean textLine)
    {
        if (view.document == null)
        {
            return null;
        }
        // Only left or right lines get an edge color; lines on both sides, or any other segment
        // value, return null.
        LineSide side = view.document.getSegment(line);
        if (side != LineSide.left && side != LineSide.right)
        {
            return null;
        }
        ChangeSpan group = view.document.getLayout().findSpan(line);
        // A change span that starts on this line wins over the run checks below.
        if (group != null && group.getStart() == line)
        {
            return view.colors.currentLineColor();
        }
        if (line > 0)
        {
            ChangeSpan previous = view.document.getLayout().findSpan(line - 1);
            // When the span covering the previous line ends exactly at this line, this line takes
            // the side background even if the previous line is on the same side.
            if (previous != null && previous.getEnd() == line)
            {
                return getSideBackground(side);
            }
        }
        if (line > 0 && view.document.getSegment(line - 1) == side)
        {
            return null;
        }
        return getSideColor(side);
    }

    @Override
    @Nullable
    public Color getLineDecorationColor(int line, boolean textLine)
    {
        if (view.document == null)
        {
            return null;
        }
        LineSide side = view.document.getSegment(line);
        if (side != LineSide.left && side != LineSide.right)
        {
            return null;
        }
        ChangeSpan group = view.document.getLayout().findSpan(line);
        if (group != null && group.getEnd() == line + 1)
        {
            return view.colors.currentLineColor();
        }
        // The bound check keeps the last document line from reading past the end, so that line
        // always closes its run.
        if (line < view.document.getLineCount() - 1 && view.document.getSegment(line + 1) == side)
        {
            return null;
        }
        return getSideColor(side);
    }

    @Override
    public List getMarkers(int line)
    {
        if (view.document == null)
        {
            return Collections.emptyList();
        }
        LineSide side = view.document.getSegment(line);
        ChangeSpan group = view.document.getLayout().findSpan(line);
        List list = AbstractTextPane.collectLines(view.document, group, line);
        // A null result from collectLines yields no markers, and so does a line on both sides.
        if (list != null && (side == LineSide.left || side == LineSide.right))
        {
            // Colors mirror by side. On the left, an empty range is filled with the secondary
            // background and bordered with the right tint, and a modified owner's range uses the
            // left tint for both; on the right, the backgrounds and tints swap roles.
            int leftFlag = side == LineSide.left ? 1 : 0;
            List markers = new ArrayList<>(list.size());
            Color firstColor = leftFlag != 0 ? view.colors.secondaryBackground() : view.colors.primaryBackground();
            Color secondColor = leftFlag != 0 ? view.colors.rightTint(false) : view.colors.leftTint(false);
            Color thirdColor = leftFlag != 0 ? view.colors.leftTint(false) : view.colors.rightTint(false);
            for (SelectionRange block : (List<SelectionRange>) list)
            {
                Color fillColor;
                Color borderColor;
                if (block.getStart() == block.getEnd())
                {
                    fillColor = firstColor;
                    borderColor = secondColor;
                }
                else if (block.owner().isModified())
                {
                    borderColor = thirdColor;
                    fillColor = thirdColor;
                }
                else
                {
                    // Ranges of an unmodified owner use the neutral color for fill and border on
                    // either side.
                    fillColor = borderColor = view.colors.neutralColor(false);
                }
                markers.add(new LineHighlight(block.getStart(), block.getEnd(), fillColor, borderColor, block.isLineEnding()));
            }
            return markers;
        }
        return Collections.emptyList();
    }

    @Override
    public boolean isWordWrap()
    {
        return true;
    }

    @Override
    @Nullable
    public String getSymbolText(SpacedStyledText textComponent, int line, boolean lineWrapped)
    {
        // Only wrapped lines get symbol text, namely what Strings.toVisible makes of that line's
        // text.
        if (lineWrapped)
        {
            return Strings.toVisible(textComponent.getLineText(line));
        }
        return null;
    }

    @Override
    @NotNull
    public Color getDefaultBackground()
    {
        Color color = view.colors.getDefaultBackground();
        if (color == null)
        {
            // A null from the scheme ends in an IllegalStateException instead of a null return.
            throwNullArgument(0);
        }
        return color;
    }

    @Override
    @NotNull
    public Color getDefaultForeground()
    {
        Color color = view.colors.getDefaultForeground();
        if (color == null)
        {
            throwNullArgument(1);
        }
        return color;
    }

    @NotNull
    private Color getSideColor(final @NotNull LineSide side)
    {
        if (side == null)
        {
            throwNullArgument(2);
        }
        // Both side-color paths end in the same lookup: the left side gives the primary
        // background, and any other side gives the secondary background.
        return getSideBackground(side);
    }

    @NotNull
    private Color getSideBackground(final @NotNull LineSide side)
    {
        if (side == null)
        {
            throwNullArgument(3);
        }
        Color color = side == LineSide.left ? view.colors.primaryBackground() : view.colors.secondaryBackground();
        if (color == null)
        {
            throwNullArgument(4);
        }
        return color;
    }

    /**
     * Codes 2 and 3 stand for null arguments and throw IllegalArgumentException naming argument 0.
     * All other codes stand for null results and throw IllegalStateException, whose message takes
     * no argument, so the array is sized 0 for them.
     */
    private static void throwNullArgument(int i)
    {
        String s;
        switch (i)
        {
            case 2:
            case 3:
                s = "Argument %s for @NotNull parameter must not be null";
                break;
            default:
                s = "@NotNull method must not return null";
                break;
        }
        int i1;
        switch (i)
        {
            case 2:
            case 3:
                i1 = 1;
                break;
            default:
                i1 = 0;
                break;
        }
        Object[] os = new Object[i1];
        switch (i)
        {
            case 2:
            case 3:
                os[0] = "0";
                break;
            default:
                break;
        }
        String s1 = String.format(s, os);
        RuntimeException e;
        switch (i)
        {
            case 2:
            case 3:
                e = new IllegalArgumentException(s1);
                break;
            default:
                e = new IllegalStateException(s1);
                break;
        }
        throw e;
    }
}
