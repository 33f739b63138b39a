package norterex;

import org.eclipse.swt.custom.StyledText;

/** The text of a changes view's side pane as the find actions read it; moving the caret there moves the side's caret line. */
final class SideSelection extends StyledTextAdapter {
    private final ChangesViewBase view;
    private final Side2 side;

    SideSelection(ChangesViewBase view, StyledText text, Side2 side) {
        super(text);
        this.view = view;
        this.side = side;
    }

    @Override
    public void setCaretLine(int lineIndex) {
        super.setCaretLine(lineIndex);
        final ChangeRef change = view.getDiffModel();
        if (change != null) {
            change.setSideLine(side, SplitDiffPane.CARET_KEY, lineIndex, false);
        }
    }
}
