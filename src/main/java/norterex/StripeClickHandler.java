package norterex;

import java.util.List;

class StripeClickHandler implements StripeClickListener
{
    private static final TextLabel LINE = new TextLabel("line");
    private final boolean leftSide;
    private final ChangesViewModel changeSource;
    final UnifiedChangesView view;

    public StripeClickHandler(UnifiedChangesView view, boolean leftSide, ChangesViewModel changeSource)
    {
        this.view = view;
        this.leftSide = leftSide;
        this.changeSource = changeSource;
    }

    public void handleStripeClick(DiffRange range)
    {
        ChangeRef ref = changeSource.getChange();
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
