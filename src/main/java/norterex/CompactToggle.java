/*
 * Flips the compact setting in the view's settings store, and when the view has a diff source
 * applies the new value there and redraws; the checked state is read back from that same setting,
 * which defaults to true.
 */
package norterex;

/** Compact: the changes view hides the unchanged lines between changes; the choice is stored. */
final class CompactToggle extends Action2 {
    private final ChangesViewBase view;

    CompactToggle(ChangesViewBase view, boolean radio) {
        super(ChangesViewTexts.compactLabel());
        this.view = view;
        setCheckable(true);
        setRadio(radio);
    }

    @Override
    public boolean isChecked() {
        return view.getSettingsStore().getBoolean("changesView.compact", true);
    }

    @Override
    protected void execute() {
        final boolean compact = !isChecked();
        view.getSettingsStore().setBoolean("changesView.compact", compact);
        if (view.diffSource != null) {
            view.diffSource.setCompact(compact);
            view.updateView();
        }
    }
}
