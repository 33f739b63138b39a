package norterex;

/** Show Opposite Move Block: the moved block at the caret is shown at its other end, beside the opposite pane. */
final class OppositeMoveAction extends Action2 {
    private final ChangesViewBase view;

    OppositeMoveAction(ChangesViewBase view) {
        super("Show Opposite Move Block");
        this.view = view;
    }

    @Override
    protected void execute() {
        final ChangeBlock block = view.getSelectedChange();
        if (block == null && !view.changeNavigator.isPinned()) {
            Cleanup.beep();
            return;
        }
        view.changeNavigator.selectOrClear(block);
    }
}
