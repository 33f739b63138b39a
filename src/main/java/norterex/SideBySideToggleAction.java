/*
 * Checked whenever the view is not unified; running it always switches to side by side, so running
 * it never unchecks it.
 */
package norterex;

/** Shows the changes view's side-by-side view. */
final class SideBySideToggleAction extends Action2 {
    private final ChangesViewBase view;

    SideBySideToggleAction(ChangesViewBase view, boolean radio) {
        super("Side by Side");
        this.view = view;
        setCheckable(true);
        setRadio(radio);
    }

    @Override
    public boolean isChecked() {
        return !view.isUnified();
    }

    @Override
    protected void execute() {
        view.setUnified(false);
    }
}
