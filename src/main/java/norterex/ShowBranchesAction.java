/*
 * A radio menu item for one show mode, checked when its mode equals the mode current when the menu
 * was built; running it stores its mode and notifies preference listeners.
 */
package norterex;

class ShowBranchesAction extends Action2 {
    ShowBranchesAction(BranchListPanel branchListPanel, String s, ShowMode descMode, ShowMode currentMode) {
        this.owner = branchListPanel;
        this.mode = descMode;
        this.currentMode = currentMode;
        super(s);
        setEnabled(true);
        setRadio(true);
        setChecked(descMode == currentMode);
    }

    @Override
    protected void execute() {
        owner.options.setShowMode(mode);
        owner.navigator.notifyChanged("settings.preferences");
    }

    final ShowMode mode;
    final ShowMode currentMode;
    final BranchListPanel owner;
}
