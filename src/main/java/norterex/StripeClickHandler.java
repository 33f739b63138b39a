/*
 * Turns a click on a change stripe into navigation in the unified view. It asks the supplier for
 * the current change, highlights the clicked range's first line on the chosen side under the
 * shared "line" label, then looks that label up in the change's mapping and scrolls the view there
 * with focus on the text.
 */
package norterex;

import java.util.List;

class StripeClickHandler implements StripeClickListener
{
    private static final TextLabel LINE = new TextLabel("line");
    private final boolean leftSide;
    private final ChangesViewModel changeSource;
    private final java.util.function.Supplier<ChangeRef> changes;
    final UnifiedChangesView view;

    public StripeClickHandler(UnifiedChangesView view, boolean leftSide, ChangesViewModel changeSource)
    {
        this.view = view;
        this.leftSide = leftSide;
        this.changeSource = changeSource;
        // The method reference asks the source for its change on every click, not once at
        // construction.
        this.changes = changeSource::getChange;
    }

    /** A click goes to the change the supplier gives (a changes view's current one). */
    StripeClickHandler(UnifiedChangesView view, boolean leftSide, java.util.function.Supplier<ChangeRef> changes)
    {
        this.view = view;
        this.leftSide = leftSide;
        this.changeSource = null;
        this.changes = changes;
    }

    public void handleStripeClick(DiffRange range)
    {
        ChangeRef ref = changes.get();
        if (ref == null)
        {
            return;
        }
        boolean left = leftSide;
        // a pure addition has no left lines, so jump to the right side instead
        if (left && range.getLength(Side2.LEFT) == 0)
        {
            left = false;
        }
        int start = range.getStart(Side2.of(left));
        ref.highlightLine(Side2.of(left), LINE, start, false);
        int index = ref.getMapping().indexOf(LINE);
        // A negative index means the label is not in the mapping, so the view neither scrolls nor
        // takes focus.
        if (index >= 0)
        {
            List list = view.document != null ? view.document.getEquivalentLines(index) : null;
            view.scrollToLine(index, null, null, list);
            view.textWidget.setFocus();
        }
    }

    public void changeStripeClicked(Object o)
    {
        handleStripeClick((DiffRange) o);
    }
}
