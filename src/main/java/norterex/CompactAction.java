package norterex;

/** Collapse All: the unchanged lines the user expanded are hidden again (the compact view anew). */
final class CompactAction extends Action2 {
    private final ChangesViewBase view;

    CompactAction(ChangesViewBase view, ErrorReporter reporter) {
        super("Collapse All");
        this.view = view;
    }

    @Override
    protected boolean isEnabled() {
        return view.diffSource != null && view.getSettingsStore().getBoolean("changesView.compact", true);
    }

    @Override
    protected void execute() {
        view.diffSource.setCompact(false);
        view.diffSource.setCompact(true);
        view.updateView();
    }
}
