package norterex;

/** Force Compare: compares the shown file although it is too large or binary (what the status row's link does). */
final class ForceCompareAction extends Action2 {
    private final ChangesViewBase view;

    ForceCompareAction(ChangesViewBase view, ErrorReporter reporter) {
        super("Force Compare");
        this.view = view;
    }

    @Override
    protected boolean isEnabled() {
        final ChangeRef change = view.getDiffModel();
        return change != null && change.canForceCompare();
    }

    @Override
    protected void execute() {
        view.refresh();
    }
}
