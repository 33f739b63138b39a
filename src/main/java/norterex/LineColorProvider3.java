/*
 * Supplies colours and inline markers for a ComparisonEditor's text painter, working out each one
 * from the editor's line data and side. The first line of a highlight range gets a top colour and
 * its last line gets a bottom decoration colour. Each inline block on a line becomes a
 * LineHighlight whose colour depends on whether the block is empty and whether its owner is
 * modified. Line backgrounds are never supplied here; ComparisonEditor sets them itself.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.graphics.Color;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class LineColorProvider3 implements ColorSource {

    final ComparisonEditor editor;

    LineColorProvider3(final ComparisonEditor area) {
        this.editor = area;
    }

    @Override
    public Color getBackgroundColor(final boolean b) {
        return this.editor.colors.getPaneBackground();
    }

    @Override
    public @Nullable Color getLineBackground(final int offset) {
        return null;
    }

    @Override
    public @Nullable Color getForegroundColor(final int offset, final boolean ignoreInverse) {
        final DiffRange r = this.editor.getLineData(offset);
        return r != null && r.getStart(this.editor.comparison) == offset ? this.editor.colors.getHighlightBackground() : null;
    }

    @Override
    public @Nullable Color getLineDecorationColor(final int offset, final boolean ignoreInverse) {
        final DiffRange r = this.editor.getLineData(offset);
        return r != null && r.getEnd(this.editor.comparison) == offset + 1 ? this.editor.colors.getHighlightBackground() : null;
    }

    @Override
    public @NotNull List getMarkers(final int index) {
        final var d = this.editor.lineData;
        final var selections = d != null ? d.getBlocks(index) : null;
        if (selections == null) {
            // Lines without blocks, or calls made while no data is set, yield an empty list rather
            // than null.
            return Collections.emptyList();
        }
        final var markers = new ArrayList<LineHighlight>(selections.size());

        // The empty-block colour and the neutral text colour follow this editor's side, while
        // diffText uses the opposite side's colour.
        final var c = this.editor.comparison.isLeft() ? this.editor.colors.getLeftLineColor() : this.editor.colors.getRightLineColor();

        final var neutralText = this.editor.comparison.isLeft()
                ? this.editor.colors.getLeftTextColor(false)
                : this.editor.colors.getRightTextColor(false);
        final var diffText = this.editor.comparison.isLeft()
                ? this.editor.colors.getRightTextColor(false)
                : this.editor.colors.getLeftTextColor(false);

        for (final SelectionRange block : (List<SelectionRange>) selections) {
            // An empty block (start equals end) gets the side's line colour. A non-empty block
            // gets the other side's text colour when its owner is modified, and the neutral colour
            // otherwise.
            final var b = block.getStart() == block.getEnd()
                    ? c
                    : block.owner().isModified()
                    ? diffText
                    : this.editor.colors.getNeutralColor(false);

            // Empty blocks use the neutral text colour as their second colour, while non-empty
            // blocks repeat the first colour.
            markers.add(new LineHighlight(block.getStart(), block.getEnd(), b,
                    block.getStart() == block.getEnd() ? neutralText : b, block.isLineEnding()));
        }
        return markers;
    }

    @Override
    public boolean isWordWrap() {
        return true;
    }

    @Override
    public @Nullable String getSymbolText(final SpacedStyledText textWidget, final int index,
                                          final boolean showLineNumbers) {
        // An empty line gives null rather than an empty string, and nothing is shown at all when
        // line numbers are off.
        return showLineNumbers ? Strings.emptyToNull(textWidget.getLineText(index)) : null;
    }

    @NotNull
    @Override
    public Color getDefaultBackground() {
        return this.editor.colors.getBackground();
    }

    @NotNull
    @Override
    public Color getDefaultForeground() {
        return this.editor.colors.getForeground();
    }
}
