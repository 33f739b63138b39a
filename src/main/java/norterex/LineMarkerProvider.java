/*
 * Feeds the style-run mover with the colour segments of each line, taken from the editor's current
 * line data, or null when none is set.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

class LineMarkerProvider extends StyleRunMover {

    final ComparisonEditor editor;

    LineMarkerProvider(final ComparisonEditor area) {
        this.editor = area;
        super();
    }

    @Override
    protected @Nullable ColorSegment[] getLineStyles(final int offset) {
        final var d = this.editor.lineData;
        return d != null ? d.getStyles(offset) : null;
    }
}
