package norterex;

/** Pin/Unpin Move Overlay: the shown moved block stays (or no longer stays) when the caret leaves it. */
final class PinMoveAction extends Action2 {
    private final ChangesViewBase view;

    PinMoveAction(ChangesViewBase view) {
        super("Pin/Unpin Move Overlay");
        this.view = view;
    }

    @Override
    protected void execute() {
        final ChangeBlock block = view.getSelectedChange();
        if (block == null && !view.changeNavigator.isPinned()) {
            Cleanup.beep();
            return;
        }
        view.changeNavigator.forceSelect(block);
    }
}
