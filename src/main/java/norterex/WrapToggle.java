package norterex;

/** Word-Wrap: the changes view's panes wrap long lines (below the size threshold); the choice is stored. */
final class WrapToggle extends Action2 {
    private final ChangesViewBase view;

    WrapToggle(ChangesViewBase view, boolean radio) {
        super("Word-Wrap");
        this.view = view;
        setCheckable(true);
        setRadio(radio);
    }

    @Override
    public boolean isChecked() {
        return view.getSettingsStore().getBoolean("changesView.wrapped", true);
    }

    @Override
    protected void execute() {
        view.getSettingsStore().setBoolean("changesView.wrapped", !isChecked());
        if (view.diffSource != null) {
            view.updateView();
        }
    }
}
