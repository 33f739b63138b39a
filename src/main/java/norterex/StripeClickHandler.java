package norterex;

import java.util.List;

class StripeClickHandler implements StripeClickListener
{
    private final boolean leftSide;
    private final ChangeSource changeSource;
    final UnifiedChangesView view;

    public StripeClickHandler(UnifiedChangesView view, boolean leftSide, ChangeSource changeSource)
    {
        this.view = view;
        this.leftSide = leftSide;
        this.changeSource = changeSource;
    }

    public void handleStripeClick(DiffRange range)
    {
        ChangeRef ref = changeSource.getCurrentFile();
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
        ref.select(Side2.of(left), ChangeTarget.LINE, start, false);
        int index = ref.getTextModel().indexOf(ChangeTarget.LINE);
        if (index >= 0)
        {
            List list = view.document != null ? view.document.getSegmentsAt(index) : null;
            view.scrollToLine(index, null, null, list);
            view.textWidget.setFocus();
        }
    }

    @Override
    public void changeStripeClicked(Object o)
    {
        handleStripeClick((DiffRange) o);
    }
}
