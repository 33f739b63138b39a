/*
 * A checkable action, radio-style when asked, whose checked state is read from the view on each
 * query and whose execution switches the view to unified.
 */
package norterex;

/** Shows the changes view's unified view. */
final class UnifiedToggleAction extends Action2 {
    private final ChangesViewBase view;

    UnifiedToggleAction(ChangesViewBase view, boolean radio) {
        super("Unified");
        this.view = view;
        setCheckable(true);
        setRadio(radio);
    }

    @Override
    public boolean isChecked() {
        return view.isUnified();
    }

    @Override
    protected void execute() {
        // Only ever turns unified on.
        view.setUnified(true);
    }
}
