/*
 * Paints the change markers for a ComparisonEditor. Each line's marker comes from the editor's
 * current highlight range, line actions, callback and selection flag. A line is decorated only
 * when all of the first three are present. The marker's line span is taken from the side given at
 * construction.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ComparisonLineLayout extends AbstractTextMarkerPainter {

    final ColorScheme2 options;

    final Side2 lineSource;

    final ComparisonEditor editor;

    ComparisonLineLayout(final ComparisonEditor area, final SpacedStyledText textWidget, final ColorScheme2 layout,
                         final Expandable expandable, final ChangeSet ranges, final LazyRef ref,
                         final ColorScheme2 colors, final Side2 comparison) {
        // These fields are assigned before super(...), so they already hold their values while the
        // superclass constructor runs.
        this.editor = area;
        this.options = colors;
        this.lineSource = comparison;
        super(textWidget, layout, expandable, ranges, ref);
    }

    @Override
    protected int countLines(final @NotNull Object lines) {
        // lines is always the TextSource passed through setContent, so the cast matches what
        // ComparisonEditor supplies.
        return ((TextSource) lines).getCount();
    }

    @Override
    protected @Nullable Object getItem(final int offset, final @NotNull Object lines) {
        return null;
    }

    @Override
    protected @Nullable DecorationSpec getRange(final int index, final @NotNull Object lines) {
        final var r = this.editor.getLineData(index);
        final var actions = this.editor.lineActions;
        final var t = this.editor.onLinesChanged;
        return r != null && actions != null && t != null
                ? AbstractTextPane.createPaintSettings(this.options, actions, t,
                null, this.editor.hasSelection, r.getStart(this.lineSource), r.getEnd(this.lineSource) - 1)
                : null;
    }
}
