/*
 * Gives the changes view's text widget the highlight runs for each line that the loaded document
 * marks as text; every other line, and any line while no document is loaded, gets null.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

class InlineSpanProvider extends StyleRunMover
{
    final UnifiedChangesView view;

    InlineSpanProvider(UnifiedChangesView view)
    {
        super();
        this.view = view;
    }

    @Override
    @Nullable
    protected ColorSegment[] getLineStyles(int line)
    {
        if (view.document == null)
        {
            return null;
        }
        return view.document.getLine(line) == DiffLine.text ? Check.notNull(view.document.getHighlights(line)) : null;
    }
}
